package net.zalvirix.auth.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import net.zalvirix.auth.AuthTestSupport;

import org.springframework.http.MediaType;

/**
 * Adds a second, non-admin user, registered in scope Default as a client would.
 */
abstract class UserTestSupport extends AuthTestSupport {
    static final String PASSWORD = "User-pass-123";

    String newUser(String name) throws Exception {
        String login = name + System.nanoTime() + "@example.com";
        mvc.perform(post("/api/v3/auth/register").header("AUTH_SCOPE", "Default").contentType(MediaType.APPLICATION_JSON)
                        .content(mapper.writeValueAsString(Map.of("email", login, "password", PASSWORD, "repeatPassword", PASSWORD, "name", name))))
                .andExpect(status().isOk());
        return login;
    }
}
