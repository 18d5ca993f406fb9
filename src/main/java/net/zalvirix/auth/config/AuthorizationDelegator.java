/*
 * Defines the contract an authentication backend implements: password login with a flag for
 * refresh-driven logins, refresh-token exchange, user blocking, logout, registration with an
 * optional invitation id, token validation, and password change or recovery. Each operation takes
 * the per-request LocalWebContext, and the scope-bound ones also take a ScopeModel.
 */
package net.zalvirix.auth.config;

import jakarta.servlet.http.HttpServletRequest;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.form.ChangePasswordForm;
import net.zalvirix.auth.form.RegistrationForm;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext.LocalWebContext;
import net.zalvirix.shared.scopes.model.ScopeModel;

public interface AuthorizationDelegator {
    /**
     * Header-name constants shared with implementations and their callers.
     */
    String AUTH_TYPE_HEADER = "AUTH_TYPE";
    String AUTH_SCOPE_HEADER = "AUTH_SCOPE";
    AuthorizeResponse authorize(
            final HttpServletRequest req,
            final LoginPassword loginPassword,
            final LocalWebContext context,
            final boolean isRefreshAuth);

    AuthorizeResponse refreshToken(final HttpServletRequest req, final String refreshToken, final LocalWebContext context);

    boolean shouldAuthorize(
            final HttpServletRequest req, final LocalWebContext context
    );
    boolean blockUser(boolean block, Long userDataId, LocalWebContext context);
    boolean logout(String token, LocalWebContext context, ScopeModel scope);
    boolean register(
            RegistrationForm registrationForm,
            LocalWebContext context,
            ScopeModel scope, Long invitationId);
    void validate(UserTokenDTO token, LocalWebContext context);
    boolean changePassword(HttpServletRequest req, LocalWebContext context, ChangePasswordForm form, ScopeModel scopeModel);
    String forgetPassword(HttpServletRequest req, LocalWebContext context, String login);

    /**
     * The three default hooks ignore their arguments and return true, so an implementation with no
     * separate request, registration or code-resend step reports success unless it overrides them.
     */
    default boolean requestAuthorization(HttpServletRequest req, LocalWebContext context, String login) {
        return true;
    }

    default boolean requestRegistration(HttpServletRequest req, LocalWebContext context, String login) {
        return true;
    }

    default boolean resendCode(HttpServletRequest req, LocalWebContext context, String login, String type) {
        return true;
    }
}
