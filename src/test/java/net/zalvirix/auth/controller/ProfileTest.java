/*
 * Tests the v2 profile endpoints and the v3 block endpoint: blocking, syncing scope users by
 * update time, status and email lookups, soft deletion, and profile edits. Users come from the
 * shared newUser helper and act through their own tokens or an admin token. Each test checks that
 * a plain user is refused where admin rights or ROLE_SYNC are needed.
 */
package net.zalvirix.auth.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.service.RoleToUserService;
import net.zalvirix.auth.service.UserInScopeService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ProfileTest extends UserTestSupport {
    static final String P = "/api/v2/auth/profile/";
    @Autowired
    UserDataRepository users;

    @Test
    void blockedUserIsLoggedOutAndRefused() throws Exception {
        String user = newUser("block");
        JsonNode signin = signin(user);
        long id = signin.at("/userData/id").asLong();
        // A user cannot block anyone, a missing id gives 404, and an admin block answers true.
        send(post("/api/v3/auth/block/" + id), userToken(user), null).andExpect(status().isForbidden());
        send(post("/api/v3/auth/block/" + Long.MAX_VALUE), admin(), null).andExpect(status().isNotFound());
        send(post("/api/v3/auth/block/" + id), admin(), null).andExpect(content().string("true"));
        login("Default", user, PASSWORD).andExpect(jsonPath("$.type").value("UserIsBlockedException"));
        // Blocking also invalidates the refresh token issued before the block, so refresh now gets
        // 401.
        send(post("/api/v3/auth/refresh"), null, Map.of("refreshToken", signin.get("refreshToken"))).andExpect(status().isUnauthorized());
    }

    @Test
    void syncListsScopeUsersUpdatedSinceTime() throws Exception {
        var scope = scope(null);
        String first = newUser("sync"), second = newUser("sync");
        // Puts both users into the new scope so the sync listing has exactly two members.
        for (String login : new String[] {first, second})
            context.getBean(UserInScopeService.class).generateAndSave(users.findByLogin(login).orElseThrow(), scope);
        // Only the first user gets ROLE_SYNC, so only their token may call the sync endpoints.
        context.getBean(RoleToUserService.class).applyRole(role("ROLE_SYNC"), loginPasswordRepo.findByLogin(first).orElseThrow());
        // The cutoff is 5 ms in the future and the thread then sleeps 10 ms. So the second user's
        // language update lands after the cutoff, while every earlier change to both users stays
        // before it.
        String sync = userToken(first), time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() + 5));
        Thread.sleep(10);
        send(post(P + "update_lang/fr"), userToken(second), null);
        String all = P + "all/scope/" + scope.getName(), paged = P + "scope/" + scope.getName() + "?page=0&limit=1";
        send(get(all), sync, null).andExpect(jsonPath("$.length()").value(2)).andExpect(jsonPath("$[0].hiddenBySystem").value(false));
        // With the cutoff, only the second user, who changed after it, is returned.
        send(get(all).param("time", time), sync, null).andExpect(jsonPath("$[*].login").value(second));
        // Paging with limit 1 still reports both members in total, with one on this page.
        send(get(paged), sync, null).andExpect(jsonPath("$.totalElements").value(2)).andExpect(jsonPath("$.numberOfElements").value(1));
        for (String path : new String[] {all, paged})
            send(get(path).param("time", "yesterday"), sync, null).andExpect(jsonPath("$.type").value("TransformException"));
        // The second user lacks ROLE_SYNC and is refused.
        send(get(all), userToken(second), null).andExpect(status().isForbidden());
    }

    @Test
    void statusAndEmailLookups() throws Exception {
        String user = newUser("status"), token = userToken(user);
        // Each row gives a login, the scope header to send and the expected status code text. The
        // cases are the seeded admin, the new user in Default, an unknown login, and the new user
        // in a scope from scope(false).
        String[][] cases = {{"admin", "Default", "0"}, {user, "Default", "1"}, {"nobody", "Default", "2"}, {user, scope(false).getName(), "3"}};
        for (String[] c : cases)
            mvc.perform(signed(get(P + "status/" + c[0]), c[1], token)).andExpect(content().string(c[2]));
        send(get(P + "email/" + user), token, null).andExpect(jsonPath("$.login").value(user));
        send(get(P + "email/nobody"), token, null).andExpect(status().isNotFound());
    }

    @Test
    void adminDeletesLoginAndProfile() throws Exception {
        String user = newUser("delete");
        long lp = loginPasswordRepo.findByLogin(user).orElseThrow().getId();
        // A user cannot delete even their own login-password row; only an admin can.
        send(delete(P + "delete/" + lp), userToken(user), null).andExpect(status().isForbidden());
        send(delete(P + "delete/" + lp), admin(), null).andExpect(status().isOk());
        // Deletion is soft: the row is still found, with its deleted flag set, while the email
        // lookup no longer finds the user.
        assertTrue(loginPasswordRepo.findById(lp).orElseThrow().getDeleted());
        send(get(P + "email/" + user), admin(), null).andExpect(status().isNotFound());
        // A missing id reports DeleteNotPossibleException rather than 404.
        send(delete(P + "delete/" + Long.MAX_VALUE), admin(), null).andExpect(jsonPath("$.type").value("DeleteNotPossibleException"));
    }

    @Test
    void usersUpdateOwnProfileOnlyUnlessAdmin() throws Exception {
        JsonNode signin = signin(newUser("edit"));
        long id = signin.at("/userData/id").asLong();
        String token = signin.get("token").asText();
        // The photo URL is passed as a query parameter, and the updated profile is returned.
        send(post(P + "update/photo/" + id).param("url", "p.png"), token, null).andExpect(jsonPath("$.photo").value("p.png"));
        send(post(P + "update_lang/de"), token, null).andExpect(status().isOk());
        assertEquals("de", users.findById(id).orElseThrow().getPreferredLanguage());
        send(post(P + "edit"), token, Map.of("id", id, "name", "Own")).andExpect(jsonPath("$.name").value("Own"));
        // Editing another profile, here id 1, with a plain user's token is refused, while an admin
        // may edit any profile.
        send(post(P + "edit"), token, Map.of("id", 1, "name", "x")).andExpect(status().isForbidden());
        send(post(P + "edit"), admin(), Map.of("id", id, "phone", "+1")).andExpect(jsonPath("$.phone").value("+1"));
    }
}
