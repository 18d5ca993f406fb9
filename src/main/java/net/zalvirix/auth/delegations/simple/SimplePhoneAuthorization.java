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
    public UserTokenDTO authorize(LoginPassword res, WebContext.LocalWebContext context, ScopeModel scope, boolean isRefreshAuth) {
        LoginPassword realEl = context.getBean(LoginPasswordRepo.class).findByLogin(res.getLogin()).orElseThrow(() -> ItemNotFoundException.fromId(res.getLogin()));

        UserData userData = createUser(res, context);
        if (!context.getBean(UserInScopeService.class).isRelationExist(userData, scope)) {
            throw new AuthorizationFailedException(res.getLogin());
        }
        UserTokenCreationParams params = new UserTokenCreationParams(
                userData,
                realEl,
                context,
                "PHONE"
        );
        return createUserTokenDTO(params);
    }
}
