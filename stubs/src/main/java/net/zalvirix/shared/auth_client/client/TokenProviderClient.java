// Stand-in for the shared library net.zalvirix.shared (not the real one): checks an access token (signature with its scope's secret, expiry) and reads its claims.
package net.zalvirix.shared.auth_client.client;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolverAdapter;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import net.zalvirix.shared.auth_client.form.UserData;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.exceptions.AuthorizationNotFoundException;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.service.ScopeService;

import org.springframework.beans.BeansException;
import org.springframework.stereotype.Component;

@Component
public class TokenProviderClient {
    private final WebContext context;

    public TokenProviderClient(WebContext context) {
        this.context = context;
    }

    public UserTokenDTO validateToken(UserTokenDTO token) {
        if (token == null || token.getToken() == null)
            throw new AuthorizationNotFoundException("global.exceptions.no_token");
        Claims claims;
        try {
            claims = Jwts.parserBuilder().setSigningKeyResolver(new SigningKeyResolverAdapter() {
                @Override
                public Key resolveSigningKey(JwsHeader header, Claims body) {
                    ScopeModel scope = context.getBean(ScopeService.class).findByName(body.get("s", String.class), null, true);
                    return Keys.hmacShaKeyFor(scope.getSecretKey().getBytes(StandardCharsets.UTF_8));
                }
            }).build().parseClaimsJws(token.getToken()).getBody();
        } catch (BeansException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new AuthorizationFailedException("global.exceptions.invalid_token");
        }
        UserData user = new UserData();
        Object id = claims.get("user_id");
        user.setId(id instanceof Number n ? n.longValue() : null);
        user.setEmail(claims.get("email", String.class));
        user.setLogin(claims.get("bid", String.class));
        user.setPreferredLanguage(claims.get("lang", String.class));
        UserTokenDTO res = new UserTokenDTO();
        res.setToken(token.getToken());
        res.setDue(claims.getExpiration());
        res.setScope(claims.get("s", String.class));
        List<String> roles = new ArrayList<>();
        List<?> groups = claims.get("groups", List.class);
        if (groups != null)
            groups.forEach(group -> roles.add(String.valueOf(group)));
        res.setRoles(roles);
        res.setUserData(user);
        res.setUserId(user.getId());
        return res;
    }
}
