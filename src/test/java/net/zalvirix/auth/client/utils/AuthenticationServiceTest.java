package net.zalvirix.auth.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.zalvirix.auth.AuthTestSupport;
import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.exceptions.AuthorizationNotFoundException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

class AuthenticationServiceTest extends AuthTestSupport {
    @Autowired
    AuthenticationService service;
    @Autowired
    AuthScopeService scopeService;

    @Test
    void authorizesLogsOutAndReadsTheRequestToken() {
        var scope = scopeService.findByName("Default", null, true);
        var dto = service.authorize(credentials(ADMIN_PASSWORD), scope);
        assertEquals("admin", dto.getUserData().getLogin());
        assertTrue(dto.getRoleList().contains("ROLE_ADMIN") && dto.getToken() != null && dto.getRefreshToken() != null);
        assertTrue(service.logout());
        assertFalse(service.logout());
        assertThrows(AuthorizationFailedException.class, () -> service.authorize(credentials("wrong"), scope));

        var request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Bearer abc ");
        request.addHeader("AUTH_SCOPE", "Default");
        var data = service.getToken(request);
        assertEquals("abc", data.getToken());
        assertEquals("Default", data.getScope());
        assertThrows(AuthorizationNotFoundException.class, () -> service.getToken(new MockHttpServletRequest()));
    }

    private static LoginPassword credentials(String password) {
        var lp = new LoginPassword();
        lp.setLogin("admin");
        lp.setPassword(password);
        return lp;
    }
}
