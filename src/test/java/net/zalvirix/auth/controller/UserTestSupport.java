package net.zalvirix.auth.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import net.zalvirix.auth.AuthTestSupport;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

abstract class UserTestSupport extends AuthTestSupport {
    static final String PASSWORD = "User-pass-123";

    /** A new non-admin user, registered in scope Default. */
    String newUser() throws Exception {
        String login = "user" + System.nanoTime() + "@example.com";
        postJson("/api/v3/auth/register", "Default", null,
                Map.of("email", login, "password", PASSWORD, "repeatPassword", PASSWORD, "name", "User")).andExpect(status().isOk());
        return login;
    }

    ResultActions postJson(String path, String scope, String token, Object body) throws Exception {
        var request = post(path).header("AUTH_SCOPE", scope).contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(body));
        return mvc.perform(token == null ? request : request.header("Authorization", "Bearer " + token));
    }
}
