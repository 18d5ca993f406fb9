/*
 * Login response body, built from a UserTokenDTO by the static factory of.
 */
package net.zalvirix.auth.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

import net.zalvirix.shared.auth_client.form.UserData;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;

@Data
public class AuthorizeResponse {
    private String token;
    private String refreshToken;
    private Date due;
    private String scope;
    /**
     * Starts as an empty list, so the response carries an empty role list when the dto has none.
     */
    private List<String> roles = new ArrayList<>();
    private UserData userData;
    private Boolean success = false;
    private Boolean twoFactorRequired = false;

    /**
     * With a null dto only the two-factor flag is set, and success stays false. Otherwise the
     * token data is copied and roles are copied into a new list when present. Success is true
     * exactly when a token exists, e.g. a dto without a token but with twoFactorRequired true
     * gives success false.
     */
    public static AuthorizeResponse of(UserTokenDTO dto, boolean twoFactorRequired) {
        AuthorizeResponse res = new AuthorizeResponse();
        res.setTwoFactorRequired(twoFactorRequired);
        if (dto == null) {
            return res;
        }
        res.setToken(dto.getToken());
        res.setRefreshToken(dto.getRefreshToken());
        res.setDue(dto.getDue());
        res.setScope(dto.getScope());
        res.setUserData(dto.getUserData());
        if (dto.getRoleList() != null) {
            res.setRoles(new ArrayList<>(dto.getRoleList()));
        }
        res.setSuccess(dto.getToken() != null);
        return res;
    }
}
