// Stand-in for the shared library net.zalvirix.shared (not the real one): an issued or presented token with its user, roles and scope.
package net.zalvirix.shared.auth_client.form;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.AccessDeniedException;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;

@Data
public class UserTokenDTO {
    private String token;
    private String refreshToken;
    private Date due;
    private String scope;
    private List<String> roles;
    private UserData userData;
    private Long userId;

    @JsonIgnore
    public List<String> getRoleList() {
        if (roles == null)
            roles = new ArrayList<>();
        return roles;
    }

    @JsonIgnore
    public Long getUserId() {
        return userId != null ? userId : userData == null ? null : userData.getId();
    }

    public void validate(WebContext.LocalWebContext context) {
        if (userData == null)
            throw new AuthorizationFailedException("global.exceptions.invalid_token");
        if (Boolean.TRUE.equals(userData.getBlocked()))
            throw new AccessDeniedException("global.exceptions.user_blocked");
    }
}
