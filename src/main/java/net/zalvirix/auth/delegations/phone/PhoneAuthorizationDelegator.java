/*
 * Implements sign-in and sign-up by one-time numeric codes, picked when the AUTH_TYPE header
 * equals "phone". requestAuthorization and requestRegistration get a code from createCode, which
 * reuses an unexpired code of the same type or saves a new six-digit one; sending it is skipped
 * when SMS sending is disabled. authorize accepts a login whose submitted password equals an
 * unexpired stored code, and refreshToken re-enters authorize with the code check turned off.
 * register accepts a form whose password equals the temp account's code, then swaps in a random
 * password before calling the parent registration. Password change and recovery always throw, and
 * every lifetime or delay comes from environment settings with built-in defaults.
 */
package net.zalvirix.auth.delegations.phone;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.TwillioClient;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.config.AuthorizeResponse;
import net.zalvirix.auth.delegations.simple.DefaultAuthorizationDelegator;
import net.zalvirix.auth.delegations.simple.SimplePhoneAuthorization;
import net.zalvirix.auth.entity.RefreshToken;
import net.zalvirix.auth.exception.PhoneAuthorizationCodeException;
import net.zalvirix.auth.form.ChangePasswordForm;
import net.zalvirix.auth.form.RegistrationForm;
import net.zalvirix.auth.model.PhoneAuthorizationCodes;
import net.zalvirix.auth.model.TempAccount;
import net.zalvirix.auth.repository.PhoneAuthorizationCodeRepo;
import net.zalvirix.auth.repository.TempAccountRepo;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.service.LoginPasswordService;
import net.zalvirix.auth.service.PhoneAuthorizationCodeService;
import net.zalvirix.auth.service.ProfilePageService;
import net.zalvirix.auth.service.RefreshTokenService;
import net.zalvirix.auth.service.TempAccountService;
import net.zalvirix.auth.util.PasswordService;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.AccessDeniedException;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.exceptions.StatusException;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.service.ScopeService;
import net.zalvirix.shared.servers.providers.ServerTypeProvider;
import net.zalvirix.shared.servers.repository.ServerConfigRepo;

import org.springframework.http.HttpStatus;

/**
 * Methods not overridden here fall back to DefaultAuthorizationDelegator; the overrides below
 * replace password handling with code handling.
 */
@Slf4j
public class PhoneAuthorizationDelegator extends DefaultAuthorizationDelegator {

    /**
     * shouldAuthorize compares the AUTH_TYPE header against this value, case-sensitively.
     */
    public static final String AUTH_TYPE_PHONE = "phone";

    @Override
    public AuthorizeResponse authorize(HttpServletRequest request, LoginPassword password, WebContext.LocalWebContext context, boolean isRefreshAuth) {
        // The code must match on login, on being equal to the password field and on an expiry
        // later than now; type is not in this filter, so an unexpired code of either type passes,
        // and a miss throws with the submitted code as its message.
        PhoneAuthorizationCodeRepo repo = context.getBean(PhoneAuthorizationCodeRepo.class);
        // A refresh has no code: its refresh token was validated instead.
        if (!isRefreshAuth)
            repo
                .filteredFirst(
                        context.getDataFilterProvider().eq("login", password.getLogin())
                                .and(context.getDataFilterProvider().eq("code", password.getPassword()))
                                .and(context.getDataFilterProvider().greater("expiryDate", new Date())))
                .orElseThrow(() -> new AuthorizationFailedException(password.getPassword()));
        // The user is loaded only after the code check, so a wrong code fails before any user
        // lookup.
        UserData userData = context.getBean(UserDataRepository.class)
                .filteredFirst(context.getDataFilterProvider().eq("login", password.getLogin()))
                .orElseThrow(() -> ItemNotFoundException.fromId(password.getLogin()));
        ScopeService service = context.getBean(ScopeService.class);
        // Scope comes from the AUTH_SCOPE header and is resolved for this user's id.
        ScopeModel scope = service.findByName(request.getHeader("AUTH_SCOPE"), userData.getId(), true);
        // The blocked check also runs on the refresh path, so a blocked user cannot renew tokens.
        if (userData.getBlocked()) {
            throw new AuthorizationFailedException("global.app.user_blocked");
        }
        UserTokenDTO auth = new SimplePhoneAuthorization().authorize(password, context, scope, isRefreshAuth);
        return AuthorizeResponse.of(auth, false);
    }

    @Override
    public AuthorizeResponse refreshToken(HttpServletRequest request,String refreshToken, WebContext.LocalWebContext context) {
        // Order matters here: token, then a user that is not deleted, then scope, then token
        // validation against that scope, and only then a fresh authorize.
        RefreshToken token = context.getBean(RefreshTokenService.class).findByToken(refreshToken);
        ProfilePageService profilePageService = context.getBean(ProfilePageService.class);
        UserData user = profilePageService
                .filteredFirst(profilePageService.getFilterImpl()
                        .id(token.getUserDataId())
                        .and(profilePageService.getNotDeletedQuery()))
                .orElseThrow(() -> ItemNotFoundException.fromId(token.getUserDataId()));
        ScopeService service = context.getBean(ScopeService.class);
        ScopeModel scope = service.findByName(request.getHeader("AUTH_SCOPE"), user.getId(), true);
        context.getBean(RefreshTokenService.class).validateRefreshToken(token, scope);
        LoginPassword password = context.getBean(LoginPasswordService.class).findUserByLogin(user.getLogin())
                .orElseThrow(() -> ItemNotFoundException.fromId("Login Password not found: " + user.getLogin()));
        // Passing true skips the code lookup in authorize, because no SMS code exists on a refresh
        // and the refresh token was already validated above.
        return authorize(request, password, context, true);
    }

    @Override
    public boolean shouldAuthorize(HttpServletRequest request, WebContext.LocalWebContext context) {
        // Any other value, including a missing header, returns false so another delegator can
        // handle the request.
        if (request.getHeader("AUTH_TYPE") == null || !AUTH_TYPE_PHONE.equals(request.getHeader("AUTH_TYPE"))) {
            log.debug("Header AUTH-TYPE declares not to use DefaultAuthorizationDelegator");
            return false;
        }
        log.debug("Header AUTH-TYPE declares to use DefaultAuthorizationDelegator");
        // An active LDAP server config makes this throw instead of returning false, so a phone
        // request fails outright rather than falling through to another delegator.
        Object ldapConfig = context.getBean(ServerConfigRepo.class).filteredFirst(context
                .getDataFilterProvider()
                .eq("active", true)
                .and(context.getDataFilterProvider().eq("type", ServerTypeProvider.LDAP))).orElse(null);
        if (ldapConfig != null) {
            throw new AuthorizationFailedException("LDAP CONFIG is active. Default authorization is not possible");
        }
        return true;
    }

    @Override
    protected void validateForm(RegistrationForm form, WebContext.LocalWebContext context, ScopeModel scope, Long invitationId) {
        // not required for phone registration
    }


    @Override
    public boolean register(RegistrationForm form, WebContext.LocalWebContext context, ScopeModel scope, Long invitationId) {
        TempAccountService service = context.getBean(TempAccountService.class);
        // The form's email field carries the login that requestRegistration stored on the temp
        // account.
        TempAccount tempAccount = service
                .getRepository()
                .filteredFirst(context.getDataFilterProvider().eq("login", form.getEmail()))
                .orElseThrow(() -> ItemNotFoundException.fromId(form.getEmail()));
        // The form password holds the code the user received; a null password makes
        // equalsIgnoreCase return false, which leads to the BAD_REQUEST below.
        if (tempAccount.getCode().equalsIgnoreCase(form.getPassword())) {
            // A random 15-character password replaces the code, so the code itself is never stored
            // as the account password.
            String newPwd = context.getBean(PasswordService.class).generateRandomPassword(15);
            form.setPassword(newPwd);
            form.setRepeatPassword(newPwd);
            super.register(form, context, scope, invitationId);
            // The temp account is enabled only after the parent registration returns; if that call
            // throws, the account stays disabled.
            tempAccount.setEnabled(true);
            service.save(tempAccount);
            return true;
        }
        throw new StatusException("user.not_verified.error", HttpStatus.BAD_REQUEST);
    }

    @Override
    public boolean changePassword(HttpServletRequest req, WebContext.LocalWebContext context, ChangePasswordForm loginPassword, ScopeModel scopeModel) {
        // Phone accounts have no user-chosen password, so this always rejects.
        throw new AccessDeniedException("global.phone_authorization_is_not_able_to_change_password");
    }

    @Override
    public String forgetPassword(HttpServletRequest req, WebContext.LocalWebContext context, String login) {
        // Always rejects, for the same reason as changePassword.
        throw new AccessDeniedException("global.phone_authorization_is_not_able_to_restore");
    }

    @Override
    public boolean requestAuthorization(HttpServletRequest req, WebContext.LocalWebContext context, String login) {
        String scopeName = req.getHeader("AUTH_SCOPE");
        ScopeService scopeService = context.getBean(ScopeService.class);
        // The scope is looked up by exact name, and an unknown name throws ItemNotFoundException.
        ScopeModel scopeModel = scopeService.getRepository().filteredFirst(
                        scopeService.getFilterImpl().eq("name", scopeName))
                .orElseThrow(() -> ItemNotFoundException.fromId(scopeName));
        // A scope with no rule is treated the same as one that forbids phone operations.
        if (scopeModel.getScopeRule() == null || !scopeModel.getScopeRule().getAllowPhoneOperations()) {
            throw new AuthorizationFailedException("global.scope_does_not_allow_phone_operations");
        }
        UserData userData = context.getBean(UserDataRepository.class).findByLogin(login).orElseThrow(() -> ItemNotFoundException.fromId(login));
        if (userData.getBlocked()) {
            throw new AccessDeniedException("global.user_is_blocked");
        }
        // The code is saved even when SMS sending is off, so it can still be checked by authorize.
        String code = createCode(login, context, "request_authorization");
        if (context.getBean(PhoneAuthorizationCodeService.class).isSendSmsEnabled()){
            sendCode("request_authorization", code, userData, context);
        }
        return true;
    }

    @Override
    public boolean requestRegistration(HttpServletRequest req, WebContext.LocalWebContext context, String login) {
        // Validation runs first, so a rejected login leaves no temp account or code behind.
        validatePhoneRegistration(req, context, login);
        TempAccountService serviceTempAccount = context.getBean(TempAccountService.class);
        // checking if this account requested registration request
        boolean existing = serviceTempAccount.getRepository()
                .exists(context.getDataFilterProvider().eq("login", login));
        if (existing) {
            throw new StatusException("global.app_request_was_already_done", HttpStatus.BAD_REQUEST);
        }
        String code = createCode(login, context, "request_registration");
        TempAccount account = new TempAccount();
        account.setLogin(login);
        account.setCode(code);
        account.setEnabled(false);
        // Default lifetime is 60 * 24 = 1440 minutes, so a temp account lasts one day unless the
        // setting overrides it.
        account.setExpiryDate(getAccountExpiry(context));
        serviceTempAccount.save(account);
        // This UserData is never saved; it exists only to carry the login as the destination for
        // sendCode.
        UserData data = new UserData();
        data.setLogin(login);
        if (context.getBean(PhoneAuthorizationCodeService.class).isSendSmsEnabled()){
            sendCode("request_registration", code, data, context);
        }
        return true;
    }

    @Override
    public boolean resendCode(HttpServletRequest req, WebContext.LocalWebContext context, String login, String type) {
        PhoneAuthorizationCodeRepo repo = context.getBean(PhoneAuthorizationCodeRepo.class);
        // The throttle looks at any unexpired code for the login, of either type. Example: with a
        // code last updated at minute 0 and the default 3-minute delay, a resend at minute 2
        // throws, and one at minute 3 or later proceeds.
        PhoneAuthorizationCodes phoneAuthorizationCode = repo.filteredFirst(
                context.getDataFilterProvider().eq("login", login)
                        .and(context.getDataFilterProvider().greater("expiryDate", new Date()))).orElse(null);
        if (Objects.nonNull(phoneAuthorizationCode)) {
            Date codeResendTime = getCodeResendTime(phoneAuthorizationCode.getUpdated(), context);
            Date now = new Date();
            if (now.before(codeResendTime)) {
                throw new PhoneAuthorizationCodeException("resend.code.failed.insufficient.time.since.last.send");
            }

        }
        if ("request_authorization".equals(type)) {
            // This re-runs the full authorization request, so createCode returns the same
            // unexpired code and refreshes its updated time, restarting the resend delay.
            return requestAuthorization(req, context, login);
        } else if ("request_registration".equals(type)) {
            // validatePhoneRegistration rejects logins that already have a UserData, so a resend
            // cannot target a finished registration.
            validatePhoneRegistration(req, context, login);
            TempAccount account = context.getBean(TempAccountService.class).findByLogin(login);
            // createCode returns the stored code while it is unexpired, so the temp account's code
            // and the code register compares against stay equal.
            String code = createCode(login, context, "request_registration");
            account.setCode(code);
            context.getBean(TempAccountRepo.class).save(account);
            UserData data = new UserData();
            data.setLogin(login);
            if (context.getBean(PhoneAuthorizationCodeService.class).isSendSmsEnabled()){
                sendCode("request_registration", code, data, context);
            }
            return true;
        }
        throw new PhoneAuthorizationCodeException("unsupported.type: " + type);
    }

    /**
     * Sends verification code to login via the Twillio client
     */
    public void sendCode(String type, String code, UserData userData, WebContext.LocalWebContext context) {
        // A new client is built on every send from the shared web context.
        TwillioClient client = new TwillioClient(context.getWebContext());
        client.send(getMessage(code, userData, context), userData.getLogin());
    }

    /**
     * Message which is sent
     */
    public String getMessage(String code, UserData userData, WebContext.LocalWebContext context) {
        // Example: code "042917" gives the message "code is 042917".
        return "code is " + code;
    }

    /**
     * Returns the still valid code of the given type or generates a new one
     */
    public String createCode(String login, WebContext.LocalWebContext context, String type) {
        // The lookup is per type, so a login can hold one authorization code and one registration
        // code at the same time.
        PhoneAuthorizationCodeRepo repo = context.getBean(PhoneAuthorizationCodeRepo.class);
        PhoneAuthorizationCodes existing = repo.filteredFirst(
                        context.getDataFilterProvider().eq("login", login)
                                .and(context.getDataFilterProvider().greater("expiryDate", new Date())
                                        .and(context.getDataFilterProvider().eq("type", type))))
                .orElseGet(PhoneAuthorizationCodes::new);
        if (existing.getId() != null) {
            // Reusing a code refreshes only its updated time and leaves its expiry as it was, so
            // repeated requests never lengthen a code's life.
            existing.setUpdated(new Date());
            repo.save(existing);
            return existing.getCode();
        } else {
            // Six characters drawn from the ten digits, kept as a String so leading zeros such as
            // "007315" survive.
            existing.setCode(PasswordService.generateRandomKey(6, "0123456789"));
            existing.setExpiryDate(getExpireDate(context));
            existing.setLogin(login);
            existing.setUpdated(new Date());
            existing.setType(type);
            repo.save(existing);
            return existing.getCode();
        }
    }

    public Date getExpireDate(WebContext.LocalWebContext context) {
        Calendar calendar = Calendar.getInstance();
        // Counts from the current time and defaults to 15 minutes, so a code saved now expires 15
        // minutes later.
        calendar.add(Calendar.MINUTE, context.getEnv("global.app.phone_sms_duration_in_minutes", 15));
        return calendar.getTime();
    }

    public Date getAccountExpiry(WebContext.LocalWebContext context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MINUTE, context.getEnv("global.app.temp.account.expiry.duration", 60 * 24));
        return calendar.getTime();
    }

    public Date getCodeResendTime(Date date, WebContext.LocalWebContext context){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The date passed in is a code's updated time, which createCode sets on every save, so the
        // delay is counted from the most recent request or resend.
        calendar.add(Calendar.MINUTE, context.getEnv("global.app.phone.code.resend.delay.minutes", 3));
        return calendar.getTime();
    }
    
    private void validatePhoneRegistration(HttpServletRequest req, WebContext.LocalWebContext context, String login) {
        // Only this local copy is trimmed; callers keep using the untrimmed login to save temp
        // accounts and codes.
        login = login.trim();
        String scopeName = req.getHeader("AUTH_SCOPE");
        ScopeService scopeService = context.getBean(ScopeService.class);
        ScopeModel scopeModel = scopeService.getRepository().filteredFirst(
                        scopeService.getFilterImpl().eq("name", scopeName))
                .orElseThrow(() -> ItemNotFoundException.fromId(scopeName));
        // Registration needs a scope rule that allows both phone operations and registration.
        if (scopeModel.getScopeRule() == null || !scopeModel.getScopeRule().getAllowPhoneOperations()
                || !scopeModel.getScopeRule().getRegistrationAllowed()) {
            throw new AuthorizationFailedException("global.scope_does_not_allow_phone_operations_to_register");
        }
        // The setting is a list of prefixes separated by whitespace, and "*" or an empty value
        // turns the check off. Example: with "+44 +49", the login "+4915..." matches "+49" and
        // passes, while "+3361..." is rejected.
        String allowedCountryCodes = context.getEnv("global.app.allowed.country.codes.for.registration", "*");
        if (!allowedCountryCodes.equals("*") && !allowedCountryCodes.isEmpty()) {
            boolean isAllowed = Arrays.stream(allowedCountryCodes.split("\\s+"))
                    .anyMatch(login::startsWith);
            if (!isAllowed) {
                throw new AccessDeniedException("global.registration_not_allowed_for_country_code");
            }
        }
        // An existing user with this login blocks registration, which also stops resendCode from
        // issuing registration codes for that login.
        UserData userData = context.getBean(UserDataRepository.class).findByLogin(login).orElse(null);
        if (userData != null) {
            throw new AccessDeniedException("global.user_is_already_registered");
        }
    }
}
