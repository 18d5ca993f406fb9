/*
 * Drives the v2 admin endpoints for role-to-user links, scope memberships, scopes, roles and
 * login-password listings through MockMvc, plus the v3 scope key regeneration. Each test creates
 * its own users and names, often with random UUIDs, so tests do not collide on shared data. Each
 * test checks that an admin token succeeds, that a plain user's token gets 403, and that
 * duplicates or missing ids produce the expected error types. Listings are read through the list
 * helper, which fetches one large page and returns its content array.
 */
package net.zalvirix.auth.controller;

import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;


import org.junit.jupiter.api.Test;

class AdminEndpointsTest extends UserTestSupport {
    static final String A = "/api/v2/auth/";

    JsonNode list(String path, String token) throws Exception {
        // The limit of 10000 is meant to fit every row on one page, so a missing entry means the
        // endpoint filtered it out rather than paging it away.
        return json(send(get(A + path + "/list?limit=10000"), token, null).andExpect(status().isOk())).get("content");
    }

    @Test
    void roleToUserAssignsListsOnlyTheTokenScopeAndDeletes() throws Exception {
        String user = newUser("r2u"), admin = admin();
        long lp = loginPasswordRepo.findByLogin(user).orElseThrow().getId();
        // The password field carries the login-password row id, not a password string.
        var form = Map.of("role", role("ROLE_R2U").getId(), "password", lp);
        long id = json(send(post(A + "r2u/add"), admin, form).andExpect(status().isOk())).get("id").asLong();
        // Posting the same role and login twice must fail, and the error type is reported in the
        // JSON body.
        send(post(A + "r2u/add"), admin, form).andExpect(jsonPath("$.type").value("RoleAlreadyAssignedException"));
        // The user's own token is refused, because that user has no admin role in the scope of the
        // token.
        send(post(A + "r2u/add"), userToken(user), form).andExpect(status().isForbidden());
        // not the ROLE_ADMIN of the user's own scope
        assertEquals(1, list("r2u", admin).findValues("password").stream().filter(p -> p.asLong() == lp).count());
        // Deleting the link succeeds once, and the second delete of the same id returns 404.
        send(delete(A + "r2u/delete/" + id), admin, null).andExpect(status().isOk());
        send(delete(A + "r2u/delete/" + id), admin, null).andExpect(status().isNotFound());
    }

    @Test
    void membershipsAreAddedWithMailEditedAndDeleted() throws Exception {
        String user = newUser("uis"), admin = admin();
        // Records the mail count first so the wait below can ask for exactly one more mail.
        int mails = greenMail.getReceivedMessages().length;
        var form = Map.of("user", signin(user).at("/userData/id"), "scope", scope(true).getId());
        String id = json(send(post(A + "user_in_scope/add"), admin, form).andExpect(status().isOk())).get("id").asText();
        // Adding a membership sends a mail; this waits up to 5000 ms for the count to grow by one.
        assertTrue(greenMail.waitForIncomingEmail(5000, mails + 1));
        assertTrue(list("user_in_scope", admin).findValuesAsText("id").contains(id));
        // Edit moves the membership to scope id 1, and the response echoes the new scope.
        send(post(A + "user_in_scope/edit"), admin, Map.of("id", id, "scope", 1)).andExpect(jsonPath("$.scope").value(1));
        send(delete(A + "user_in_scope/delete/" + id), admin, null).andExpect(status().isOk());
        assertFalse(list("user_in_scope", admin).findValuesAsText("id").contains(id));
    }

    @Test
    void removedMembershipRefusesSignInUntilAddedAgain() throws Exception {
        String user = newUser("gone"), admin = admin(), name = "crm-" + UUID.randomUUID();
        // A fresh scope that allows registration, so sign-in there depends only on membership.
        var scope = json(send(post(A + "scope/add"), admin, Map.of("name", name, "scopeRule", Map.of("registrationAllowed", true))));
        var form = Map.of("user", signin(user).at("/userData/id"), "scope", scope.get("id"));
        String id = json(send(post(A + "user_in_scope/add"), admin, form)).get("id").asText();
        login(name, user, PASSWORD).andExpect(status().isOk());
        send(delete(A + "user_in_scope/delete/" + id), admin, null).andExpect(status().isOk());
        // With the membership removed, sign-in to that scope is refused even though the password
        // is right.
        login(name, user, PASSWORD).andExpect(status().isUnauthorized());
        // Re-adding the same user and scope restores sign-in; the earlier delete does not block a
        // new membership.
        send(post(A + "user_in_scope/add"), admin, form).andExpect(status().isOk());
        login(name, user, PASSWORD).andExpect(status().isOk());
    }

    @Test
    void scopesAreAddedEditedListedAndGetNewKeys() throws Exception {
        String user = newUser("scope"), admin = admin(), name = "scope-" + UUID.randomUUID();
        var form = Map.of("name", name, "scopeRule", Map.of("registrationAllowed", false, "passwordRules", "9:UPPER"));
        JsonNode added = json(send(post(A + "scope/add"), admin, form).andExpect(status().isOk()));
        // The password rule string is stored and returned exactly as sent.
        assertEquals("9:UPPER", added.at("/scopeRule/passwordRules").asText());
        // The admin can sign into the new scope at once and gets ROLE_ADMIN there.
        assertTrue(json(login(name, "admin", ADMIN_PASSWORD)).get("roles").toString().contains("ROLE_ADMIN"));
        // A second scope with the same name fails validation, reported under context.data.name.
        send(post(A + "scope/add"), admin, Map.of("name", name)).andExpect(jsonPath("$.context.data.name").exists());
        // Renaming a scope to the existing name Default is refused, while keeping its own name is
        // accepted.
        send(post(A + "scope/edit"), admin, Map.of("id", added.get("id"), "name", "Default")).andExpect(status().isBadRequest());
        send(post(A + "scope/edit"), admin, Map.of("id", added.get("id"), "name", name)).andExpect(status().isOk());
        var names = list("scope", admin).findValuesAsText("name");
        // A user's own scope is named with that user's data id followed by an underscore. The
        // admin list must contain none of them, only the scope created here among others.
        String userScope = signin(user).at("/userData/id").asText() + "_";
        assertTrue(names.contains(name) && names.stream().noneMatch(n -> n.startsWith(userScope)));
        send(post(A + "scope/add"), userToken(user), Map.of("name", "x" + name)).andExpect(status().isForbidden());
        String regenerate = "/api/v3/auth/scopes/regenerate_token/id/";
        // Regeneration must return a secretKey different from the one issued when the scope was
        // added.
        send(get(regenerate + added.get("id")), admin, null).andExpect(jsonPath("$.secretKey").value(not(added.get("secretKey").asText())));
        // Long.MAX_VALUE serves as an id that no scope has, so regeneration answers 404.
        send(get(regenerate + Long.MAX_VALUE), admin, null).andExpect(status().isNotFound());
        send(get(regenerate + added.get("id")), userToken(user), null).andExpect(status().isForbidden());
    }

    @Test
    void rolesAreValidatedAndListedForTheTokenScope() throws Exception {
        String admin = admin(), name = "ROLE_" + UUID.randomUUID();
        String id = json(send(post(A + "role/add"), admin, Map.of("role", name, "scope", 1)).andExpect(status().isOk())).get("id").asText();
        // The same role name in the same scope fails with the role.exists message on the first
        // role error.
        send(post(A + "role/add"), admin, Map.of("role", name, "scope", 1))
                .andExpect(jsonPath("$.context.data.role[0].errorMessage").value("global.validation.role.exists"));
        send(post(A + "role/add"), admin, Map.of("role", "", "scope", 1)).andExpect(jsonPath("$.context.data.role[0].errorMessage").value("global.validation.empty"));
        // The same role name is accepted in a different scope, giving a second id.
        String other = json(send(post(A + "role/add"), admin, Map.of("role", name, "scope", scope(null).getId()))).get("id").asText();
        // Renaming the role to ROLE_ADMIN is refused, while saving it under its own name succeeds.
        send(post(A + "role/edit"), admin, Map.of("id", id, "role", "ROLE_ADMIN", "scope", 1)).andExpect(status().isBadRequest());
        send(post(A + "role/edit"), admin, Map.of("id", id, "role", name, "scope", 1)).andExpect(status().isOk());
        var ids = list("role", admin).findValuesAsText("id");
        // The list shows roles of the token's scope only, so the role made in the other scope is
        // absent.
        assertTrue(ids.contains(id) && !ids.contains(other));
        send(post(A + "role/add"), userToken(newUser("role")), Map.of("role", name + "x")).andExpect(status().isForbidden());
    }

    @Test
    void loginPasswordsAreListedMaskedToAdminsOnly() throws Exception {
        String user = newUser("lp");
        JsonNode content = list("login_password", admin());
        assertTrue(content.findValuesAsText("login").contains(user));
        // Every listed password must be the mask, so no hash or plain text leaves the endpoint.
        assertTrue(content.findValuesAsText("password").stream().allMatch("********"::equals));
        send(get(A + "login_password/list"), userToken(user), null).andExpect(status().isForbidden());
    }
}
