/*
 * Tests sign-in through an LDAP directory. An in-memory UnboundID server started by
 * DirectoryStandIn holds a service account and one user. Before each test an active LDAP
 * ServerConfig pointing at that server is saved. Requests carrying AUTH_TYPE LDAP take the
 * directory path; a success copies directory attributes into the local user, issues a token typed
 * LDAP and writes login history. Further tests check that no directory connection stays open, that
 * the active config blocks the default and phone logins, that logout works, and that a test
 * endpoint prints the attributes.
 */
package net.zalvirix.auth.delegations.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.zalvirix.auth.AuthTestSupport;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.entity.UserInScopeModel;
import net.zalvirix.auth.repository.ActiveTokensRepo;
import net.zalvirix.auth.repository.LoginHistoryRepository;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.repository.UserInScopeRepo;
import net.zalvirix.shared.scopes.repository.ScopeRepo;
import net.zalvirix.shared.servers.model.ServerConfig;
import net.zalvirix.shared.servers.repository.ServerConfigRepo;
import net.zalvirix.stubs.ldap.DirectoryStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Runs against the directory stand-in on a free port. The active LDAP config makes the default
 * login refuse, so it is removed after each test: other test classes share the database.
 */
@ExtendWith(OutputCaptureExtension.class)
class LdapLoginTest extends AuthTestSupport {
    /**
     * The login is random, so it does not clash with logins other tests save in the shared
     * database.
     */
    static final String LOGIN = "ldap-" + UUID.randomUUID();
    static InMemoryDirectoryServer directory;

    @Autowired
    ServerConfigRepo configs;
    @Autowired
    UserDataRepository users;
    @Autowired
    UserInScopeRepo memberships;
    @Autowired
    ScopeRepo scopes;
    @Autowired
    ActiveTokensRepo tokens;
    @Autowired
    LoginHistoryRepository history;
    ServerConfig config;

    @BeforeAll
    static void startDirectory() throws Exception {
        // Port 0 lets the server pick a free port, which is read back later with getListenPort.
        // The second entry's password, ad-pass, and its attributes are what the tests later expect
        // on the local user.
        directory = DirectoryStandIn.start(0, "svc:svc-pass::::", LOGIN + ":ad-pass:Carol:Smith:carol@example.com:+15550123");
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    /** The directory user is a member of Default; the LDAP config points at the stand-in. */
    @BeforeEach
    void activateLdap() {
        // The local user and its Default membership are created once and kept; only the config is
        // added and removed for each test.
        if (users.findByLogin(LOGIN).isEmpty()) {
            var user = new UserData();
            user.setLogin(LOGIN);
            users.save(user);
            var membership = new UserInScopeModel();
            membership.setUser(user);
            membership.setScope(scopes.findAll().stream().filter(s -> s.getName().equals("Default")).findFirst().orElseThrow());
            memberships.save(membership);
        }
        // Each test gets a fresh active config. The user name is the service account in DOMAIN\svc
        // form, and serverParam carries the directory base.
        config = new ServerConfig();
        config.setType("LDAP");
        config.setActive(true);
        config.setHost("127.0.0.1");
        config.setPort(directory.getListenPort());
        config.setUserName(DirectoryStandIn.DOMAIN + "\\svc");
        config.setPassword("svc-pass");
        config.setServerParam(DirectoryStandIn.BASE);
        configs.save(config);
    }

    @AfterEach
    void removeLdap() {
        configs.delete(config);
    }

    /** Connections the directory has accepted and not yet closed, from the kernel's tables (Linux). */
    private static long openDirectoryConnections() throws IOException {
        // Linux lists ports in /proc/net/tcp as four uppercase hex digits after a colon; for
        // example, port 389 becomes :0185.
        String port = String.format(":%04X", directory.getListenPort());
        long open = 0;
        for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6"))
            for (String line : Files.exists(Path.of(table)) ? Files.readAllLines(Path.of(table)) : List.<String>of()) {
                String[] fields = line.trim().split("\\s+");
                // Field 1 is the local address and field 3 the state, where 01 means ESTABLISHED.
                // So this counts the server side of accepted connections. The header line never
                // matches.
                if (fields[1].endsWith(port) && fields[3].equals("01"))
                    open++;
            }
        return open;
    }

    private ResultActions ldap(String password, String domain) throws Exception {
        // The map is copied into a HashMap because Map.of is immutable and cannot take the
        // optional fields. A null argument leaves its key out of the body.
        Map<String, String> body = new HashMap<>(Map.of("login", LOGIN));
        if (password != null)
            body.put("password", password);
        if (domain != null)
            body.put("domain", domain);
        return mvc.perform(post("/api/v3/auth/login").header("AUTH_SCOPE", "Default").header("AUTH_TYPE", "LDAP")
                .contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(body)));
    }

    @Test
    void ldapLoginStoresDirectoryDataAndIssuesAnLdapTokenAndRefusesBadCredentials() throws Exception {
        // The domain is sent in lower case here and in upper case in later calls, and both
        // succeed.
        String token = json(ldap("ad-pass", "example").andExpect(status().isOk())).get("token").asText();
        var user = users.findByLogin(LOGIN).orElseThrow();
        assertEquals("Carol Smith", user.getName());
        assertEquals("carol@example.com", user.getEmail());
        assertEquals("+15550123", user.getPhone());
        // A login-password row must also exist for the LDAP login; only its presence is checked.
        assertTrue(loginPasswordRepo.findByLogin(LOGIN).isPresent());
        assertTrue(tokens.findAll().stream().anyMatch(t -> token.equals(t.getToken()) && "LDAP".equals(t.getType())));
        assertTrue(history.findAll().stream().anyMatch(h -> token.equals(h.getToken())
                && "LDAP".equals(h.getAuthorizationType()) && user.getId().equals(h.getUserDataId())));

        // Waits up to 50 × 20 ms, one second in all, for directory connections to close before
        // asserting that none remain.
        for (int wait = 0; wait < 50 && openDirectoryConnections() > 0; wait++)
            Thread.sleep(20);
        assertEquals(0, openDirectoryConnections());

        // A missing domain, a missing password, a wrong password and a different domain each give
        // 401.
        ldap("ad-pass", null).andExpect(status().isUnauthorized());
        ldap(null, "EXAMPLE").andExpect(status().isUnauthorized());
        ldap("wrong", "EXAMPLE").andExpect(status().isUnauthorized());
        ldap("ad-pass", "OTHER").andExpect(status().isUnauthorized());
    }

    @Test
    void defaultAndPhoneLoginAreRefusedWhileAnLdapConfigIsActive() throws Exception {
        // With the config active, even the admin's correct password gets 401, and so does a phone
        // login request.
        login("Default", "admin", ADMIN_PASSWORD).andExpect(status().isUnauthorized());
        mvc.perform(post("/api/v3/auth/login").header("AUTH_SCOPE", "Default").header("AUTH_TYPE", "phone")
                .contentType(MediaType.APPLICATION_JSON).content("{\"login\":\"+15550123\"}"))
                .andExpect(status().isUnauthorized());
        // Deactivating the same row, without deleting it, is enough to bring the default login
        // back.
        config.setActive(false);
        configs.save(config);
        login("Default", "admin", ADMIN_PASSWORD).andExpect(status().isOk());
    }

    @Test
    void logoutClosesTheLdapToken() throws Exception {
        String token = json(ldap("ad-pass", "EXAMPLE")).get("token").asText();
        // Logout also needs the AUTH_TYPE LDAP header, and afterwards the stored token stays in
        // the table with active set to false.
        mvc.perform(signed(post("/api/v3/auth/logout"), "Default", token).header("AUTH_TYPE", "LDAP"))
                .andExpect(status().isOk()).andExpect(content().string("true"));
        assertFalse(tokens.findAll().stream().filter(t -> token.equals(t.getToken())).findFirst().orElseThrow().getActive());
    }

    @Test
    void testEndpointPrintsTheDirectoryAttributesAndAnswersEmptyWithoutConfig(CapturedOutput output) throws Exception {
        // A GET carrying a JSON body. The endpoint answers with an empty body and prints the
        // directory attributes, which CapturedOutput catches.
        var test = get("/api/v2/auth/test").contentType(MediaType.APPLICATION_JSON).content("{\"login\":\"" + LOGIN + "\"}");
        mvc.perform(test).andExpect(status().isOk()).andExpect(content().string(""));
        assertTrue(output.getOut().contains("givenname: Carol") && output.getOut().contains("telephonenumber: +15550123"));
        // Once the config is deleted, the response is still empty, and only the printed message
        // changes.
        configs.delete(config);
        mvc.perform(test).andExpect(status().isOk()).andExpect(content().string(""));
        assertTrue(output.getOut().contains("NO LDAP CONFIG FOUND"));
    }
}
