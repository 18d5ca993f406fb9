/*
 * Tests virtual-user login, where a named row with its own password stands for an owner account,
 * through the v3 login endpoint (selected by the AUTH_TYPE VIRTUAL header) and the v2
 * authorize_virtual_user endpoint. virtualUser builds an owner, optionally in the Default scope,
 * and the owner's virtual row. call, v3 and v2 post the credentials as JSON with AUTH_SCOPE
 * Default. Each test changes saved rows step by step and expects each request to return the status
 * that matches the current state.
 */
package net.zalvirix.auth.delegations.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;
import java.util.UUID;

import net.zalvirix.auth.AuthTestSupport;
import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.entity.UserInScopeModel;
import net.zalvirix.auth.entity.VirtualLoginPassword;
import net.zalvirix.auth.repository.ActiveTokensRepo;
import net.zalvirix.auth.repository.LoginHistoryRepository;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.repository.UserInScopeRepo;
import net.zalvirix.auth.repository.VirtualLoginPasswordRepo;
import net.zalvirix.shared.scopes.repository.ScopeRepo;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class VirtualLoginTest extends AuthTestSupport {
    /**
     * Repositories used to create fixture rows and to read back the tokens and history the
     * endpoints write; mvc, mapper, json, passwordService and loginPasswordRepo come from
     * AuthTestSupport.
     */
    @Autowired
    UserDataRepository users;
    @Autowired
    UserInScopeRepo memberships;
    @Autowired
    ScopeRepo scopes;
    @Autowired
    VirtualLoginPasswordRepo virtuals;
    @Autowired
    ActiveTokensRepo tokens;
    @Autowired
    LoginHistoryRepository history;

    /** A new owner (a member of Default when inScope) and its virtual user with password "v-pass". */
    private VirtualLoginPassword virtualUser(boolean inScope) {
        // The random suffix keeps each owner login unique across calls and tests. The same value
        // also serves as the email.
        String owner = "owner-" + UUID.randomUUID();
        var user = new UserData();
        user.setLogin(owner);
        user.setEmail(owner);
        users.save(user);
        var lp = new LoginPassword();
        lp.setLogin(owner);
        // The owner's password differs from "v-pass", so a login that succeeds with "v-pass" can
        // only have matched the virtual row's password.
        lp.setPassword(passwordService.toPassword("owner-pass", false));
        loginPasswordRepo.save(lp);
        if (inScope) {
            var membership = new UserInScopeModel();
            membership.setUser(user);
            // Finds the scope by the name the AUTH_SCOPE header sends; orElseThrow fails the
            // fixture if no scope named Default is seeded.
            membership.setScope(scopes.findAll().stream().filter(s -> s.getName().equals("Default")).findFirst().orElseThrow());
            memberships.save(membership);
        }
        var virtual = new VirtualLoginPassword();
        virtual.setName("v-" + owner);
        virtual.setPassword(passwordService.toPassword("v-pass", false));
        // Links the virtual row to the owner through the id that users.save above gave the owner,
        // so the owner must be saved first.
        virtual.setUserDataId(user.getId());
        return virtuals.save(virtual);
    }

    private ResultActions call(MockHttpServletRequestBuilder request, String login, String password) throws Exception {
        // Map.of rejects null, so login and password must both be non-null.
        return mvc.perform(request.header("AUTH_SCOPE", "Default").contentType(MediaType.APPLICATION_JSON)
                .content(mapper.writeValueAsString(Map.of("login", login, "password", password))));
    }

    private ResultActions v3(String login, String password) throws Exception {
        return call(post("/api/v3/auth/login").header("AUTH_TYPE", "VIRTUAL"), login, password);
    }

    private ResultActions v2(String login, String password) throws Exception {
        return call(post("/api/v2/auth/authorize_virtual_user"), login, password);
    }

    @Test
    void v3IssuesTheOwnersVirtualTokenAndRefusesInactiveBlockedOrOutsideTheScope() throws Exception {
        var virtual = virtualUser(true);
        var owner = users.findById(virtual.getUserDataId()).orElseThrow();
        // The success case comes first, while the virtual row is active and the owner is
        // unblocked.
        var res = json(v3(virtual.getName(), "v-pass").andExpect(status().isOk()));
        String token = res.get("token").asText();
        // The issued token belongs to the owner: userData carries the owner's login, not the
        // virtual name.
        assertEquals(owner.getLogin(), res.get("userData").get("login").asText());
        // The token must be stored as an active token of type VIRTUAL, and the login history must
        // tie it to the owner's id.
        assertTrue(tokens.findAll().stream().anyMatch(t -> token.equals(t.getToken()) && "VIRTUAL".equals(t.getType())));
        assertTrue(history.findAll().stream().anyMatch(h -> token.equals(h.getToken())
                && "VIRTUAL".equals(h.getAuthorizationType()) && owner.getId().equals(h.getUserDataId())));

        // A wrong password gives 401.
        v3(virtual.getName(), "wrong").andExpect(status().isUnauthorized());
        virtual.setIsActive(false);
        virtuals.save(virtual);
        // A deactivated virtual row is refused with 403. The row must be saved so the endpoint
        // sees the change.
        v3(virtual.getName(), "v-pass").andExpect(status().isForbidden());
        // Reactivating the row first means the next 403 can only come from the owner being
        // blocked.
        virtual.setIsActive(true);
        virtuals.save(virtual);
        owner.setBlocked(true);
        users.save(owner);
        v3(virtual.getName(), "v-pass").andExpect(status().isForbidden());

        // An owner with no Default membership gets 401 even with the right password.
        v3(virtualUser(false).getName(), "v-pass").andExpect(status().isUnauthorized());
    }

    @Test
    void v2AcceptsTheSameStoredVirtualUserAndRefusesWrongPasswordOrInactive() throws Exception {
        var virtual = virtualUser(true);
        var res = json(v2(virtual.getName(), "v-pass").andExpect(status().isOk()));
        // v2 reports the owner's id in userData.id.
        assertEquals(virtual.getUserDataId(), res.get("userData").get("id").asLong());

        v2(virtual.getName(), "wrong").andExpect(status().isUnauthorized());
        virtual.setIsActive(false);
        virtuals.save(virtual);
        // On v2 an inactive virtual row gives 401, where v3 answered 403.
        v2(virtual.getName(), "v-pass").andExpect(status().isUnauthorized());
    }
}
