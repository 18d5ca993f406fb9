/*
 * Exercises the client-side token checks and the authentication service against a seeded admin
 * account. The token validator is tested with a bearer token from a real login and must accept or
 * reject role lists under the ALL and ONE modes. It must also refuse a malformed token and a
 * request with no Authorization header. The service is tested on login, logout, a wrong password,
 * and reading the bearer token and scope from a request. Each request built here is also bound to
 * the thread's request context, and the @AfterEach method clears that binding between tests.
 */
package net.zalvirix.auth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.zalvirix.auth.client.utils.RoleValidationType.ALL;
import static net.zalvirix.auth.client.utils.RoleValidationType.ONE;

import java.util.List;

import net.zalvirix.auth.AuthTestSupport;
import net.zalvirix.auth.client.required.TokenValidator;
import net.zalvirix.auth.client.utils.AuthenticationService;
import net.zalvirix.auth.role_validator.exception.RolesNotFoundForTokenException;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.shared.entity.TokenData;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.exceptions.AuthorizationNotFoundException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class AuthClientTest extends AuthTestSupport {
    @Autowired
    TokenValidator validator;
    @Autowired
    AuthenticationService service;
    @Autowired
    AuthScopeService scopeService;

    /**
     * Clears the thread's request attributes so a request bound by the request helper in one test
     * cannot leak into the next.
     */
    @AfterEach
    void clearRequest() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void tokenValidator() throws Exception {
        // The token comes from a real login of the seeded admin in the Default scope, so it
        // carries whatever roles that account holds there.
        var request = request(token("Default", "admin", ADMIN_PASSWORD));
        validator.validate(request, List.of("ROLE_ADMIN"), ALL);
        // With ONE, a single held role from the list is enough, so the unknown ROLE_SYNC does not
        // matter here.
        validator.validate(request, List.of("ROLE_SYNC", "ROLE_ADMIN"), ONE);
        validator.validate(request, List.of("ROLE_ANY"), ONE);
        // With ALL, every listed role must be held. Adding ROLE_SYNC to ROLE_ADMIN makes the check
        // fail with RolesNotFoundForTokenException.
        assertThrows(RolesNotFoundForTokenException.class, () -> validator.validate(request, List.of("ROLE_ADMIN", "ROLE_SYNC"), ALL));
        // getValidGroups takes no request and narrows the given list to the roles of the current
        // token, here keeping only ROLE_ADMIN.
        assertEquals(List.of("ROLE_ADMIN"), validator.getValidGroups(List.of("ROLE_ADMIN", "ROLE_SYNC")));

        var forged = request("not.a.token");
        assertThrows(AuthorizationFailedException.class, () -> validator.validate(forged, List.of("ROLE_ADMIN"), ALL));
        // Clears the forged request still bound to the thread so that the next check sees only a
        // request with no Authorization header.
        RequestContextHolder.resetRequestAttributes();
        assertThrows(AuthorizationNotFoundException.class, () -> validator.validate(new MockHttpServletRequest(), List.of(), ALL));
    }

    @Test
    void authenticationService() {
        // Looks up the Default scope by name; the later arguments are passed as null and true.
        var scope = scopeService.findByName("Default", null, true);
        var lp = new LoginPassword();
        lp.setLogin("admin");
        lp.setPassword(ADMIN_PASSWORD);
        var dto = service.authorize(lp, scope);
        assertTrue(dto.getRoleList().contains("ROLE_ADMIN") && dto.getRefreshToken() != null);
        // Logout is expected to succeed once after authorize, and a second call reports false.
        assertTrue(service.logout());
        assertFalse(service.logout());
        lp.setPassword("wrong");
        assertThrows(AuthorizationFailedException.class, () -> service.authorize(lp, scope));

        // The header becomes "Bearer abc " with a trailing space, and the expected TokenData holds
        // "abc". So getToken strips the prefix and the whitespace and takes the scope from the
        // AUTH_SCOPE header.
        assertEquals(new TokenData("Default", "abc"), service.getToken(request("abc ")));
        assertThrows(AuthorizationNotFoundException.class, () -> service.getToken(new MockHttpServletRequest()));
    }

    /**
     * Builds a request with a Bearer header and the Default AUTH_SCOPE header, and binds it to the
     * thread's request context so code that reads the current request finds it.
     */
    private static MockHttpServletRequest request(String token) {
        var request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Bearer " + token);
        request.addHeader("AUTH_SCOPE", "Default");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return request;
    }
}
