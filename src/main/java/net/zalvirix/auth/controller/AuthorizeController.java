/*
 * Exposes REST endpoints under api/v2/auth for password login, virtual-user login, account restore
 * and an LDAP lookup. Each login handler resolves a ScopeModel through AuthScopeService and passes
 * it with the submitted credentials to AuthenticationService, which builds the returned
 * UserTokenDTO. The LDAP handler takes the active LDAP server configuration, binds with its
 * service account and searches for the login by sAMAccountName, printing what it finds. Services
 * other than the injected AuthenticationService are fetched per call with getBean from the
 * ApplicationContext base class.
 */
package net.zalvirix.auth.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.client.utils.AuthenticationService;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.auth.service.ProfilePageService;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.postgres.model.BaseEntity;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.servers.model.ServerConfig;
import net.zalvirix.shared.servers.providers.ServerTypeProvider;
import net.zalvirix.shared.servers.service.ServerConfigService;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RequestMapping("api/v2/auth")
@RestController
public class AuthorizeController extends ApplicationContext {
    private final AuthenticationService userService;

    public AuthorizeController(AuthenticationService userService,
                               WebContext context) {
        super(context);
        this.userService = userService;
    }

    /**
     * Looks up the user id for the submitted login first because scope resolution needs it. An
     * unknown login throws ItemNotFoundException before any password check, and the scope is
     * resolved with the last flag false, unlike virtualLogin.
     */
    @SneakyThrows
    @PostMapping(path = "/login", produces = APPLICATION_JSON_VALUE)
    public UserTokenDTO directLogin(
            @RequestBody LoginPassword password,
            @RequestParam(required = false) String backUrl,
            final HttpServletRequest httpServletRequest) {
        //find user id by name
        var userId = getBean(ProfilePageService.class)
                .findByLogin(password.getLogin())
                .map(BaseEntity::getId)
                .orElseThrow(() -> ItemNotFoundException.fromId(password.getLogin()));
        var scope = getBean(AuthScopeService.class)
                .getScopeFromRequest(httpServletRequest, userId, false);
        return userService.authorize(password, scope);
    }


    @SneakyThrows
    @GetMapping("/test")
    public UserTokenDTO authLdap(@RequestBody LoginPassword loginPassword) {
        // Takes the first server configuration that is both active and of type LDAP; with none,
        // the endpoint logs that and responds with null.
        var cfg = getBean(ServerConfigService.class)
                .getRepository().filteredFirst(
                        getContext().getDataFilterProvider().eq("active", true)
                                .and(getContext().getDataFilterProvider().eq("type", ServerTypeProvider.LDAP))
                ).orElse(null);
        if (cfg == null) {
            log.info(" NO LDAP CONFIG FOUND. return null");
            return null;
        }

        var env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + cfg.getHost() + ":" + cfg.getPort());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.REFERRAL, "follow");
        env.put(Context.SECURITY_PRINCIPAL, cfg.getUserName());
        env.put(Context.SECURITY_CREDENTIALS, cfg.getPassword());
        var ctx = new InitialLdapContext(env, null);
        getUserInfo(loginPassword.getLogin(), ctx, getSearchControls(), cfg);
        // getUserInfo catches its own exceptions, so the context is closed after any search
        // outcome; only a failure while creating the context skips this.
        ctx.close();
        return null;
    }

    /**
     * Runs one search under the base held in the configuration's server parameter and prints the
     * login and the first match's attributes to standard output. Any failure is printed as a stack
     * trace instead of being thrown.
     */
    private static UserData getUserInfo(
            String userName,
            InitialLdapContext ctx,
            SearchControls searchControls,
            ServerConfig config) {
        System.out.println("*** " + userName + " ***");
        UserData user = null;
        try {
            // the user name is passed as a filter argument so that it gets escaped
            NamingEnumeration<SearchResult> answer =
                    ctx.search(
                            config.getServerParam(),
                            "sAMAccountName={0}", new Object[]{userName}, searchControls);
            if (answer.hasMore()) {
                var sr = answer.next();
                Attributes attrs = sr.getAttributes();
                System.out.println(attrs.get("distinguishedName"));
                System.out.println(attrs.get("givenname"));
                System.out.println(attrs.get("sn"));
                System.out.println(attrs.get("mail"));
                System.out.println(attrs.get("telephonenumber"));
                // Attributes.get returns null when the entry has no thumbnailPhoto, so the
                // following get throws and control goes to the catch below.
                var img = (byte[]) attrs.get("thumbnailPhoto").get();


            } else {
                System.out.println("user not found.");
            }
            answer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return user;
    }

    /**
     * Subtree scope searches every level below the base, and the returned attributes are limited
     * to the six printed ones; link dereferencing is turned on.
     */
    private static SearchControls getSearchControls() {
        SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String[] attrIDs =
                {"distinguishedName",
                        "sn",
                        "givenname",
                        "mail",
                        "telephonenumber",
                        "thumbnailPhoto"};
        cons.setReturningAttributes(attrIDs);
        cons.setDerefLinkFlag(true);
        return cons;
    }

    /**
     * Searches only the direct children of the base, stops after 13000 milliseconds and returns at
     * most 100 entries.
     */
    private SearchControls getSimpleSearchControls() {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        searchControls.setTimeLimit(13000);
        searchControls.setCountLimit(100L);
        return searchControls;
    }


    /**
     * Логин виртуального пользователя.
     */
    @SneakyThrows
    @PostMapping(path = "/authorize_virtual_user", produces = APPLICATION_JSON_VALUE)
    public UserTokenDTO virtualLogin(
            @RequestBody LoginPassword password) {
        // Resolves the scope from the current request for the current user, with the last flag
        // true. AuthenticationService then authorizes the submitted virtual-user credentials in
        // that scope.
        var scope = getBean(AuthScopeService.class)
                .getScopeFromRequest(
                        getContext().getRequest(), getCurrentUser(), true);
        return userService.authorizeVirtual(password, scope);
    }


    /**
     * Delegates entirely to AuthenticationService.restore with the web context and returns its
     * string as a text/html body.
     */
    @SneakyThrows
    @PostMapping(path = "/restore/{login}", produces = "text/html")
    public String restore(@PathVariable("login") String login) {
        return userService.restore(login, getContext());
    }

}
