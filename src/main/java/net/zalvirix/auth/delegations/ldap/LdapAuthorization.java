/*
 * Authenticates users against the first active LDAP server configuration by binding over JNDI as
 * domain\login with the submitted password, then copies that user's directory attributes into a
 * saved UserData and checks that the user belongs to the requested scope. It then ensures a
 * LoginPassword record exists and builds the token DTO. The request-facing authorize resolves the
 * local user and scope before delegating to the core authorize. refreshToken walks refresh token
 * to user to scope, then reruns that full login with the stored LoginPassword. Blocking flags the
 * user and logs out each live token; registration, password change and password recovery are
 * always refused.
 */
package net.zalvirix.auth.delegations.ldap;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.config.AuthorizationDelegator;
import net.zalvirix.auth.config.AuthorizeResponse;
import net.zalvirix.auth.delegations.simple.AuthorizationAttemptProcessor;
import net.zalvirix.auth.delegations.simple.UserTokenCreationParams;
import net.zalvirix.auth.entity.ActiveToken;
import net.zalvirix.auth.entity.LoginHistory;
import net.zalvirix.auth.entity.RefreshToken;
import net.zalvirix.auth.form.ChangePasswordForm;
import net.zalvirix.auth.form.RegistrationForm;
import net.zalvirix.auth.repository.ActiveTokensRepo;
import net.zalvirix.auth.repository.LoginHistoryRepository;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.role_validator.TokenProvider;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.auth.service.LoginPasswordService;
import net.zalvirix.auth.service.ProfilePageService;
import net.zalvirix.auth.service.RefreshTokenService;
import net.zalvirix.auth.service.UserInScopeService;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.AccessDeniedException;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.service.ScopeService;
import net.zalvirix.shared.servers.model.ServerConfig;
import net.zalvirix.shared.servers.providers.ServerTypeProvider;
import net.zalvirix.shared.servers.repository.ServerConfigRepo;

@Slf4j
public class LdapAuthorization implements AuthorizationAttemptProcessor, AuthorizationDelegator {
    public LdapAuthorization() {
    }

    @Override
    public <T extends UserTokenDTO> T authorize(
        LoginPassword loginPassword, WebContext.LocalWebContext context,
        ScopeModel scope, boolean isRefreshAuth
    ) {
        // With no active LDAP configuration this returns null instead of throwing, so callers
        // receive a null DTO rather than an error.
        ServerConfig config = getLdapConfig(context);
        if (config == null) {
            log.info(" NO LDAP CONFIG FOUND. return null");
            return null;
        }
        // Runs before the environment is built because the bind principal is composed from the
        // domain, and an empty password is rejected here before any connection is attempted.
        validateLoginPassword(loginPassword);
        Hashtable<Object, Object> env = setupLdapParameters(config, loginPassword);

        InitialLdapContext ctx = null;
        try {
            // Constructing the context performs the simple bind, so wrong credentials surface as a
            // NamingException and end up in the catch below as an AuthorizationFailedException
            // carrying the login.
            ctx = new InitialLdapContext(env, null);
            UserData userInfo = getUserInfo(loginPassword.getLogin(), ctx, getSearchControls(), config, context);
            // The scope check comes after getUserInfo, which has already saved the refreshed
            // UserData, so a user outside the scope still has their directory attributes stored.
            checkUserInScope(userInfo, scope, context);

            LoginPasswordService loginPasswordService = context.getBean(LoginPasswordService.class);
            // An existing record with this login wins; the submitted LoginPassword is saved only
            // when none exists, so a stored record is not overwritten with the new password.
            loginPassword = findOrSaveLoginPassword(loginPasswordService, loginPassword);

            UserTokenCreationParams params = new UserTokenCreationParams(userInfo, loginPassword, context, "LDAP");
            return createUserTokenDTO(params);
        } catch (NamingException e) {
            throw new AuthorizationFailedException(loginPassword.getLogin());
        } finally {
            // The context is closed on every path, including failures, so the LDAP connection is
            // not left open.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException ignored) {
                    // the connection is dropped either way
                }
            }
        }
    }

    /**
     * Picks the first server config that is both active and of LDAP type; when none matches the
     * result is null.
     */
    private ServerConfig getLdapConfig(WebContext.LocalWebContext context) {
      return context.getBean(ServerConfigRepo.class)
        .filteredFirst(
          context.getDataFilterProvider().eq("active", true)
            .and(context.getDataFilterProvider().eq("type", ServerTypeProvider.LDAP))
        ).orElse(null);
    }

    private void validateLoginPassword(LoginPassword loginPassword) {
        if (loginPassword.getDomain() == null) {
            throw new AuthorizationFailedException("Domain is required for authorization");
        }
        if (loginPassword.getPassword() == null || loginPassword.getPassword().isEmpty()) {
            throw new AuthorizationFailedException(loginPassword.getLogin());
        }
    }

    private Hashtable<Object, Object> setupLdapParameters(ServerConfig config, LoginPassword loginPassword) {
        Hashtable<Object, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + config.getHost() + ":" + config.getPort());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.REFERRAL, "follow");
        env.put(Context.SECURITY_PRINCIPAL, loginPassword.getDomain() + "\\" + loginPassword.getLogin());
        env.put(Context.SECURITY_CREDENTIALS, loginPassword.getPassword());
        return env;
    }

    /**
     * A missing user-to-scope relation fails authorization with the user's login as the message.
     */
    private void checkUserInScope(UserData userInfo, ScopeModel scope, WebContext.LocalWebContext context) {
        UserInScopeService relationService = context.getBean(UserInScopeService.class);
        if (!relationService.isRelationExist(userInfo, scope)) {
            throw new AuthorizationFailedException(userInfo.getLogin());
        }
    }

    private LoginPassword findOrSaveLoginPassword(LoginPasswordService loginPasswordService, LoginPassword loginPassword) {
        return loginPasswordService.findUserByLogin(loginPassword.getLogin())
            .orElseGet(() -> loginPasswordService.save(loginPassword));
    }

    /**
     * Searches the whole subtree below the base, limits returned attributes to the listed IDs and
     * dereferences links while searching.
     */
    private static SearchControls getSearchControls() {
        SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String[] attrIDs = {"distinguishedName",
            "sn",
            "givenname",
            "mail",
            "telephonenumber",
            "thumbnailPhoto"};
        cons.setReturningAttributes(attrIDs);
      cons.setDerefLinkFlag( true );
        return cons;
    }

    /**
     * Loads the local UserData by login or starts a new one, searches below the base from
     * config.getServerParam() for sAMAccountName equal to the login, and uses only the first hit.
     * The saved entity is returned, so the caller gets the persisted id.
     */
    private UserData getUserInfo(
        String userName,
        InitialLdapContext ctx,
        SearchControls searchControls,
        ServerConfig config,
        WebContext.LocalWebContext context
    ) {
        System.out.println("*** " + userName + " ***");
        UserData user = context.getBean(UserDataRepository.class).findByLogin(userName).orElse(new UserData());
        try {
            // the login is passed as a filter argument so that it gets escaped
            NamingEnumeration<SearchResult> answer = ctx.search(config.getServerParam(), "sAMAccountName={0}", new Object[]{userName}, searchControls);
            if (answer.hasMore()) {
                Attributes attrs = answer.next().getAttributes();
                user.setLogin(userName);
                user.setEmail(getValue(attrs.get("mail")));
                // A missing attribute yields an empty string, so givenname John without sn gives
                // "John " and with neither the name is a single space.
                user.setName(getValue(attrs.get("givenname")) + " " + getValue(attrs.get("sn")));
                user.setPhone(getValue(attrs.get("telephonenumber")));
                user.setEmail(getValue(attrs.get("mail")));
                user = context.getBean(UserDataRepository.class).save(user);
                answer.close();
            } else {
                // A successful bind with no matching directory entry is treated as a failed login.
                throw new AuthorizationFailedException("User had successfully logged in, but there is no info in LDAP about user" + userName);
            }
        } catch (AuthorizationFailedException e) {
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any other failure, such as a NamingException from the search, becomes an
            // AuthorizationFailedException carrying the user name.
            throw new AuthorizationFailedException(userName);
        }
        return user;
    }

    /**
     * Returns the attribute's first value as a string; a null attribute throws inside the try and
     * falls back to an empty string.
     */
    private String getValue(Attribute attribute) {
        try {
            return String.valueOf(attribute.get());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null; UserData rows for LDAP users are created instead in getUserInfo during
     * authorize.
     */
    @Override
    public <T extends UserData> T createUser(LoginPassword loginPassword, WebContext.LocalWebContext context) {
        return null;
    }

    /**
     * Records the login in history tagged LDAP; the DTO must carry UserData, since its id and
     * login are read directly.
     */
    @Override
    public void saveLoginAttempt(UserTokenDTO user, WebContext.LocalWebContext context) {
        LoginHistory history = new LoginHistory();
        log.debug("TRacing Login history started");
        history.setUserDataId(user.getUserData().getId());
        history.setToken(user.getToken());
        history.setRefreshToken(user.getRefreshToken());
        history.setAuthorizationType("LDAP");
        history.setLogin(user.getUserData().getLogin());
        context.getBean(LoginHistoryRepository.class).save(history);
    }

    @Override
    public AuthorizeResponse authorize(
        HttpServletRequest request, LoginPassword password,
        WebContext.LocalWebContext context, boolean isRefreshAuth
    ) {
        // The user must already exist locally by login, otherwise ItemNotFoundException is thrown
        // before any LDAP bind is attempted.
        UserData user = context.getBean(ProfilePageService.class).findByLogin(password.getLogin()).orElseThrow(() -> ItemNotFoundException.fromId(password.getLogin()));
        ScopeModel scope = context.getBean(AuthScopeService.class).getScopeFromRequest(request, user.getId(), false);
        context.getBean(ProfilePageService.class).checkVerifiedUser(user, scope);

        UserTokenDTO res = authorize(password, context, scope, isRefreshAuth);
        // When no LDAP configuration exists the core authorize returns null, and that null is what
        // gets wrapped here.
        return AuthorizeResponse.of(res, false);
    }

    @Override
    public AuthorizeResponse refreshToken(
        HttpServletRequest request, String refreshToken,
        WebContext.LocalWebContext context
    ) {
        // Resolves the refresh token to its owner, accepting only users matched by the not-deleted
        // query.
        RefreshToken token = context.getBean(RefreshTokenService.class).findByToken(refreshToken);
        ProfilePageService profilePageService = context.getBean(ProfilePageService.class);
        UserData user = profilePageService.filteredFirst(
            profilePageService.getFilterImpl()
                .id(token.getUserDataId())
                .and(profilePageService.getNotDeletedQuery())
        ).orElseThrow(() -> ItemNotFoundException.fromId(token.getUserDataId()));

        // The scope is taken by name from the AUTH_SCOPE request header for this user.
        ScopeModel scope = context.getBean(ScopeService.class).findByName(request.getHeader("AUTH_SCOPE"),
            user.getId(), true);

        context.getBean(RefreshTokenService.class).validateRefreshToken(token, scope);
        // The full login is replayed with the stored LoginPassword, so the bind uses whatever
        // password that record holds and fails validation if it is null or empty.
        LoginPassword password = context.getBean(LoginPasswordService.class).findUserByLogin(user.getLogin()).orElseThrow(() -> ItemNotFoundException.fromId("Login Password not found: "+ user.getLogin()));

        return authorize(request, password, context, true);
    }

    @Override
    public boolean shouldAuthorize(HttpServletRequest request, WebContext.LocalWebContext context) {
        // Only an exact, case-sensitive AUTH_TYPE value of LDAP selects this delegator; a missing
        // header yields false.
        if ("LDAP".equals(request.getHeader("AUTH_TYPE"))) {
            log.debug("Header AUTH-TYPE declares to use VirtualUserAuth");
            return true;
        } else {
            log.debug("Header AUTH-TYPE declares not to use VirtualUserAuth");
            return false;
        }
    }

    /**
     * The blocked flag is saved first, then each active token whose due date is still in the
     * future is logged out in its own scope; the result is always true.
     */
    @Override
    public boolean blockUser(boolean block, Long userDataId, WebContext.LocalWebContext context) {
        UserDataRepository service = context.getBean(UserDataRepository.class);
        UserData item = service.findById(userDataId).orElseThrow(() -> ItemNotFoundException.fromId(userDataId));
        item.setBlocked(block);
        service.save(item);
        List<ActiveToken> activeTokens = context.getBean(ActiveTokensRepo.class)
            .findByUserDataIdAndActiveIsTrueAndDueGreaterThan(userDataId, new Date());
        for (ActiveToken token : activeTokens) {
            logout(token.getToken(), context, token.getScope());
        }
        return true;
    }

    @Override
    public boolean logout(String token, WebContext.LocalWebContext context, ScopeModel scope) {
        // Token removal is delegated with the LDAP type tag and the given scope, and true is
        // returned regardless.
        context.getBean(TokenProvider.class).removeAuthToken(token, "LDAP", scope);
        return true;
    }

    @Override
    public boolean register(
        RegistrationForm form,
        WebContext.LocalWebContext context,
        ScopeModel scope,
        Long invitationId
    ) {
        // Accounts come from the directory, so registration is always refused with
        // AccessDeniedException.
        throw new AccessDeniedException("User can not be registered in LDAP");
    }

    @Override
    public void validate(UserTokenDTO dto, WebContext.LocalWebContext context) {
        try {
            // Validation is left to the DTO itself, and any exception it throws reaches the caller
            // unchanged.
            dto.validate(context);
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    public boolean changePassword(
        HttpServletRequest req, WebContext.LocalWebContext context,
        ChangePasswordForm loginPassword, ScopeModel scope
    ) {
        // Password changes are always refused, since this class never writes to the directory.
        throw new AccessDeniedException("User can not be changed in LDAP");
    }

    @Override
    public String forgetPassword(
        HttpServletRequest req,
        WebContext.LocalWebContext context,
        String login
    ) {
        // Password recovery is likewise always refused with AccessDeniedException.
        throw new AccessDeniedException("User can not restore password in LDAP");
    }
}
