/*
 * Provides the default login-and-password flavor of the authorization delegator: login, refresh,
 * logout, blocking, registration, password change and restore. authorize looks up the user,
 * resolves the scope from the request and checks verification. It then hands the credential check
 * and token creation to SimpleTokenAuthorization. refreshToken and changePassword both loop back
 * into authorize. Collaborators are fetched from the per-request context rather than held as
 * fields, so each method needs a context able to supply those beans.
 */
package net.zalvirix.auth.delegations.simple;

import jakarta.servlet.http.HttpServletRequest;

import java.rmi.AccessException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.client.utils.AuthenticationService;
import net.zalvirix.auth.config.AuthorizationDelegator;
import net.zalvirix.auth.config.AuthorizeResponse;
import net.zalvirix.auth.entity.ActiveToken;
import net.zalvirix.auth.entity.RefreshToken;
import net.zalvirix.auth.exception.UserIsBlockedException;
import net.zalvirix.auth.form.ChangePasswordForm;
import net.zalvirix.auth.form.RegistrationForm;
import net.zalvirix.auth.model.InvitationModel;
import net.zalvirix.auth.repository.ActiveTokensRepo;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.role_validator.TokenProvider;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.auth.service.ChangePasswordServiceImpl;
import net.zalvirix.auth.service.InvitationService;
import net.zalvirix.auth.service.LoginPasswordService;
import net.zalvirix.auth.service.ProfilePageService;
import net.zalvirix.auth.service.RefreshTokenService;
import net.zalvirix.auth.service.UserInScopeService;
import net.zalvirix.shared.auth_client.SecurityUtils;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.controller.forms.ValidateForm;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.exceptions.StandardException;
import net.zalvirix.shared.exceptions.ValidationFailedException;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.servers.providers.ServerTypeProvider;
import net.zalvirix.shared.servers.repository.ServerConfigRepo;

/**
 * The default realization for authorization delegator
 */
@Slf4j
public class DefaultAuthorizationDelegator implements AuthorizationDelegator {
    /**
     * Matched against the AUTH_TYPE request header in shouldAuthorize, and passed as the token
     * type when tokens are removed on logout.
     */
    public static final String AUTH_TYPE_DEFAULT = "DEFAULT";

    /**
     * An unknown login fails with ItemNotFoundException before any password check, and
     * verification is checked against the request's scope before credentials. A null result from
     * the processor is turned into AuthorizationFailedException, so the response built at the end
     * always holds a token.
     */
    @Override
    public AuthorizeResponse authorize(HttpServletRequest request, LoginPassword password, WebContext.LocalWebContext context, boolean isRefreshAuth) {
        UserData user = context.getBean(ProfilePageService.class)
                .findByLogin(password.getLogin())
                .orElseThrow(() -> ItemNotFoundException.fromId(password.getLogin()));
        ScopeModel scope = context.getBean(AuthScopeService.class).getScopeFromRequest(request, user.getId(), false);
        context.getBean(ProfilePageService.class).checkVerifiedUser(user, scope);

        // A new processor is made for each call; isRefreshAuth is passed on to its password
        // conversion.
        UserTokenDTO res = new SimpleTokenAuthorization().authorize(password, context, scope, isRefreshAuth);
        if (res == null) {
            log.debug("Authorization failed. We throw authorization exception");
            invokeAuthError(password);
        }
        return AuthorizeResponse.of(res, false);
    }

    /**
     * Exchanges a refresh token for a fresh login. It finds the token, loads its user only if that
     * user is not deleted, and validates the token against the request's scope. It then loads the
     * stored login-password entry and reruns authorize with isRefreshAuth true. That sends the
     * entry through the full login path, including the verification and scope membership checks.
     */
    @Override
    public AuthorizeResponse refreshToken(HttpServletRequest request, String refreshToken, WebContext.LocalWebContext context) {
        RefreshToken token = context.getBean(RefreshTokenService.class).findByToken(refreshToken);

        ProfilePageService profilePageService = context.getBean(ProfilePageService.class);
        UserData user = profilePageService
                .filteredFirst(
                        profilePageService
                                .getFilterImpl()
                                .eq("id", token.getUserDataId())
                                .and(
                                        profilePageService
                                                .getNotDeletedQuery()
                                )
                )
                .orElseThrow(() -> ItemNotFoundException.fromId(token.getUserDataId()));
        ScopeModel scope = context.getBean(AuthScopeService.class).getScopeFromRequest(request, user.getId(), false);
        context.getBean(RefreshTokenService.class).validateRefreshToken(token, scope);

        // The message string is used as the id, so the not-found error carries the login text.
        LoginPassword password = context.getBean(LoginPasswordService.class).findUserByLogin(user.getLogin())
                .orElseThrow(() -> ItemNotFoundException.fromId("Login Password not found: " + user.getLogin()));
        return authorize(request, password, context, true);
    }

    /**
     * Always throws, so the failing branch in authorize ends in an exception whose message is the
     * login.
     */
    private void invokeAuthError(LoginPassword password) {
        throw new AuthorizationFailedException(password.getLogin());
    }

    /**
     * A missing AUTH_TYPE header counts as DEFAULT. Passing the header check is not enough: if any
     * active LDAP server config exists, the method throws AuthorizationFailedException instead of
     * returning false, so default login stops outright while LDAP is on.
     */
    @Override
    public boolean shouldAuthorize(HttpServletRequest request, WebContext.LocalWebContext context) {
        if (request.getHeader("AUTH_TYPE") != null && !AUTH_TYPE_DEFAULT.equals(request.getHeader("AUTH_TYPE"))) {
            log.debug("Header AUTH-TYPE declares not to use DefaultAuthorizationDelegator");
            return false;
        }
        log.debug("Header AUTH-TYPE declares to use DefaultAuthorizationDelegator");

        ServerConfigRepo repo = context.getBean(ServerConfigRepo.class);
        var ldapOpt = repo
                .filteredFirst(
                        context
                                .getDataFilterProvider()
                                .eq("active", true)
                                .and(
                                        context
                                                .getDataFilterProvider()
                                                .eq("type", ServerTypeProvider.LDAP)
                                )
                );
        var ldap = ldapOpt.orElse(null);
        if (ldap != null) {
            throw new AuthorizationFailedException("LDAP CONFIG is active. Default authorization is not possible");
        }

        return true;
    }

    /**
     * An unknown id throws ItemNotFoundException before anything changes. Otherwise it sets and
     * saves the blocked flag, then logs out each active token whose due date is still in the
     * future, each in its own scope. Unblocking takes the same path, so it also ends the user's
     * live sessions.
     */
    @Override
    public boolean blockUser(boolean block, Long userDataId, WebContext.LocalWebContext context) {
        UserDataRepository service = context.getBean(UserDataRepository.class);
        UserData item = service.findById(userDataId)
                .orElseThrow(() -> ItemNotFoundException.fromId(userDataId));
        item.setBlocked(block);
        service.save(item);

        List<ActiveToken> activeTokens = context.getBean(ActiveTokensRepo.class)
                .findByUserDataIdAndActiveIsTrueAndDueGreaterThan(userDataId, new Date());
        for (ActiveToken token : activeTokens) {
            logout(token.getToken(), context, token.getScope());
        }

        return true;
    }

    /**
     * Returns true whenever removeAuthToken returns without throwing.
     */
    @Override
    public boolean logout(String token, WebContext.LocalWebContext context, ScopeModel scope) {
        context.getBean(TokenProvider.class)
                .removeAuthToken(token, AUTH_TYPE_DEFAULT, scope);
        return true;
    }

    /**
     * Validates the form and consumes an optional invitation, then reuses or creates the
     * login-password entry and the user, both matched by email. With an invitation, the user is
     * added to the invitation's scope. Without one, the user is tied to the given scope and given
     * roles there. Validation and StandardException errors pass through unchanged. Anything else
     * is logged and wrapped in a checked AccessException, which SneakyThrows lets escape without a
     * throws clause.
     */
    @Override
    @SneakyThrows
    public boolean register(RegistrationForm form, WebContext.LocalWebContext context, ScopeModel scope, Long invitationId) {
        try {
            this.validateForm(form, context, scope, invitationId);

            InvitationModel invitationModel = null;
            // An id of zero or below counts as no invitation. The invitation is accepted before
            // any account is created.
            if (invitationId != null && invitationId > 0) {
                invitationModel = context.getBean(InvitationService.class).findByIdOrThrow(invitationId);
                context.getBean(InvitationService.class).accept(invitationModel);
            }

            LoginPasswordService service = context.getBean(LoginPasswordService.class);
            // Both lookups key on the email. An email that gets past validation but already exists
            // reuses the stored entry and user, and the form's password is then not applied.
            LoginPassword newLoginPassword = getOrSavePassword(form, context);
            UserData userData = getOrSaveUser(form, context);
            if (Objects.nonNull(invitationModel)) {
                context.getBean(InvitationService.class).addUserToScope(invitationModel);
            } else {
                context.getBean(UserInScopeService.class).generateAndSave(userData, scope);
                service.saveUserRoles(newLoginPassword, scope);
            }
            return true;
        } catch (ValidationFailedException | StandardException ve) {
            throw ve;
        } catch (Exception x) {
            log.error("error on save user data " + form.getEmail(), x);
            throw new AccessException("Cannot register", x);
        }
    }

    /**
     * Overridable hook. The default builds a ValidateForm from a lambda that supplies only the
     * context, then validates the form with it.
     */
    protected void validateForm(RegistrationForm form, WebContext.LocalWebContext context, ScopeModel scope, Long invitationId) {
        ValidateForm validator = () -> context;
        validator.validate(form, false, LoginPasswordService.class);
    }

    /**
     * Same validation as validateForm, applied to the password change form.
     */
    protected void validateChangePasswordForm(ChangePasswordForm form, WebContext.LocalWebContext context) {
        ValidateForm validator = () -> context;
        validator.validate(form, false, LoginPasswordService.class);
    }

    /**
     * Runs the DTO's own validation first, then rejects a blocked user; a null or false flag
     * passes.
     */
    @Override
    @SneakyThrows
    public void validate(UserTokenDTO dto, WebContext.LocalWebContext context) {
        dto.validate(context);

        if (dto.getUserData().getBlocked() == Boolean.TRUE) {
            throw new UserIsBlockedException("User is blocked");
        }
    }

    /**
     * Requires the new password twice and validates the form. It then proves the current password
     * by running a full authorize for the logged-in user's login, with the current password and
     * two-factor code. Any failure there, whatever its type, becomes AuthorizationFailedException
     * carrying the login. That check runs the whole login path, so it also creates and stores a
     * token and a login history entry.
     */
    @Override
    public boolean changePassword(HttpServletRequest req, WebContext.LocalWebContext context, ChangePasswordForm loginPassword, ScopeModel scope) {
        // A mismatch is reported with a message key rather than the login.
        if (!Objects.equals(loginPassword.getPassword(), loginPassword.getRepeatPassword())) {
            throw new AuthorizationFailedException("global.exceptions.incorrect_password");
        }

        validateChangePasswordForm(loginPassword, context);

        LoginPassword lp = new LoginPassword();
        lp.setPassword(loginPassword.getCurrentPassword());
        lp.setLogin(
                context.getBean(SecurityUtils.class).get().getUserData().getLogin()
        );
        lp.setTwoFactorCode(loginPassword.getTwoFactorCode());
        try {
            authorize(req, lp, context, false);
        } catch (Exception e) {
            throw new AuthorizationFailedException(lp.getLogin());
        }

        // Required reset: authorize has already replaced this object's password with its converted
        // form through setPassword.
        lp.setPassword(loginPassword.getPassword());
        context.getBean(ChangePasswordServiceImpl.class)
                .changePassword(lp);
        return true;
    }

    @Override
    public String forgetPassword(HttpServletRequest req, WebContext.LocalWebContext context, String login) {
        // The returned string is whatever restore produces for the login.
        return context.getBean(AuthenticationService.class).restore(
                login,
                context
        );
    }

    /**
     * The email serves as the login. An existing entry is returned unchanged; otherwise a new one
     * is saved with the password as the form gives it.
     */
    private LoginPassword getOrSavePassword(RegistrationForm form, WebContext.LocalWebContext context) {
        LoginPasswordService service = context.getBean(LoginPasswordService.class);
        Optional<LoginPassword> loginPassword = service.findUserByLogin(form.getEmail());
        if (loginPassword.isPresent()) {
            return loginPassword.get();
        }

        LoginPassword newLoginPassword = new LoginPassword();
        newLoginPassword.setLogin(form.getEmail());
        newLoginPassword.setPassword(form.getPassword());
        return service.save(newLoginPassword);
    }

    /**
     * Only a newly created user gets a personal scope generated. An existing user with the same
     * email is returned with no scope changes.
     */
    private UserData getOrSaveUser(RegistrationForm form, WebContext.LocalWebContext context) {
        Optional<UserData> user = context.getBean(ProfilePageService.class).findByEmail(form.getEmail());
        if (user.isPresent()) {
            return user.get();
        }

        UserData userData = context.getBean(LoginPasswordService.class).saveUserData(form);
        context.getBean(AuthScopeService.class).generateAndSaveUserScope(userData);
        return userData;
    }
}
