package net.zalvirix.auth.client.required;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.zalvirix.auth.AuthTestSupport;
import net.zalvirix.auth.client.utils.RoleValidationType;
import net.zalvirix.auth.role_validator.exception.RolesNotFoundForTokenException;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.exceptions.AuthorizationNotFoundException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class TokenValidatorTest extends AuthTestSupport {
    @Autowired
    TokenValidator validator;

    @AfterEach
    void clearRequest() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void validatesRolesOfTheRequestToken() throws Exception {
        var request = request(token("Default", "admin", ADMIN_PASSWORD));
        validator.validate(request, List.of("ROLE_ADMIN"), RoleValidationType.ALL);
        validator.validate(request, List.of("ROLE_SYNC", "ROLE_ADMIN"), RoleValidationType.ONE);
        assertThrows(RolesNotFoundForTokenException.class,
                () -> validator.validate(request, List.of("ROLE_ADMIN", "ROLE_SYNC"), RoleValidationType.ALL));
        assertEquals(List.of("ROLE_ADMIN"), validator.getValidGroups(List.of("ROLE_ADMIN", "ROLE_SYNC")));

        var forged = request("not.a.token");
        assertThrows(AuthorizationFailedException.class,
                () -> validator.validate(forged, List.of("ROLE_ADMIN"), RoleValidationType.ALL));
        RequestContextHolder.resetRequestAttributes();
        assertThrows(AuthorizationNotFoundException.class,
                () -> validator.validate(new MockHttpServletRequest(), List.of(), RoleValidationType.ALL));
    }

    private static MockHttpServletRequest request(String token) {
        var request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Bearer " + token);
        request.addHeader("AUTH_SCOPE", "Default");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return request;
    }
}
