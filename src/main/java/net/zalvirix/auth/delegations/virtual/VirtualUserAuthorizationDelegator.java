/*
 * Handles logins that the AUTH_TYPE request header marks as virtual: a virtual credential is
 * matched by login and converted password, its owning user must exist and not be blocked, and the
 * token comes from DirectUserLoginAuthorization with the same credentials. Token refresh loads the
 * stored refresh token and its non-deleted user, validates the token against the request scope,
 * and re-enters authorize with that user's login record. Logout removes the token under the
 * VIRTUAL type, while registration, password change and password reset are always refused with
 * AccessDeniedException.
 */
package net.zalvirix.auth.delegations.virtual;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.config.AuthorizationDelegator;
import net.zalvirix.auth.config.AuthorizeResponse;
import net.zalvirix.auth.entity.RefreshToken;
import net.zalvirix.auth.entity.VirtualLoginPassword;
import net.zalvirix.auth.exception.UserIsBlockedException;
import net.zalvirix.auth.exception.VirtualUserAuthorizationException;
import net.zalvirix.auth.form.ChangePasswordForm;
import net.zalvirix.auth.form.RegistrationForm;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.repository.VirtualLoginPasswordRepo;
import net.zalvirix.auth.role_validator.TokenProvider;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.auth.service.LoginPasswordService;
import net.zalvirix.auth.service.ProfilePageService;
import net.zalvirix.auth.service.RefreshTokenService;
import net.zalvirix.auth.util.PasswordService;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext.LocalWebContext;
import net.zalvirix.shared.exceptions.AccessDeniedException;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.scopes.model.ScopeModel;

@Slf4j
public class VirtualUserAuthorizationDelegator implements AuthorizationDelegator {

  /**
   * Shared tag for this flow: the header value that selects it, the type handed to
   * DirectUserLoginAuthorization, and the type under which logout removes tokens.
   */
  public static final String AUTH_TYPE_VIRTUAL = "VIRTUAL";

  @Override
  public AuthorizeResponse authorize(
      HttpServletRequest request,
      LoginPassword password,
      LocalWebContext context,
      boolean isRefreshAuth) {
    var scope = context.getBean(AuthScopeService.class).getScopeFromRequest(request, null, true);

    // The submitted password goes through PasswordService with the refresh flag before the lookup,
    // and no matching virtual credential ends as AuthorizationFailedException with the login.
    VirtualLoginPassword item =
        context
            .getBean(VirtualLoginPasswordRepo.class)
            .login(
                password.getLogin(),
                context
                    .getBean(PasswordService.class)
                    .toPassword(password.getPassword(), isRefreshAuth))
            .orElseThrow(() -> new AuthorizationFailedException(password.getLogin()));

    // A null isActive counts as active; only an explicit false blocks the virtual login.
    if (item.getIsActive() != null && item.getIsActive() == Boolean.FALSE)
      throw new VirtualUserAuthorizationException("User " + password.getLogin() + " is blocked");
    // check user auth exist
    UserData toAuth =
        context
            .getBean(UserDataRepository.class)
            .findById(item.getUserDataId())
            .orElseThrow(
                () ->
                    new VirtualUserAuthorizationException(
                        "User assigned to virtual user does not exist"));
    // Blocking the owning user blocks every virtual login that points to it; a null blocked flag
    // is treated as not blocked.
    if (toAuth.getBlocked() == Boolean.TRUE)
      throw new UserIsBlockedException(" User owning this virtual user is blocked");

    // Credentials are checked a second time through the direct flow, which also requires the user
    // to be in the request scope.
    var auth =
        new DirectUserLoginAuthorization(AUTH_TYPE_VIRTUAL).authorize(password, context, scope, isRefreshAuth);

    return AuthorizeResponse.of(auth, false);
  }

  @Override
  public AuthorizeResponse
  refreshToken(
      HttpServletRequest request,
      String refreshToken,
      LocalWebContext context) {
    RefreshToken token =
        context.getBean(RefreshTokenService.class).findByToken(refreshToken);

    var profilePageService = context.getBean(ProfilePageService.class);

    UserData user =
        profilePageService
            .filteredFirst(
                profilePageService
                    .getFilterImpl()
                    .id(token.getUserDataId())
                    .and(profilePageService.getNotDeletedQuery()))
            .orElseThrow(() -> ItemNotFoundException.fromId(token.getUserDataId()));

    var scope =
        context
            .getBean(AuthScopeService.class)
            .getScopeFromRequest(request, user.getId(), true);

    // Validation runs before any login record is loaded, so a token that fails it never reaches
    // authorize.
    context.getBean(RefreshTokenService.class).validateRefreshToken(token, scope);

    LoginPassword password =
        context
            .getBean(LoginPasswordService.class)
            .findUserByLogin(user.getLogin())
            .orElseThrow(() -> ItemNotFoundException.fromId("Login Password not found: " + user.getLogin()));

    // Refresh reuses the full login path with isRefreshAuth false, so the user's stored login
    // record must also pass the virtual credential lookup.
    return authorize(request, password, context, false);
  }

  @Override
  public boolean shouldAuthorize(HttpServletRequest request, LocalWebContext context) {
    // A missing header yields null, which fails the equals check and returns false.
    if (AUTH_TYPE_VIRTUAL.equals(request.getHeader("AUTH_TYPE"))) {
      log.debug("Header AUTH-TYPE declares to use VirtualUserAuth");
      return true;
    }
    log.debug("Header AUTH-TYPE declares not to use VirtualUserAuth");
    return false;
  }

  @Override
  public boolean blockUser(boolean block, Long userDataId, LocalWebContext context) {

    return true;
  }

  @Override
  public boolean logout(String token, LocalWebContext context, ScopeModel scope) {
    context.getBean(TokenProvider.class).removeAuthToken(token, AUTH_TYPE_VIRTUAL, scope);
    return true;
  }

  @Override
  public boolean register(
      RegistrationForm form,
      LocalWebContext context,
      ScopeModel scope,
      Long invitationId
  ) {
    throw new AccessDeniedException("registering virtual users is not possible");
  }

  @Override
  public void validate(UserTokenDTO dto, LocalWebContext context) {

    try {
      dto.validate(context);
      // Blocked status is checked only after the DTO's own validation, and a null flag passes.
      if (dto.getUserData().getBlocked() == Boolean.TRUE)
        throw new UserIsBlockedException("User is blocked");
    } catch (Throwable ex) {
      throw ex;
    }
  }

  @Override
  public boolean changePassword(
      HttpServletRequest req,
      LocalWebContext context,
      ChangePasswordForm loginPassword,
      ScopeModel scope
  ) {
    throw new AccessDeniedException("changing password of virtual users is not possible");
  }

  @Override
  public String forgetPassword(
      HttpServletRequest req,
      LocalWebContext context,
      String login
  ) {
    throw new AccessDeniedException("forget password of virtual users is not possible");
  }
}
