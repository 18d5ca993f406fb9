/*
 * Defines one authorization attempt (checking credentials, resolving the user, recording the
 * attempt) and a shared default that turns a resolved user into a token response.
 * createUserTokenDTO takes every service from the request context and resolves the scope again
 * from the current request. It copies the user into the shared DTO form and creates and stores an
 * access token linked to a new refresh token. It then fills the DTO and finally calls the
 * implementer's saveLoginAttempt, so the history entry sees the final token values.
 */
package net.zalvirix.auth.delegations.simple;

import java.util.List;
import java.util.stream.Collectors;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.entity.ActiveToken;
import net.zalvirix.auth.entity.RefreshToken;
import net.zalvirix.auth.repository.ActiveTokensRepo;
import net.zalvirix.auth.role_validator.RefreshTokenProvider;
import net.zalvirix.auth.role_validator.TokenProvider;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.auth.util.PasswordService;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.utils.bean_copier.BeanCopier;

public interface AuthorizationAttemptProcessor {
    <T extends UserTokenDTO> T authorize(LoginPassword password, WebContext.LocalWebContext context, ScopeModel scope, boolean isRefreshAuth);

    <T extends UserData> T createUser(LoginPassword loginPassword, WebContext.LocalWebContext context);

    void saveLoginAttempt(UserTokenDTO user, WebContext.LocalWebContext context);

    /**
     * The caller picks the return type, but the method always builds a plain UserTokenDTO and
     * casts it. The scope given to authorize does not reach this method; the scope is read again
     * from the request using the user's id.
     */
    default <T extends UserTokenDTO> T createUserTokenDTO(UserTokenCreationParams params) {
        WebContext.LocalWebContext context = params.getContext();
        PasswordService passwordService = context.getBean(PasswordService.class);
        TokenProvider tokenProvider = context.getBean(TokenProvider.class);
        RefreshTokenProvider refreshTokenProvider = context.getBean(RefreshTokenProvider.class);
        ScopeModel scope = context.getBean(AuthScopeService.class).getScopeFromRequest(context.getRequest(), params.getUserData().getId(), false);

        UserTokenDTO dto = new UserTokenDTO();
        dto.setUserData(
                context.getBean(BeanCopier.class)
                        .copy(
                                params.getUserData(),
                                net.zalvirix.shared.auth_client.form.UserData.class
                        )
        );

        // Roles come from the stored login-password entry and the scope. The same list is built
        // into the token and copied to the DTO as role names.
        List<UserRole> roles = passwordService.getRoles(params.getLoginPassword(), scope);
        // The token is created from the DTO, so setUserData above must run first.
        ActiveToken token = tokenProvider.createToken(dto, params.getTokenType(), roles, scope);

        // The refresh token is built from the copied user data and the same token type and scope
        // as the access token.
        RefreshToken refreshToken = refreshTokenProvider.createRefreshToken(dto.getUserData(), params.getTokenType(), scope);
        token.setRefreshToken(refreshToken);

        // The token is saved only after the refresh token is attached, so the stored record
        // carries that link.
        context.getBean(ActiveTokensRepo.class).save(token);
        dto.setToken(token.getToken());
        dto.setRefreshToken(refreshToken.getRefreshToken());
        dto.setDue(token.getDue());
        dto.setScope(scope.getName());
        dto.setRoles(roles.stream().map(UserRole::getRole).collect(Collectors.toList()));

        // Runs last so the history entry can read the token and refresh token already set on the
        // DTO.
        saveLoginAttempt(dto, context);

        return (T) dto;
    }
}
