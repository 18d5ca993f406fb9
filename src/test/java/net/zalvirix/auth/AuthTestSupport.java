/*
 * Base class for integration tests. It starts a GreenMail SMTP server and an SMS gateway object
 * before the Spring context, points the mail port and the SMS base URL at them, and resets the
 * seeded admin's password before each test. Subclasses drive the API through MockMvc: login posts
 * credentials for a scope, token extracts the token from that response, signed adds scope and
 * bearer headers to a later request, and json parses a response body.
 */
package net.zalvirix.auth;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import net.zalvirix.auth.repository.LoginPasswordRepo;
import net.zalvirix.auth.util.PasswordService;
import net.zalvirix.stubs.sms.SmsGatewayStandIn;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Runs the whole application on H2 with a GreenMail SMTP server on a free port; the seeded admin
 * gets a known password before each test. Every test class shares this one application context.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class AuthTestSupport {
    /**
     * Plain password given to the admin before every test; tests log in with it.
     */
    public static final String ADMIN_PASSWORD = "Admin-pass-1";

    /**
     * Static, so one server with a free port serves all subclasses for the whole run.
     */
    protected static final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    protected static final SmsGatewayStandIn sms = new SmsGatewayStandIn(0);

    static {
        // Creates the SMTP account auth@localhost with password auth.
        greenMail.setUser("auth@localhost", "auth");
        // Started in the static initializer, so the port exists before the property source below
        // is read.
        greenMail.start();
    }

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) {
        // The suppliers are resolved when Spring builds the context, after both servers are up.
        registry.add("app.auth.mail.port", () -> greenMail.getSmtp().getPort());
        // Replaces the local default that TwillioClient falls back to, so sent texts reach this
        // test gateway.
        registry.add("app.sms.base-url", () -> "http://localhost:" + sms.getPort());
    }

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected ObjectMapper mapper;
    @Autowired
    protected LoginPasswordRepo loginPasswordRepo;
    @Autowired
    protected PasswordService passwordService;

    @BeforeEach
    void setAdminPassword() {
        // Fails the test at once if the seeded admin row is absent.
        var admin = loginPasswordRepo.findByLogin("admin").orElseThrow();
        // Hashed with the same toPassword call the login query expects; resetting it undoes
        // password changes made by earlier tests.
        admin.setPassword(passwordService.toPassword(ADMIN_PASSWORD, false));
        loginPasswordRepo.save(admin);
    }

    protected ResultActions login(String scope, String login, String password) throws Exception {
        // Map.of rejects null values, so login and password must both be non-null.
        return mvc.perform(post("/api/v3/auth/login").header("AUTH_SCOPE", scope)
                .contentType(MediaType.APPLICATION_JSON)
                .content(mapper.writeValueAsString(java.util.Map.of("login", login, "password", password))));
    }

    protected String token(String scope, String login, String password) throws Exception {
        // If the body has no token field, get returns null and asText throws; for example, a
        // two-factor step without a token ends the test there.
        return json(login(scope, login, password)).get("token").asText();
    }

    protected MockHttpServletRequestBuilder signed(MockHttpServletRequestBuilder request, String scope, String token) {
        // Works on any request builder, e.g. a get or post created in a subclass.
        return request.header("AUTH_SCOPE", scope).header("Authorization", "Bearer " + token);
    }

    protected JsonNode json(ResultActions result) throws Exception {
        // Reads the raw body of any result, including error responses, as a JSON tree.
        return mapper.readTree(result.andReturn().getResponse().getContentAsString());
    }
}
