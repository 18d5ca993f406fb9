package net.zalvirix.auth.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Date;
import java.util.Map;

import net.zalvirix.auth.repository.LoginHistoryRepository;
import net.zalvirix.auth.repository.RefreshTokenRepository;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.model.ScopeRuleModel;
import net.zalvirix.shared.scopes.repository.ScopeRepo;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

class SignInTest extends UserTestSupport {
    @Autowired
    UserDataRepository userDataRepository;
    @Autowired
    ScopeRepo scopeRepo;
    @Autowired
    LoginHistoryRepository historyRepository;
    @Autowired
    RefreshTokenRepository refreshTokenRepository;

    @Test
    void v3SignInAnswersTokensAndSavesHistory() throws Exception {
        String user = newUser("sign");
        var answer = json(login("Default", user, PASSWORD).andExpect(status().isOk()));
        assertEquals("Default", answer.get("scope").asText());
        assertEquals(user, answer.get("userData").get("login").asText());
        assertTrue(answer.get("success").asBoolean() && answer.get("due").isTextual() && answer.get("roles").isArray());
        String token = answer.get("token").asText();
        assertTrue(historyRepository.findAll().stream().anyMatch(h -> token.equals(h.getToken())
                && answer.get("refreshToken").asText().equals(h.getRefreshToken()) && user.equals(h.getLogin())));

        login("Default", user, "Wrong-pass-123").andExpect(status().isUnauthorized());
        login("Default", "nobody" + user, PASSWORD).andExpect(status().isNotFound());
        login(ownScope(user).getName(), "admin", ADMIN_PASSWORD).andExpect(status().isUnauthorized());
    }

    @Test
    void v3SignInRefusesBlockedAndUnverifiedUsers() throws Exception {
        String user = newUser("check");
        ScopeModel own = ownScope(user);
        login(own.getName(), user, PASSWORD).andExpect(status().isOk());
        own.setScopeRule(new ScopeRuleModel());
        own.getScopeRule().setVerificationRequired(true);
        scopeRepo.save(own);
        login(own.getName(), user, PASSWORD).andExpect(jsonPath("$.type").value("VerificationException"));

        var data = userDataRepository.findByLogin(user).orElseThrow();
        data.setBlocked(true);
        userDataRepository.save(data);
        login("Default", user, PASSWORD).andExpect(status().isForbidden());
    }

    @Test
    void v2SignIn() throws Exception {
        String user = newUser("direct");
        var answer = json(v2login(user, PASSWORD).andExpect(status().isOk()));
        assertEquals(user, answer.get("userData").get("login").asText());
        assertTrue(answer.get("token").isTextual() && answer.get("refreshToken").isTextual());
        v2login(user, "Wrong-pass-123").andExpect(status().isUnauthorized());
        v2login("nobody" + user, PASSWORD).andExpect(status().isNotFound());
    }

    @Test
    void refreshGivesNewPairAndRefusesUsedUnknownForeignAndExpiredTokens() throws Exception {
        String user = newUser("refresh");
        String first = json(login("Default", user, PASSWORD)).get("refreshToken").asText();
        var renewed = json(refresh("Default", first).andExpect(status().isOk()));
        String second = renewed.get("refreshToken").asText();
        assertNotEquals(first, second);
        assertTrue(renewed.get("token").isTextual());

        refresh("Default", first).andExpect(status().isUnauthorized());
        refresh("Default", "unknown").andExpect(status().isNotFound());
        refresh(ownScope(user).getName(), second).andExpect(status().isUnauthorized());
        var stored = refreshTokenRepository.findAll().stream().filter(t -> second.equals(t.getRefreshToken())).findFirst().orElseThrow();
        stored.setDue(new Date(System.currentTimeMillis() - 1000));
        refreshTokenRepository.save(stored);
        refresh("Default", second).andExpect(status().isUnauthorized());
    }

    @Test
    void logoutClosesTokenAndItsRefreshToken() throws Exception {
        String user = newUser("logout");
        var answer = json(login("Default", user, PASSWORD));
        mvc.perform(signed(post("/api/v3/auth/logout"), "Default", answer.get("token").asText()))
                .andExpect(status().isOk());
        refresh("Default", answer.get("refreshToken").asText()).andExpect(status().isUnauthorized());
        mvc.perform(post("/api/v3/auth/logout").header("AUTH_SCOPE", "Default")).andExpect(status().isUnauthorized());
    }

    @Test
    void roleGuardsNeedTokenAndRole() throws Exception {
        String user = token("Default", newUser("guard"), PASSWORD);
        String admin = token("Default", "admin", ADMIN_PASSWORD);

        mvc.perform(post("/api/v3/auth/block/0").header("AUTH_SCOPE", "Default")).andExpect(status().isUnauthorized());
        mvc.perform(signed(post("/api/v3/auth/block/0"), "Default", user)).andExpect(status().isForbidden());
        // the handler runs for the admin and finds no user 0
        mvc.perform(signed(post("/api/v3/auth/block/0"), "Default", admin)).andExpect(status().isNotFound());

        mvc.perform(get("/api/v2/auth/r2u/list").header("AUTH_SCOPE", "Default")).andExpect(status().isUnauthorized());
        mvc.perform(signed(get("/api/v2/auth/r2u/list"), "Default", user)).andExpect(status().isForbidden());
        mvc.perform(signed(get("/api/v2/auth/r2u/list"), "Default", admin)).andExpect(status().isOk());
        mvc.perform(signed(get("/api/v2/auth/r2u/list"), "Default", "not.a.token")).andExpect(status().isUnauthorized());

        // AllowAllCondition lets an anonymous caller reach the handler, which refuses while SMS sending is on
        mvc.perform(get("/api/v2/auth/phone_code/get/+15550001111")).andExpect(jsonPath("$.message").value("not.enabled"));
    }

    private ScopeModel ownScope(String user) {
        Long id = userDataRepository.findByLogin(user).orElseThrow().getId();
        return scopeRepo.findAll().stream().filter(s -> id.equals(s.getUserDataId())).findFirst().orElseThrow();
    }

    private ResultActions v2login(String login, String password) throws Exception {
        return mvc.perform(post("/api/v2/auth/login").header("AUTH_SCOPE", "Default").contentType(MediaType.APPLICATION_JSON)
                .content(mapper.writeValueAsString(Map.of("login", login, "password", password))));
    }

    private ResultActions refresh(String scope, String refreshToken) throws Exception {
        return mvc.perform(post("/api/v3/auth/refresh").header("AUTH_SCOPE", scope).contentType(MediaType.APPLICATION_JSON)
                .content(mapper.writeValueAsString(Map.of("refreshToken", refreshToken))));
    }
}
