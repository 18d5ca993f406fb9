/*
 * Checks the authenticator (TOTP) setup at the 2factCode path and its effect on sign-in. A test
 * reads the otpauth link and pulls the Base32 secret out of it. It then computes the current code
 * with the TOTP library and posts it to switch the check on. Afterwards both the v3 and v2 logins
 * need a twoFactorCode field.
 */
package net.zalvirix.auth.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.taimos.totp.TOTP;

import java.util.Map;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

class TwoFactorTest extends UserTestSupport {
    static final String PATH = "/api/v3/auth/2factCode";

    @Test
    void getAndSetCode() throws Exception {
        String user = newUser("user");
        String token = token("Default", user, PASSWORD);
        // Without a token the GET is 401. Enabling before the link has been read is refused with
        // 400, while the same request after the GET fails with InvalidAuthenticatorCodeException
        // instead.
        mvc.perform(get(PATH).header("AUTH_SCOPE", "Default")).andExpect(status().isUnauthorized());
        set(token, Map.of("enabled", true, "code", "000000")).andExpect(status().isBadRequest());
        String link = json(mvc.perform(signed(get(PATH), "Default", token)).andExpect(jsonPath("$.enabled").value(false))).get("code").asText();
        // The secret is 32 Base32 characters of 5 bits each, so it holds 160 bits.
        assertTrue(link.matches("otpauth://totp/.+\\?secret=[A-Z2-7]{32}&issuer=.+"));
        String secret = secret(token);
        assertTrue(link.contains("secret=" + secret + "&"));
        set(token, Map.of("enabled", true, "code", "000000")).andExpect(jsonPath("$.type").value("InvalidAuthenticatorCodeException"));
        set(token, Map.of("enabled", true, "code", totp(secret))).andExpect(jsonPath("$.enabled").value(true));
        set(token, Map.of("enabled", false)).andExpect(jsonPath("$.enabled").value(false));
        // Once the check is switched off, a login without a code works again.
        login("Default", user, PASSWORD).andExpect(status().isOk());
    }

    @Test
    void signInNeedsCode() throws Exception {
        String user = newUser("user");
        String token = token("Default", user, PASSWORD);
        String secret = secret(token);
        set(token, Map.of("enabled", true, "code", totp(secret))).andExpect(status().isOk());
        for (String path : new String[]{"/api/v3/auth/login", "/api/v2/auth/login"}) {
            // Without twoFactorCode the right password alone gets 401. With the current code, the
            // same request returns a token.
            send(post(path), null, Map.of("login", user, "password", PASSWORD)).andExpect(status().isUnauthorized());
            send(post(path), null, Map.of("login", user, "password", PASSWORD, "twoFactorCode", totp(secret)))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.token").isString());
        }
    }

    private ResultActions set(String token, Map<String, Object> body) throws Exception {
        return send(post(PATH), token, body);
    }

    private String secret(String token) throws Exception {
        // Reads the link again and replaces the whole string with the Base32 group that follows
        // secret=.
        return json(mvc.perform(signed(get(PATH), "Default", token))).get("code").asText().replaceAll(".*secret=([A-Z2-7]+).*", "$1");
    }

    private static String totp(String secret) {
        // TOTP.getOTP takes its key as hex, so the Base32 secret is decoded to bytes and
        // re-encoded as hex. The result is the code for the current time step.
        return TOTP.getOTP(Hex.encodeHexString(new Base32().decode(secret)));
    }
}
