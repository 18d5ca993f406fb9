/*
 * Authorizes a login by checking its credentials through LoginPasswordService, resolving or
 * building the matching UserData, requiring that user to belong to the requested scope, and
 * building a token from those pieces; saveLoginAttempt then records a returned token in login
 * history. Every service and repository is fetched from the LocalWebContext per call, so the only
 * instance state is the type string, which sets the lookup flag in authorize and is written as the
 * history's authorization type.
 */
package net.zalvirix.auth.delegations.virtual;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.delegations.simple.AuthorizationAttemptProcessor;
import net.zalvirix.auth.delegations.simple.UserTokenCreationParams;
import net.zalvirix.auth.entity.LoginHistory;
import net.zalvirix.auth.repository.LoginHistoryRepository;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.service.LoginPasswordService;
import net.zalvirix.auth.service.UserInScopeService;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext.LocalWebContext;
import net.zalvirix.shared.exceptions.AccessDeniedException;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.scopes.model.ScopeModel;

@Slf4j
public class DirectUserLoginAuthorization implements AuthorizationAttemptProcessor {

  private String type;

  public DirectUserLoginAuthorization(String type) {
    this.type = type;
  }

  @Override
  public UserTokenDTO authorize(
      LoginPassword password,
      LocalWebContext context,
      ScopeModel scope,
      boolean isRefreshAuth) {


    var loginPasswordService = context.getBean(LoginPasswordService.class);

    LoginPassword res = null;
    // A missing record and an AccessDeniedException from the lookup both end as
    // AuthorizationFailedException carrying the login; the lookup flag is false only when type is
    // "VIRTUAL".
    try {
      res =
          loginPasswordService.findOrThrow(
              password,
              !"VIRTUAL".equals(type)
          );
      if (res == null)
        throw new AccessDeniedException(password.getLogin());
    } catch (AccessDeniedException e) {
      throw new AuthorizationFailedException(password.getLogin());
    }
    UserData userData = createUser(res, context);
    // Scope membership is checked after the user is resolved, so a credential match alone does not
    // yield a token.
    if (
        !context
            .getBean(UserInScopeService.class)
            .isRelationExist(userData, scope)
    )
      throw new AuthorizationFailedException(userData.getLogin());

    // The params are tagged "VIRTUAL" whatever type this instance holds.
    UserTokenCreationParams params =
        new UserTokenCreationParams(
            userData,
            res,
            context,
            "VIRTUAL"
        );
    return createUserTokenDTO(params);
  }

  @Override
  public UserData createUser(
      LoginPassword loginPassword,
      LocalWebContext context
  ) {


    var temp = new UserData();
    temp.setLogin(loginPassword.getLogin());
    Optional<UserData> user =
        context
            .getBean(UserDataRepository.class)
            .findByLogin(temp.getLogin());

    // Returns the stored user with this login; otherwise a new UserData whose login and email are
    // both the login, which nothing here saves.
    return user.orElseGet(() -> createUser(temp));
  }

  private UserData createUser(UserData temp) {
    UserData newUserData = new UserData();
    newUserData.setLogin(temp.getLogin());
    newUserData.setEmail(temp.getLogin());
    return newUserData;
  }

  @Override
  public void saveLoginAttempt(
      UserTokenDTO user,
      LocalWebContext context
  ) {


    LoginHistory history = new LoginHistory();
    log.debug("TRacing Login history started");
    history.setUserDataId(user.getUserData().getId());
    history.setToken(user.getToken());
    history.setRefreshToken(user.getRefreshToken());
    history.setAuthorizationType(type);
    history.setLogin(user.getUserData().getLogin());
    context.getBean(LoginHistoryRepository.class).save(history);
  }
}
