/*
 * Shared helpers for the controller tests. They register a unique user, fetch tokens for Default,
 * create roles and scopes, and send JSON requests with the Default scope header.
 */
package net.zalvirix.auth.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import net.zalvirix.auth.AuthTestSupport;
import net.zalvirix.auth.repository.UserRoleRepo;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.model.ScopeRuleModel;
import net.zalvirix.shared.scopes.repository.ScopeRepo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

abstract class UserTestSupport extends AuthTestSupport {
    static final String PASSWORD = "User-pass-123";
    @Autowired
    WebContext context;
    @Autowired
    ScopeRepo scopeRepo;

    String newUser(String prefix) throws Exception {
        // The UUID keeps each email unique across tests sharing the database. The returned email
        // doubles as the login later passed to token and login.
        String email = prefix + "-" + UUID.randomUUID() + "@c.test";
        send(post("/api/v3/auth/register"), null, Map.of("email", email, "password", PASSWORD, "repeatPassword", PASSWORD, "name", prefix))
                .andExpect(status().isOk());
        return email;
    }

    String admin() throws Exception {
        return token("Default", "admin", ADMIN_PASSWORD);
    }

    String userToken(String login) throws Exception {
        return token("Default", login, PASSWORD);
    }

    JsonNode signin(String login) throws Exception {
        return json(login("Default", login, PASSWORD));
    }

    UserRole role(String name) {
        // The role is saved in the scope with id 1. getReferenceById supplies that scope as a JPA
        // reference without loading the row.
        return context.getBean(UserRoleRepo.class).save(new UserRole(name, false, null, scopeRepo.getReferenceById(1L)));
    }

    ScopeModel scope(Boolean verificationRequired) {
        var scope = new ScopeModel();
        scope.setName("s-" + UUID.randomUUID());
        // Null leaves the scope without a rule, while true or false attaches one with that
        // verification flag. The random name keeps repeated calls from clashing.
        if (verificationRequired != null) {
            scope.setScopeRule(new ScopeRuleModel());
            scope.getScopeRule().setVerificationRequired(verificationRequired);
        }
        return scopeRepo.save(scope);
    }

    ResultActions send(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        // Every request goes to the Default scope; callers that need another scope build the
        // request themselves. The builder passed in is mutated and then performed.
        request.header("AUTH_SCOPE", "Default");
        // The token is sent as a Bearer header only when one is given. The body is serialized with
        // the shared mapper only when it is non-null.
        if (token != null)
            request.header("Authorization", "Bearer " + token);
        if (body != null)
            request.contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(body));
        return mvc.perform(request);
    }
}
