/*
 * Handles the authentication endpoints by choosing a registered AuthorizationDelegator for each
 * request and forwarding the call to it. Login, code requests, registration, blocking, logout,
 * password change, password reset and refresh each repeat the same loop: the delegators in
 * delegatorMap are asked in turn, and the first that accepts gets the call. When none accepts, the
 * method throws AuthorizationInvalidDelegator, naming the AUTH_TYPE header and the registered
 * keys. Two-factor setup, email verification and the forgot-password mail are handled directly
 * through beans fetched with getBean. The forgot flow issues a verification token that the
 * send_temporary endpoint later validates and deletes.
 */
package net.zalvirix.auth.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.config.AuthorizationDelegator;
import net.zalvirix.auth.config.AuthorizeResponse;
import net.zalvirix.auth.delegations.ldap.LdapAuthorization;
import net.zalvirix.auth.delegations.phone.PhoneAuthorizationDelegator;
import net.zalvirix.auth.delegations.simple.DefaultAuthorizationDelegator;
import net.zalvirix.auth.delegations.virtual.VirtualUserAuthorizationDelegator;
import net.zalvirix.auth.entity.RefreshToken;
import net.zalvirix.auth.exception.AuthorizationInvalidDelegator;
import net.zalvirix.auth.exception.ChangePasswordException;
import net.zalvirix.auth.exception.InvalidAuthenticatorCodeException;
import net.zalvirix.auth.exception.InvalidPhoneNumberException;
import net.zalvirix.auth.exception.LogoutException;
import net.zalvirix.auth.exception.ScopeException;
import net.zalvirix.auth.exception.VerificationException;
import net.zalvirix.auth.form.ChangePasswordForm;
import net.zalvirix.auth.form.RegistrationForm;
import net.zalvirix.auth.mail.MailSender;
import net.zalvirix.auth.model.VerificationTokenModel;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.responses.Auth2FactorEnabled;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.auth.service.LoginPasswordService;
import net.zalvirix.auth.service.ProfilePageService;
import net.zalvirix.auth.service.UserInScopeService;
import net.zalvirix.auth.service.UserServiceImpl;
import net.zalvirix.auth.service.VerificationTokenService;
import net.zalvirix.shared.annotations.security.WithRole;
import net.zalvirix.shared.auth_client.SecurityUtils;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.AuthorizationNotFoundException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins = "*")
@RequestMapping("/api/v3/auth")
public class AuthorizeControllerVersion2 extends ApplicationContext {

    // Registered delegators; the first one whose shouldAuthorize accepts the request handles it
    private static final Map<String, AuthorizationDelegator> delegatorMap = new HashMap<>();

    static {
        // Four delegators are registered here, under DEFAULT, VIRTUAL, LDAP and phone. The loops
        // iterate a HashMap, so the order in which delegators are asked follows hashing, not the
        // order of these lines. When several delegators accept a request, these lines do not
        // decide which one wins.
        registerAuthorizationDelegator("DEFAULT", new DefaultAuthorizationDelegator());
        registerAuthorizationDelegator("VIRTUAL", new VirtualUserAuthorizationDelegator());
        registerAuthorizationDelegator("LDAP", new LdapAuthorization());
        registerAuthorizationDelegator("phone", new PhoneAuthorizationDelegator());
    }

    /**
     * Passes the WebContext up to ApplicationContext, which supplies the inherited getBean,
     * getContext and getCurrentUser helpers used throughout.
     */
    public AuthorizeControllerVersion2(WebContext context) {
        super(context);

    }

    /**
     * Adds or replaces an entry in the shared static map: a second call with an existing name
     * overwrites the earlier delegator through HashMap.put. The name also appears in the
     * unsupported-type error message.
     */
    public static void registerAuthorizationDelegator(String name, AuthorizationDelegator delegator) {
        AuthorizeControllerVersion2.delegatorMap.put(name, delegator);
    }


    @PostMapping(value = "/login", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public AuthorizeResponse login(HttpServletRequest req, @RequestBody LoginPassword loginPassword) {
        // Only the first accepting delegator is called, with false as the last argument to
        // authorize. Its response is returned unchanged.
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                return delegator.authorize(req, loginPassword, getContext(), false);
            }
        }
        // Reached only when no delegator accepted. The message lists the registered names in map
        // order, for example [DEFAULT, VIRTUAL, LDAP, phone], next to the AUTH_TYPE header value.
        // When the header is absent, concatenation turns that value into the text null.
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE") + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @PostMapping(value = "/request_login/{login}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public AuthorizeResponse requestLogin(HttpServletRequest req, @PathVariable String login) {
        // The login must have phone-number shape before any delegator is asked, so a malformed
        // login fails with InvalidPhoneNumberException without reaching the loop.
        validatePhone(login);

        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                delegator.requestAuthorization(req, getContext(), login);
                // Whatever requestAuthorization does is not reflected in the reply. The caller
                // only gets a response with success set to true, once the delegator returns
                // without throwing.
                AuthorizeResponse res = new AuthorizeResponse();
                res.setSuccess(true);
                return res;
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE") + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }


    @PostMapping(value = "/request_registration/{login}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public AuthorizeResponse requestRegistration(HttpServletRequest req, @PathVariable String login) {
        // Same phone check and success-only response as requestLogin, but forwarded to
        // requestRegistration.
        validatePhone(login);
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                delegator.requestRegistration(req, getContext(), login);
                AuthorizeResponse res = new AuthorizeResponse();
                res.setSuccess(true);
                return res;
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE") + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @PostMapping(value = "/code/resend/{login}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public AuthorizeResponse resendCode(HttpServletRequest req, @PathVariable String login, @RequestParam String type) {
        // Only the login is validated; the type request parameter is passed through to resendCode
        // untouched.
        validatePhone(login);
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                delegator.resendCode(req, getContext(), login, type);
                AuthorizeResponse res = new AuthorizeResponse();
                res.setSuccess(true);
                return res;
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE") + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @PostMapping(value = "/register", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public Boolean register(HttpServletRequest req, @RequestBody RegistrationForm loginPassword, @RequestParam(required = false) Long invitationId) {

        // The scope is resolved from the request with no user id, then checked for registration
        // before any delegator runs. Any exception from checkRegistrationAllowed therefore stops
        // the call before the form reaches a delegator.
        ScopeModel scope = getBean(AuthScopeService.class).getScopeFromRequest(req, null, true);
        getBean(AuthScopeService.class).checkRegistrationAllowed(scope);

        // The form carries the scope, and the scope is also passed separately to register.
        // invitationId is optional and may be null.
        loginPassword.setScope(scope);

        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                return delegator.register(loginPassword, getContext(), scope, invitationId);
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE") + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @WithRole("ROLE_ADMIN")
    @PostMapping("/block/{user}")
    public boolean blockUser(HttpServletRequest req, @PathVariable("user") Long user) {
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                // Passes true, together with the user id from the path, to the delegator's
                // blockUser and returns its result.
                return delegator.blockUser(true, user, getContext());
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE") + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @GetMapping("/2factCode")
    public Auth2FactorEnabled get2FactCode() {
        // Delegates entirely to UserServiceImpl.get2factorBarCodeForUser, handing it the
        // LoginPasswordService bean; no request data is read here.
        UserServiceImpl userService = getBean(UserServiceImpl.class);
        return userService.get2factorBarCodeForUser(getBean(LoginPasswordService.class));
    }

    @PostMapping("/2factCode")
    public Auth2FactorEnabled set2FactEnabled(@RequestBody Auth2FactorEnabled request) {
        UserServiceImpl userService = getBean(UserServiceImpl.class);
        // Loads the credentials for the login reported by SecurityUtils. A missing record throws
        // ItemNotFoundException with an empty id.
        LoginPassword lp = getBean(LoginPasswordService.class).findUserByLogin(getBean(SecurityUtils.class).getLogin()).orElseThrow(() -> ItemNotFoundException.fromId(""));

        // Enabling requires a matching authenticator code. With no stored secret the expected code
        // stays null and the request is refused; otherwise the computed TOTP code must equal the
        // submitted one, ignoring case. Disabling skips this check entirely.
        if (request.getEnabled()) {
            String code = lp.getTwoFactorCode() == null ? null : userService.getTOTPCode(lp);
            if (code == null || !code.equalsIgnoreCase(request.getCode())) {
                throw new InvalidAuthenticatorCodeException("global.exceptions.invalid_code");
            }
        }


        // The response echoes the stored secret from getTwoFactorCode and the requested flag. The
        // flag is then written to the record, which is saved through the service's repository.
        Auth2FactorEnabled res = new Auth2FactorEnabled();
        res.setCode(lp.getTwoFactorCode());
        res.setEnabled(request.getEnabled());
        lp.setTwoFactor(request.getEnabled());

        getBean(LoginPasswordService.class).getRepository().save(lp);

        res.setEnabled(request.getEnabled());
        return res;
    }

    @PostMapping("/logout")
    public String logout(HttpServletRequest req) {
        // The scope is resolved for the current user before the loop. The token handed to logout
        // comes from SecurityUtils, not from the request.
        ScopeModel scope = getBean(AuthScopeService.class).getScopeFromRequest(req, getCurrentUser(), false);

        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                try {
                    return String.valueOf(delegator.logout(getBean(SecurityUtils.class).get().getToken(), getContext(), scope));
                } catch (AuthorizationNotFoundException exception) {
                    throw new LogoutException("No token on request. cannot logout");
                }
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE") + " supported types: " +
                Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @PostMapping("/password/reset")
    public String changePassword(HttpServletRequest req, @RequestBody ChangePasswordForm form) {
        // The resolved scope is both stored on the form and passed alongside it to changePassword.
        ScopeModel scope = getBean(AuthScopeService.class).getScopeFromRequest(req, getCurrentUser(), false);
        form.setScope(scope);
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                try {
                    return String.valueOf(delegator.changePassword(req, getContext(), form, scope));
                } catch (AuthorizationNotFoundException exception) {
                    // The failure carries a message key and the current user's email, read again
                    // from SecurityUtils when the exception occurs.
                    throw new ChangePasswordException("global.change_password.not_possible.wrong_auth", this.getContext().getBean(SecurityUtils.class).get().getUserData().getEmail());
                }
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE") + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @PostMapping("/password/forgot/{login}")
    public void forgot(@PathVariable(value = "login") String login) {
        // An unknown login fails with ItemNotFoundException carrying that login. Otherwise a
        // verification token is saved for the user, with 30 passed to saveToken, and is mailed as
        // part of a reset link.
        UserData userData = getContext().getBean(ProfilePageService.class).findByLogin(login).orElseThrow(() -> ItemNotFoundException.fromId(login));
        VerificationTokenModel verificationToken = getBean(VerificationTokenService.class).saveToken(userData, 30);
        generateForgotAndSendForgotMessage(userData, verificationToken);
    }

    @PostMapping("/password/send_temporary")
    public String resetPassword(HttpServletRequest req, @RequestParam("login") String login, @RequestParam("token") String token) {
        // The token is validated first; then its owner's login must equal the login parameter. A
        // mismatch throws ItemNotFoundException with the token as id, so a token issued for one
        // account is refused for another.
        getBean(VerificationTokenService.class).validateVerificationToken(token);
        if (!login.equals(getBean(VerificationTokenService.class).getByToken(token).getUserData().getLogin()))
            throw ItemNotFoundException.fromId(token);
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                try {
                    String restore = String.valueOf(delegator.forgetPassword(req, getContext(), login));
                    // The token is deleted only after forgetPassword returns. If the delegator
                    // throws, the token stays stored.
                    getBean(VerificationTokenService.class).deleteToken(token);
                    return restore;
                } catch (AuthorizationNotFoundException exception) {
                    // Here AuthorizationNotFoundException is mapped to the same LogoutException
                    // that logout uses.
                    throw new LogoutException("No token on request. cannot logout");
                }
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE") + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @PostMapping("/verification/verify_scope")
    public Boolean verify(@RequestParam("token") String token, @RequestParam("scope") String scopeName) {
        // The token is validated, then loaded. A null verified flag counts as not yet verified;
        // only an explicit true raises VerificationException.
        getBean(VerificationTokenService.class).validateVerificationToken(token);
        VerificationTokenModel tokenModel = getBean(VerificationTokenService.class).getByToken(token);
        UserData userData = tokenModel.getUserData();
        if (Objects.nonNull(userData.getVerified()) && userData.getVerified()) {
            throw new VerificationException("global.exceptions.user_already_verified");
        }
        userData.setVerified(true);
        getBean(UserDataRepository.class).save(userData);

        // After the user is saved as verified, the token is not deleted. Instead, its expiration
        // date is moved to the current time and it is saved again.
        tokenModel.setExpirationDate(new Date());
        getBean(VerificationTokenService.class).save(tokenModel);
        return true;
    }

    @PostMapping("/verification/resend")
    public Boolean resendVerification(@RequestParam("email") String email, @RequestParam("scope") String scopeName) {
        // The email parameter is used as the login for the lookup, and the scope is looked up by
        // name together with that user's id.
        UserData userData = getBean(ProfilePageService.class).findByLogin(email).orElseThrow(() -> ItemNotFoundException.fromId(email));
        ScopeModel scope = getBean(AuthScopeService.class).findByName(scopeName, userData.getId(), false);
        // The user must already belong to the scope. Otherwise ScopeException stops the call
        // before any tokens are touched.
        if (!getBean(UserInScopeService.class).isRelationExist(userData, scope)) {
            throw new ScopeException("global.exception.user_not_in_scope");
        }
        // The user's active tokens are deleted before UserInScopeService sends the new
        // verification email.
        getBean(VerificationTokenService.class).deleteActiveTokens(userData);
        getBean(UserInScopeService.class).sendVerificationEmail(scope, userData);
        return true;
    }

    private void generateForgotAndSendForgotMessage(UserData userData, VerificationTokenModel verificationToken) {
        // Builds the reset link from the scope URL, the configured reset path and two query
        // parameters. Take scope URL U, login L, token T and no app.password.reset.path set: the
        // link is U/forgot_password?login=L&token=T.
        ScopeModel scope = getBean(AuthScopeService.class).getScopeFromRequest(getContext().getRequest(), userData.getId(), false);
        String url = scope.getUrl() + getPasswordForgotPath() + "?login=" + userData.getLogin() + "&token=" + verificationToken.getToken();
        // The template is chosen by the user's preferred language, so en gives
        // en/forgot_password.html, and it receives the link as passwordLink. The subject is
        // translated into the same language, and the mail goes only to the user's email.
        String path = userData.getPreferredLanguage() + "/forgot_password.html";
        Map<String, String> templateParameters = new HashMap<>();
        templateParameters.put("passwordLink", url);
        String content = getBean(MailSender.class).processHtmlTemplate(path, templateParameters);
        String title = getContext().getMessageTranslation("email.forgot_password.title", userData.getPreferredLanguage());
        getBean(MailSender.class).sendMail(Collections.singletonList(userData.getEmail()), content, title);
    }

    @PostMapping(value = "/refresh", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public AuthorizeResponse refresh(HttpServletRequest req, @RequestBody RefreshToken refreshToken) {
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                // Only the token string from the body is forwarded, together with the request and
                // the context.
                return delegator.refreshToken(req, refreshToken.getRefreshToken(), getContext());
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE") + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }



    private String getBaseUrl() {
        return getContext().getEnv("app.settings.site.self.ui");
    }

    private String getPasswordForgotPath() {
        return getContext().getEnv("app.password.reset.path", "/forgot_password");
    }

    private void validatePhone(String phone) {
        // The pattern accepts an optional + with one to three digits and an optional space. Then
        // comes a three-digit area code, with or without parentheses, followed by three and four
        // digits, each group optionally preceded by a hyphen, space or dot. For example, +1 (555)
        // 123-4567 and 5551234567 both match, while 555-1234 does not.
        Pattern pattern = Pattern.compile("^(\\+\\d{1,3}( )?)?((\\(\\d{3}\\))|\\d{3})[- .]?\\d{3}[- .]?\\d{4}$");
        // String.valueOf turns a null login into the text null, which fails the pattern, so null
        // is rejected like any malformed number.
        boolean matches = pattern.matcher(String.valueOf(phone)).matches();
        if (!matches) {
            throw new InvalidPhoneNumberException("invalid.phone.number.format");
        }
    }
}
