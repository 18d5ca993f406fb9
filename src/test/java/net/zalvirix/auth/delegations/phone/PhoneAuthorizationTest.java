/*
 * Tests phone-number registration and sign-in by SMS code. Each test creates its own scope with a
 * random name and a rule that allows or forbids phone operations, plus a random number. Codes are
 * read back from the messages the sms helper recorded. Requests go to /api/v3/auth/ with the
 * header AUTH_TYPE phone. withSettings overrides properties for one block, so the allowed country
 * codes, SMS gateway URL and resend delay can be tried. Some tests edit stored codes (expiry, last
 * update) or the user's blocked flag directly to reach the next case.
 */
package net.zalvirix.auth.delegations.phone;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.zalvirix.auth.AuthTestSupport;
import net.zalvirix.auth.repository.ActiveTokensRepo;
import net.zalvirix.auth.repository.PhoneAuthorizationCodeRepo;
import net.zalvirix.auth.repository.TempAccountRepo;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.model.ScopeRuleModel;
import net.zalvirix.shared.scopes.repository.ScopeRepo;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

class PhoneAuthorizationTest extends AuthTestSupport {
    @Autowired
    ScopeRepo scopeRepo;
    @Autowired
    AuthScopeService scopeService;
    @Autowired
    PhoneAuthorizationCodeRepo codeRepo;
    @Autowired
    TempAccountRepo tempAccountRepo;
    @Autowired
    UserDataRepository userDataRepository;
    @Autowired
    ActiveTokensRepo activeTokensRepo;
    @Autowired
    ConfigurableEnvironment environment;

    /**
     * The name is random, so scopes never collide. Only the saved name is returned, because
     * callers need nothing but the AUTH_SCOPE value.
     */
    String scope(boolean phoneOperations) {
        ScopeModel scope = new ScopeModel();
        scope.setName("phone-" + UUID.randomUUID());
        scopeService.setScopeTokens(scope);
        ScopeRuleModel rule = new ScopeRuleModel();
        rule.setAllowPhoneOperations(phoneOperations);
        scope.setScopeRule(rule);
        return scopeRepo.save(scope).getName();
    }

    static String phone() {
        // Seven random digits, zero-padded, follow +1555; for example, 0.0123456 × 1e7 truncates
        // to 123456 and gives +15550123456.
        return "+1555" + String.format("%07d", (long) (Math.random() * 1e7));
    }

    ResultActions call(String scope, String path, Object body) throws Exception {
        return mvc.perform(post("/api/v3/auth/" + path).header("AUTH_SCOPE", scope).header("AUTH_TYPE", "phone")
                .contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(body)));
    }

    String smsCode(String phone) {
        // reduce keeps the last matching message, so after a resend or repeated request the newest
        // code is used. Stripping "code is " leaves only the digits.
        return sms.getMessages().stream().filter(m -> phone.equals(m.get("to")))
                .reduce((a, b) -> b).orElseThrow().get("body").replace("code is ", "");
    }

    <T> T withSettings(Map<String, Object> settings, Callable<T> action) throws Exception {
        // addFirst gives these values priority over every other source. Removal in finally undoes
        // the override even when the action throws, since the environment is shared with other
        // tests.
        environment.getPropertySources().addFirst(new MapPropertySource("phone-test", settings));
        try {
            return action.call();
        } finally {
            environment.getPropertySources().remove("phone-test");
        }
    }

    /**
     * The register body sends the phone number in the email field and the SMS code as the
     * password.
     */
    String register(String scope, String phone) throws Exception {
        call(scope, "request_registration/" + phone, Map.of()).andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(true));
        call(scope, "register", Map.of("email", phone, "password", smsCode(phone), "name", "Phone user"))
                .andExpect(status().isOk()).andExpect(content().string("true"));
        return phone;
    }

    @Test
    void registersWithSmsCode() throws Exception {
        String scope = scope(true), phone = phone();
        call(scope, "request_registration/" + phone, Map.of()).andExpect(status().isOk());
        String code = smsCode(phone);
        assertThat(code).matches("\\d{6}");
        assertThat(tempAccountRepo.findAll()).anyMatch(a -> phone.equals(a.getLogin()) && code.equals(a.getCode()));
        // A second request for a number that already has a stored registration code is 400.
        call(scope, "request_registration/" + phone, Map.of()).andExpect(status().isBadRequest());
        // Picks a code that always differs from the real one.
        String wrong = code.equals("000000") ? "111111" : "000000";
        call(scope, "register", Map.of("email", phone, "password", wrong, "name", "P")).andExpect(status().isBadRequest());
        call(scope, "register", Map.of("email", phone, "password", code, "name", "P")).andExpect(status().isOk());
        assertThat(userDataRepository.findByLogin(phone)).isPresent();
    }

    @Test
    void refusesRegistrationRequests() throws Exception {
        String scope = scope(true);
        call(scope, "request_registration/not-a-phone", Map.of()).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.type").value("InvalidPhoneNumberException"));
        call(scope(false), "request_registration/" + phone(), Map.of()).andExpect(status().isUnauthorized());
        // Only +1 and +49 are allowed here, so a +44 number is refused with 403.
        withSettings(Map.of("global.app.allowed.country.codes.for.registration", "+1 +49"), () ->
                call(scope, "request_registration/+445550001234", Map.of()).andExpect(status().isForbidden()));
        withSettings(Map.of("app.sms.base-url", "http://127.0.0.1:1"), () ->
                call(scope, "request_registration/" + phone(), Map.of()).andExpect(status().isServiceUnavailable()));
    }

    @Test
    void signsInWithSmsCode() throws Exception {
        String scope = scope(true), phone = register(scope, phone());
        call(scope, "request_login/" + phone, Map.of()).andExpect(status().isOk());
        String code = smsCode(phone);
        String wrong = code.equals("000000") ? "111111" : "000000";
        call(scope, "login", Map.of("login", phone, "password", wrong)).andExpect(status().isUnauthorized());
        String token = json(call(scope, "login", Map.of("login", phone, "password", code))
                .andExpect(status().isOk())).get("token").asText();
        // The issued access token is stored with type PHONE.
        assertThat(activeTokensRepo.findAll()).anyMatch(t -> token.equals(t.getToken()) && "PHONE".equals(t.getType()));
        // The same code signs in a second time, and the refresh token from that answer is accepted
        // at the phone refresh path.
        String refreshToken = json(call(scope, "login", Map.of("login", phone, "password", code))).get("refreshToken").asText();
        call(scope, "refresh", Map.of("refreshToken", refreshToken)).andExpect(status().isOk());
        String other = scope(true);
        // A code requested in another scope, where the user was never registered, does not sign in
        // there.
        call(other, "request_login/" + phone, Map.of()).andExpect(status().isOk());
        call(other, "login", Map.of("login", phone, "password", smsCode(phone))).andExpect(status().isUnauthorized());

        // Expiring every stored code for the number makes the code that worked before fail with
        // 401.
        codeRepo.findAll().stream().filter(c -> phone.equals(c.getLogin())).forEach(c -> {
            c.setExpiryDate(new Date(System.currentTimeMillis() - 1000));
            codeRepo.save(c);
        });
        call(scope, "login", Map.of("login", phone, "password", code)).andExpect(status().isUnauthorized());
    }

    @Test
    void refusesSignInRequests() throws Exception {
        String scope = scope(true), phone = register(scope, phone());
        // A scope without phone operations refuses the request with 401 even for a registered
        // number, and a blocked user is refused with 403.
        call(scope(false), "request_login/" + phone, Map.of()).andExpect(status().isUnauthorized());
        var user = userDataRepository.findByLogin(phone).orElseThrow();
        user.setBlocked(true);
        userDataRepository.save(user);
        call(scope, "request_login/" + phone, Map.of()).andExpect(status().isForbidden());
    }

    @Test
    void resendsCodeAfterDelay() throws Exception {
        String scope = scope(true), phone = phone();
        call(scope, "request_registration/" + phone, Map.of()).andExpect(status().isOk());
        // Resending right away is 400; moving updated four minutes into the past lets the next
        // resend through.
        call(scope, "code/resend/" + phone + "?type=request_registration", Map.of()).andExpect(status().isBadRequest());
        codeRepo.findAll().stream().filter(c -> phone.equals(c.getLogin())).forEach(c -> {
            c.setUpdated(new Date(System.currentTimeMillis() - 4 * 60_000));
            codeRepo.save(c);
        });
        // The message count is taken first, so only messages sent by the resend are searched.
        int sent = sms.getMessages().size();
        call(scope, "code/resend/" + phone + "?type=request_registration", Map.of()).andExpect(status().isOk());
        assertThat(sms.getMessages().subList(sent, sms.getMessages().size())).anyMatch(m -> phone.equals(m.get("to")));
        // An unknown type is 400, and a number with no stored code is 404.
        call(scope, "code/resend/" + phone() + "?type=other", Map.of()).andExpect(status().isBadRequest());
        call(scope, "code/resend/" + phone() + "?type=request_registration", Map.of()).andExpect(status().isNotFound());
    }

    @Test
    void answersCodeOnlyWhileSmsIsOff() throws Exception {
        String scope = scope(true), phone = phone();
        call(scope, "request_registration/" + phone, Map.of()).andExpect(status().isOk());
        // While SMS sending is on, the code endpoint refuses with 403.
        mvc.perform(get("/api/v2/auth/phone_code/get/" + phone)).andExpect(status().isForbidden());
        String other = phone();
        // With SMS off and a resend delay of 0, the request and an immediate resend both succeed.
        // The code read from the GET endpoint then registers the number, and no message is sent to
        // it.
        withSettings(Map.of("global.app.send.auth.sms", false, "global.app.phone.code.resend.delay.minutes", 0), () -> {
            call(scope, "request_registration/" + other, Map.of()).andExpect(status().isOk());
            call(scope, "code/resend/" + other + "?type=request_registration", Map.of()).andExpect(status().isOk());
            String code = mvc.perform(get("/api/v2/auth/phone_code/get/" + other)).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsString();
            assertThat(code).matches("\\d{6}");
            return call(scope, "register", Map.of("email", other, "password", code, "name", "P")).andExpect(status().isOk());
        });
        assertThat(sms.getMessages()).noneMatch(m -> other.equals(m.get("to")));
    }
}
