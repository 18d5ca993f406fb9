// Stand-in for the shared library net.zalvirix.shared (not the real one): the caller of the current request, read from its Authorization and AUTH_SCOPE headers.
package net.zalvirix.shared.auth_client;

import jakarta.servlet.http.HttpServletRequest;

import net.zalvirix.shared.annotations.security.ISecurityUtils;
import net.zalvirix.shared.auth_client.client.TokenProviderClient;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.entity.TokenData;
import net.zalvirix.shared.exceptions.AuthorizationNotFoundException;

import org.springframework.stereotype.Component;

@Component
public class SecurityUtils implements ISecurityUtils {
    private static final String VALIDATED = SecurityUtils.class.getName() + ".validated";
    private final WebContext context;

    public SecurityUtils(WebContext context) {
        this.context = context;
    }

    public TokenData getToken() {
        HttpServletRequest request = context.getLocalContext().getRequest();
        String header = request == null ? null : request.getHeader("Authorization");
        if (header == null)
            return null;
        return new TokenData(request.getHeader("AUTH_SCOPE"), header.replace("Bearer ", "").trim());
    }

    /** The presented token: validated (with its user and roles) when valid, else only the raw token; throws without one. */
    public UserTokenDTO get() {
        TokenData data = getToken();
        if (data == null)
            throw new AuthorizationNotFoundException("global.exceptions.no_token");
        try {
            return getValidated();
        } catch (RuntimeException e) {
            UserTokenDTO dto = new UserTokenDTO();
            dto.setToken(data.getToken());
            return dto;
        }
    }

    /** The validated token of the request, cached in a request attribute; throws when missing or invalid. */
    public UserTokenDTO getValidated() {
        HttpServletRequest request = context.getLocalContext().getRequest();
        Object cached = request == null ? null : request.getAttribute(VALIDATED);
        if (cached == null) {
            TokenData data = getToken();
            if (data == null)
                throw new AuthorizationNotFoundException("global.exceptions.no_token");
            UserTokenDTO raw = new UserTokenDTO();
            raw.setToken(data.getToken());
            try {
                cached = context.getBean(TokenProviderClient.class).validateToken(raw);
            } catch (RuntimeException e) {
                cached = e;
            }
            request.setAttribute(VALIDATED, cached);
        }
        if (cached instanceof RuntimeException e)
            throw e;
        return (UserTokenDTO) cached;
    }

    @Override
    public String getLogin() {
        return getValidated().getUserData().getLogin();
    }

    public boolean isAdmin() {
        return getValidated().getRoleList().stream().anyMatch("ROLE_ADMIN"::equalsIgnoreCase);
    }

    public Long getCurrentUser() {
        try {
            return getToken() == null ? null : getValidated().getUserId();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
