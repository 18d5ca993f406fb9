/*
 * Tests the password flows: changing a password with a signed token, the forgot-password link that
 * leads to a mailed temporary password, and the v2 restore endpoint. Users are registered through
 * the shared helper with a fixed password, and mails are read back from the in-memory mail server
 * to get links and temporary passwords. Standard output is captured so that one test can check the
 * reset token is never printed.
 */
package net.zalvirix.auth.controller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;
import java.util.UUID;

import net.zalvirix.auth.service.ProfilePageService;
import net.zalvirix.auth.service.VerificationTokenService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Captures standard output into the CapturedOutput parameter that the forgot-password test
 * inspects.
 */
@ExtendWith(OutputCaptureExtension.class)
class PasswordTest extends MailFlowSupport {
    @Autowired
    ProfilePageService profiles;
    @Autowired
    VerificationTokenService tokens;

    @Test
    void changePasswordRefusesMismatchWrongCurrentAndWeakThenStoresTheNewOne() throws Exception {
        String email = user("Default");
        // The token comes from the password given at registration, and it stays in use for every
        // change attempt below.
        String token = token("Default", email, "Plain-pass-1");
        // A repeat that differs from the new password is refused with 401 and the
        // incorrect_password message, not a validation error.
        change(token, "Plain-pass-1", "New-pass-1", "New-pass-2").andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.message").value("global.exceptions.incorrect_password"));
        change(token, "Wrong-pass-1", "New-pass-1", "New-pass-1").andExpect(status().isUnauthorized());
        // A weak new password fails validation with 400 even when the current password is right.
        change(token, "Plain-pass-1", "short", "short").andExpect(status().isBadRequest());
        change(token, "Plain-pass-1", "New-pass-1", "New-pass-1").andExpect(status().isOk());
        // After the change, only the new password signs in.
        login("Default", email, "Plain-pass-1").andExpect(status().isUnauthorized());
        login("Default", email, "New-pass-1").andExpect(status().isOk());
    }

    @Test
    void forgotMailsALinkWhoseTokenMailsATemporaryPasswordOnce(CapturedOutput output) throws Exception {
        // A fresh scope with its default rule, so its links start with the test path prefix.
        String scope = scope(rule -> { }).getName();
        String email = user(scope);
        // An unknown login returns 404, and no mail is expected for it.
        mvc.perform(post("/api/v3/auth/password/forgot/nobody-" + email).header("AUTH_SCOPE", scope)).andExpect(status().isNotFound());
        mvc.perform(post("/api/v3/auth/password/forgot/" + email).header("AUTH_SCOPE", scope)).andExpect(status().isOk());
        String link = link(email);
        assertTrue(link.startsWith("/api/v3/auth/forgot_password?login=" + email + "&token="));
        // Keeps the login and token query but swaps the path. For example,
        // /api/v3/auth/forgot_password?login=a&token=t becomes
        // /api/v3/auth/password/send_temporary?login=a&token=t.
        link = "/api/v3/auth/password/send_temporary" + link.substring(link.indexOf('?'));
        // The token must not appear anywhere in the captured standard output.
        assertFalse(output.getOut().contains(link.substring(link.indexOf("token="))));
        String other = user(scope);
        mvc.perform(post(link.replace(email, other))).andExpect(status().isNotFound());
        login(scope, other, "Plain-pass-1").andExpect(status().isOk());
        mvc.perform(post(link)).andExpect(status().isOk()).andExpect(content().string("restored_by_email"));
        // The mailed temporary password now works and the old one does not.
        login(scope, email, temporaryPassword(email)).andExpect(status().isOk());
        login(scope, email, "Plain-pass-1").andExpect(status().isUnauthorized());
        // The token works only once; a second use returns 404.
        mvc.perform(post(link)).andExpect(status().isNotFound());

        // A token saved with -1 as its second argument, which the endpoint is expected to reject
        // as expired.
        var expired = tokens.saveToken(profiles.findByLogin(email).orElseThrow(), -1);
        mvc.perform(post("/api/v3/auth/password/send_temporary").param("login", email).param("token", expired.getToken()))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("global.exceptions.token.expired"));
    }

    @Test
    void restoreV2MailsATemporaryPassword() throws Exception {
        String email = user("Default");
        // The v2 restore needs no scope header or token and mails a temporary password right away.
        mvc.perform(post("/api/v2/auth/restore/" + email)).andExpect(content().string("restored_by_email"));
        login("Default", email, temporaryPassword(email)).andExpect(status().isOk());
        mvc.perform(post("/api/v2/auth/restore/nobody-" + email)).andExpect(status().isNotFound());
    }

    private String user(String scope) throws Exception {
        // A random local part makes each address unique, so every call registers a new user.
        String email = UUID.randomUUID() + "@b.test";
        register(scope, email, "Plain-pass-1", "Plain-pass-1").andExpect(status().isOk());
        return email;
    }

    private ResultActions change(String token, String current, String password, String repeat) throws Exception {
        return mvc.perform(signed(post("/api/v3/auth/password/reset"), "Default", token).contentType(MediaType.APPLICATION_JSON)
                .content(mapper.writeValueAsString(Map.of("currentPassword", current, "password", password, "repeatPassword", repeat))));
    }

    private String temporaryPassword(String email) throws Exception {
        String body = lastMail(email);
        // For a body containing password: Xy12</p>, adding 10 skips past "password: " and the cut
        // stops at the first </p>, giving Xy12.
        return body.substring(body.indexOf("password: ") + 10, body.indexOf("</p>"));
    }
}
