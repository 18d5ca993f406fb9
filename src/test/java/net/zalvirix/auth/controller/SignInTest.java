/*
 * Exercises the sign-in, refresh and logout endpoints through MockMvc. Each test first registers a
 * new user with newUser, so it works on its own login. Tests make calls, then check status codes
 * or JSON fields. Several tests change stored rows directly between calls to steer the next
 * response: the scope rule, the blocked flag or the refresh token's due date. Two scopes are in
 * play: Default, and the user's own scope, which is found by its owner id.
 */
package net.zalvirix.auth.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.zalvirix.auth.repository.LoginHistoryRepository;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.service.RefreshTokenService;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.model.ScopeRuleModel;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class SignInTest extends UserTestSupport {
    static final String BLOCK = "/api/v3/auth/block/0";
    static final String R2U = "/api/v2/auth/r2u/list";
    @Autowired
    UserDataRepository userDataRepository;
    @Autowired
    LoginHistoryRepository historyRepository;
    @Autowired
    RefreshTokenService refreshTokenService;

    @Test
    void v3SignIn() throws Exception {
        String user = newUser("user");
        var answer = json(login("Default", user, PASSWORD).andExpect(jsonPath("$.scope").value("Default"))
                .andExpect(jsonPath("$.userData.login").value(user)).andExpect(jsonPath("$.due").isString()));
        // The v3 answer's access token must also appear in a login history row, which ties a
        // successful sign-in to its record.
        assertTrue(historyRepository.findAll().stream().anyMatch(h -> answer.get("token").asText().equals(h.getToken())));

        // A wrong password for an existing login gives 401, while an unknown login gives 404, so
        // the two failures can be told apart.
        login("Default", user, "Wrong-pass-123").andExpect(status().isUnauthorized());
        login("Default", "nobody" + user, PASSWORD).andExpect(status().isNotFound());
        // Registration leaves the user with an own scope. The admin account, which does sign in
        // under Default, is refused there with 401.
        ScopeModel own = ownScope(user);
        login(own.getName(), "admin", ADMIN_PASSWORD).andExpect(status().isUnauthorized());

        login(own.getName(), user, PASSWORD).andExpect(status().isOk());
        // Attaching a rule with verificationRequired set turns the same login, which just returned
        // 200, into a VerificationException answer.
        own.setScopeRule(new ScopeRuleModel());
        own.getScopeRule().setVerificationRequired(true);
        scopeRepo.save(own);
        login(own.getName(), user, PASSWORD).andExpect(jsonPath("$.type").value("VerificationException"));

        // Blocking is checked through Default, so the verification rule on the own scope plays no
        // part, and a blocked user gets 403.
        var data = userDataRepository.findByLogin(user).orElseThrow();
        data.setBlocked(true);
        userDataRepository.save(data);
        login("Default", user, PASSWORD).andExpect(status().isForbidden());
    }

    @Test
    void v2SignIn() throws Exception {
        String user = newUser("user");
        // The v2 login goes through send, which adds the Default scope header. A success carries
        // userData and a refresh token, and failures map to 401 and 404 as in v3.
        v2(user, PASSWORD).andExpect(status().isOk())
                .andExpect(jsonPath("$.userData.login").value(user)).andExpect(jsonPath("$.refreshToken").isString());
        v2(user, "x").andExpect(status().isUnauthorized());
        v2("x" + user, "x").andExpect(status().isNotFound());
    }

    @Test
    void refresh() throws Exception {
        String user = newUser("user");
        // Refresh rotates the token: the answer carries a new refresh token, and the first one is
        // refused afterwards with 401.
        String first = json(login("Default", user, PASSWORD)).get("refreshToken").asText();
        var renewed = json(refresh("Default", first).andExpect(status().isOk()));
        String second = renewed.get("refreshToken").asText();
        assertNotEquals(first, second);

        refresh("Default", first).andExpect(status().isUnauthorized());
        // An unknown token gives 404, and a token presented under a scope other than the one it
        // was issued in gives 401.
        refresh("Default", "unknown").andExpect(status().isNotFound());
        refresh(ownScope(user).getName(), second).andExpect(status().isUnauthorized());
        // Moving due one second into the past makes the next refresh with this token answer 401.
        var stored = refreshTokenService.findByToken(second);
        stored.setDue(new Date(System.currentTimeMillis() - 1000));
        refreshTokenService.save(stored);
        refresh("Default", second).andExpect(status().isUnauthorized());
    }

    @Test
    void logout() throws Exception {
        var answer = json(login("Default", newUser("user"), PASSWORD));
        // After logout, the refresh token from the same login is refused as well, and a logout
        // without an Authorization header is 401.
        mvc.perform(signed(post("/api/v3/auth/logout"), "Default", answer.get("token").asText())).andExpect(status().isOk());
        refresh("Default", answer.get("refreshToken").asText()).andExpect(status().isUnauthorized());
        mvc.perform(post("/api/v3/auth/logout").header("AUTH_SCOPE", "Default")).andExpect(status().isUnauthorized());
    }

    @Test
    void roleGuards() throws Exception {
        String user = token("Default", newUser("user"), PASSWORD);
        String admin = token("Default", "admin", ADMIN_PASSWORD);
        // the admin reaches the handler, which finds no user 0
        assertEquals(List.of(401, 403, 404), List.of(code(post(BLOCK), null), code(post(BLOCK), user), code(post(BLOCK), admin)));
        assertEquals(List.of(401, 403, 200), List.of(code(get(R2U), null), code(get(R2U), user), code(get(R2U), admin)));
        // AllowAllCondition lets anyone reach the handler, which refuses while SMS sending is on
        mvc.perform(get("/api/v2/auth/phone_code/get/+15550001111")).andExpect(jsonPath("$.message").value("not.enabled"));
    }

    /**
     * Sends the request unsigned when token is null, otherwise signed for Default. It returns only
     * the HTTP status, so several calls can be compared as one list.
     */
    private int code(MockHttpServletRequestBuilder request, String token) throws Exception {
        return mvc.perform(token == null ? request : signed(request, "Default", token)).andReturn().getResponse().getStatus();
    }

    /**
     * Finds the scope whose userDataId equals the user's id; orElseThrow fails the test if
     * registration left no such scope.
     */
    private ScopeModel ownScope(String user) {
        Long id = userDataRepository.findByLogin(user).orElseThrow().getId();
        return scopeRepo.findAll().stream().filter(s -> id.equals(s.getUserDataId())).findFirst().orElseThrow();
    }

    /**
     * The v2 login carries no token, but send still adds the Default scope header.
     */
    private ResultActions v2(String login, String password) throws Exception {
        return send(post("/api/v2/auth/login"), null, Map.of("login", login, "password", password));
    }

    /**
     * Builds the call by hand instead of through send, so the AUTH_SCOPE header can vary; the body
     * is a single refreshToken field.
     */
    private ResultActions refresh(String scope, String refreshToken) throws Exception {
        return mvc.perform(post("/api/v3/auth/refresh").header("AUTH_SCOPE", scope).contentType(MediaType.APPLICATION_JSON)
                .content(mapper.writeValueAsString(Map.of("refreshToken", refreshToken))));
    }
}
