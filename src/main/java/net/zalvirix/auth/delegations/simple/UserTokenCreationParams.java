/*
 * Carries the inputs that createUserTokenDTO reads: the resolved user, the stored login-password
 * entry used for the role lookup, the request context that supplies services, and the token type
 * label, such as DEFAULT or PHONE.
 */
package net.zalvirix.auth.delegations.simple;

import lombok.Data;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.shared.config.WebContext;

@Data
public class UserTokenCreationParams {
    private UserData userData;
    private LoginPassword loginPassword;
    private WebContext.LocalWebContext context;
    private String tokenType;

    public UserTokenCreationParams(UserData userData, LoginPassword loginPassword, WebContext.LocalWebContext context, String tokenType) {
        this.userData = userData;
        this.loginPassword = loginPassword;
        this.context = context;
        this.tokenType = tokenType;
    }

}
