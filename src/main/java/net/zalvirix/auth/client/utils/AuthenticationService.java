/*
 * Wraps UserServiceImpl's normal and virtual login with an instance-wide authorized flag, pulls a
 * bearer token and scope from request headers, resets passwords and checks roles. Each call
 * fetches its collaborators from a WebContext when it runs rather than holding them.
 */
package net.zalvirix.auth.client.utils;

import jakarta.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.exception.NeedAuthorizationException;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.service.UserServiceImpl;
import net.zalvirix.auth.util.PasswordService;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.entity.TokenData;
import net.zalvirix.shared.exceptions.AuthorizationNotFoundException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.utils.Supplier;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AuthenticationService {
    public static final String AUTHORIZATION_HEADER = "Authorization";
    private final WebContext context;
    /**
     * One flag for the whole bean: each authorize call first logs out if it is set, then sets it
     * again.
     */
    private boolean authorized = false;

    public AuthenticationService(WebContext context) {
        this.context = context;
    }

    /**
     * UserServiceImpl is fetched from the context on each call.
     */
    public UserTokenDTO authorize(LoginPassword loginPassword, ScopeModel scope) {
        if (authorized)
            logout();
        UserTokenDTO res = context.getBean(UserServiceImpl.class).authorize(loginPassword, scope);
        authorized = true;
        return res;
    }

    public UserTokenDTO authorizeVirtual(LoginPassword loginPassword, ScopeModel scope) {
        if (authorized)
            logout();
        UserTokenDTO res = context.getBean(UserServiceImpl.class).authorizeVirtual(loginPassword, scope);
        authorized = true;
        return res;
    }

    /**
     * Only clears the flag; returns true when it was set and false when it was not.
     */
    public boolean logout() {
        try {
            if (!authorized)
                return false;
            authorized = false;
            return true;
        } catch (Exception e) {
            log.error("Something wrong goes with logout: ", e);
            return false;
        }
    }

    boolean isAuthorized() {
        return authorized;
    }

    public UserTokenDTO get() throws NeedAuthorizationException {
        throw new NeedAuthorizationException();
    }

    public TokenData getToken(HttpServletRequest request) {
        if (request == null)
            return null;
        var token = request.getHeader(AUTHORIZATION_HEADER);
        // The scope header is passed on as is and may be null.
        var tokenScope = request.getHeader("AUTH_SCOPE");
        if (token == null)
            token = get(cause -> new AuthorizationNotFoundException("Expected token, instead no token")).getToken();

        // replace removes every "Bearer " occurrence, not just a prefix; "Bearer abc " becomes
        // "abc".
        token = token.replace("Bearer ", "").trim();
        return new TokenData(tokenScope, token);
    }

    // Replaces a missing authorization with the exception built by the supplier
    @SneakyThrows
    private UserTokenDTO get(Supplier<? extends Exception> supplier) {
        try {
            return get();
        } catch (NeedAuthorizationException e) {
            throw supplier.onNull(e);
        }
    }

    @SneakyThrows
    public String restore(String login, WebContext.LocalWebContext context) {
        var userRepo = context.getBean(UserDataRepository.class);
        var passwordService = context.getBean(PasswordService.class);
        var dta = userRepo.findByLogin(login).orElseThrow(() -> ItemNotFoundException.fromId(login));
        return passwordService.reset(dta);
    }

    @SneakyThrows
    public boolean hasRole(String role) {
        return get().getRoleList().contains(role);
    }
}
