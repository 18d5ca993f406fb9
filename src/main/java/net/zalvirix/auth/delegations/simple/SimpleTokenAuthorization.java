/*
 * Checks a login and password against the stored entries and turns a match into tokens. authorize
 * converts the supplied password, finds the matching stored entry, resolves the user by login and
 * requires that user to belong to the requested scope. It then hands off to the interface's
 * createUserTokenDTO with token type DEFAULT, which calls back into saveLoginAttempt to write a
 * login history row.
 */
package net.zalvirix.auth.delegations.simple;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.entity.LoginHistory;
import net.zalvirix.auth.repository.LoginHistoryRepository;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.service.LoginPasswordService;
import net.zalvirix.auth.service.UserInScopeService;
import net.zalvirix.auth.util.PasswordService;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.scopes.model.ScopeModel;

/**
 * Simple token authorization.
 */
@Slf4j
public class SimpleTokenAuthorization implements AuthorizationAttemptProcessor {
    @Override
    public  UserTokenDTO authorize(LoginPassword password, WebContext.LocalWebContext context, ScopeModel scope, boolean isRefreshAuth) {
        PasswordService passwordService = context.getBean(PasswordService.class);
        LoginPasswordService loginPasswordService = context.getBean(LoginPasswordService.class);
        // Changes the caller's LoginPassword: afterwards its password field holds the converted
        // value, so callers that reuse the object must reset it.
        password.setPassword(passwordService.toPassword(password.getPassword(), isRefreshAuth));
        // The lookup uses the converted password; the true flag is passed on to findOrThrow.
        LoginPassword res = loginPasswordService.findOrThrow(password, true);

        if (res == null) {
            throw new AuthorizationFailedException(password.getLogin());
        }

        // The user is resolved from the stored entry's login.
        UserData userData = createUser(res, context);

        if (!context.getBean(UserInScopeService.class).isRelationExist(userData, scope)) {
            throw new AuthorizationFailedException(password.getLogin());
        }

        UserTokenCreationParams params = new UserTokenCreationParams(
                userData,
                res,
                context,
                "DEFAULT"
        );
        return createUserTokenDTO(params);
    }

    /**
     * Returns the saved user with that login. When none exists, it returns a new UserData carrying
     * only the login, which is not saved here.
     */
    @Override
    public UserData createUser(LoginPassword loginPassword, WebContext.LocalWebContext context) {
        UserData temp = new UserData();
        temp.setLogin(loginPassword.getLogin());

        Optional<UserData> user = context.getBean(UserDataRepository.class).findByLogin(temp.getLogin());

        return user.orElseGet(() -> createUser(temp));
    }

    /**
     * The caller above sets only the login on temp, so the copied email is null.
     */
    private UserData createUser(UserData temp) {
        UserData newUserData = new UserData();
        newUserData.setLogin(temp.getLogin());
        newUserData.setEmail(temp.getEmail());
        return newUserData;
    }

    @Override
    public void saveLoginAttempt(UserTokenDTO user, WebContext.LocalWebContext context) {
        LoginHistory history = new LoginHistory();
        log.debug("TRacing Login history started");
        history.setUserDataId(user.getUserData().getId());
        history.setToken(user.getToken());
        history.setRefreshToken(user.getRefreshToken());
        history.setAuthorizationType("DEFAULT");
        history.setLogin(user.getUserData().getLogin());

        context.getBean(LoginHistoryRepository.class).save(history);
    }
}
