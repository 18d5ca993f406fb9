/*
 * Checks that a request carries a token and that the token's roles meet a required list, under
 * either ALL or ONE matching, throwing when they do not. The token is read from SecurityUtils and
 * resolved through TokenProviderClient into a UserTokenDTO. getValidGroups uses the same lookup to
 * return which of the given roles the token actually holds.
 */
package net.zalvirix.auth.client.required;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.utils.RoleValidationType;
import net.zalvirix.auth.role_validator.exception.RolesNotFoundForTokenException;
import net.zalvirix.shared.auth_client.SecurityUtils;
import net.zalvirix.shared.auth_client.client.TokenProviderClient;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.exceptions.AuthorizationNotFoundException;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class TokenValidator {
    private final TokenProviderClient tokenProvider;
    private final SecurityUtils utils;

    public TokenValidator(TokenProviderClient tokenProvider, SecurityUtils utils) {
        this.tokenProvider = tokenProvider;
        this.utils = utils;
    }

    public void validate(HttpServletRequest request, List<String> roles, RoleValidationType validationType) throws AuthorizationNotFoundException, RolesNotFoundForTokenException {
        log.info("----- auth client started ------");
        // Fails only when both the Authorization header and the SecurityUtils token are missing;
        // either one is enough to go on.
        if (request.getHeader("Authorization") == null && utils.get() == null)
            throw new AuthorizationNotFoundException("No token, expected to have token");

        // An empty list accepts the request without resolving the token, while a null list still
        // requires a valid token and then passes.
        if (roles != null && roles.isEmpty())
            return;

        var token = utils.get();
        UserTokenDTO dto = tokenProvider.validateToken(token);
        if (dto == null)
            throw new AuthorizationFailedException("Invalid token");

        var buffer = new StringBuilder();
        var foundOne = false;
        if (roles == null)
            return;
        // Example: required [ADMIN, USER], token roles [user]. ADMIN is missing, so the buffer
        // gets its message; USER matches case-insensitively. Under ALL the non-empty buffer
        // throws, but under ONE foundOne is true and the call passes.
        for (String role : roles) {
            boolean foundAll = false;
            // ROLE_ANY is met by any valid token: under ALL it never causes a failure, under ONE it is enough.
            if (role.equalsIgnoreCase("ROLE_ANY")) {
                foundOne = true;
                continue;
            }
            for (String userRole : dto.getRoleList()) {

                if (role.equalsIgnoreCase(userRole)) {
                    if (validationType == RoleValidationType.ONE)
                        foundOne = true;
                    foundAll = true;
                    break;
                }
            }
            // Missing roles are recorded under both types so the exception message lists them.
            if (!foundAll) {
                buffer.append("Role ").append(role).append(" not assigned to user");
            }
        }

        // ALL fails if any role was missing; ONE fails only if no role, and no ROLE_ANY, matched.
        if ((buffer.length() > 0 && validationType == RoleValidationType.ALL) || (!foundOne && validationType == RoleValidationType.ONE))
            throw new RolesNotFoundForTokenException(buffer.toString());
    }

    @SneakyThrows
    public List<String> getValidGroups(List<String> roles) {
        var token = utils.get();
        UserTokenDTO dto = tokenProvider.validateToken(token);
        List<String> validGroups = new ArrayList<>();
        if (dto != null && dto.getRoleList() != null) {
            validGroups = dto.getRoleList();
            if (roles != null) {
                validGroups.retainAll(roles);
            } else
                validGroups.clear();
        }
        // An empty result, including when the token cannot be resolved, logs every requested role
        // as not found.
        if (roles != null && validGroups.size() == 0) {
            var buffer = new StringBuffer();
            roles.forEach(role -> buffer.append("Role ").append(role).append(" not found "));
            log.warn(buffer.toString());
        }
        return validGroups;
    }
}
