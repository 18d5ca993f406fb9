/*
 * Issues PHONE-type tokens for a login. It loads the stored login-password entry by login,
 * resolves the user, requires that user to belong to the scope, and passes the stored entry to the
 * shared createUserTokenDTO. Login history is still written by the inherited saveLoginAttempt.
 */
package net.zalvirix.auth.delegations.simple;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.repository.LoginPasswordRepo;
import net.zalvirix.auth.service.UserInScopeService;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.scopes.model.ScopeModel;

/**
 * Phone-based variant of the simple token authorization.
 */
@Slf4j
public class SimplePhoneAuthorization extends SimpleTokenAuthorization {
    @Override
    public UserTokenDTO authorize(LoginPassword password, WebContext.LocalWebContext context, ScopeModel scope, boolean isRefreshAuth) {
        // A login without a stored entry fails here with ItemNotFoundException. The stored entry,
        // not the incoming one, later drives the role lookup.
        LoginPassword storedPassword = context.getBean(LoginPasswordRepo.class).findByLogin(password.getLogin()).orElseThrow(() -> ItemNotFoundException.fromId(password.getLogin()));

        // createUser reads only the login from the incoming entry.
        UserData userData = createUser(password, context);
        if (!context.getBean(UserInScopeService.class).isRelationExist(userData, scope)) {
            throw new AuthorizationFailedException(password.getLogin());
        }
        UserTokenCreationParams params = new UserTokenCreationParams(
                userData,
                storedPassword,
                context,
                "PHONE"
        );
        return createUserTokenDTO(params);
    }
}
