/*
 * Authenticates logins, issues tokens, and handles time-based one-time-password two-factor setup.
 * authorize and authorizeVirtual run the same sequence. Each looks up the login through
 * LoginPasswordService and turns a miss into AuthorizationFailedException. Each then finds or
 * creates the matching UserData, fetches roles for the scope, creates an access and a refresh
 * token, and records a LoginHistory row. The two differ in whether PasswordService converts the
 * password first, in the flag passed to the lookup, and in the token label. The two-factor methods
 * store a Base32 secret on the LoginPassword record, expose it as an otpauth URI for authenticator
 * apps, and derive current codes from it.
 */
package net.zalvirix.auth.service;

import de.taimos.totp.TOTP;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.entity.ActiveToken;
import net.zalvirix.auth.entity.LoginHistory;
import net.zalvirix.auth.entity.RefreshToken;
import net.zalvirix.auth.repository.LoginHistoryRepository;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.responses.Auth2FactorEnabled;
import net.zalvirix.auth.role_validator.RefreshTokenProvider;
import net.zalvirix.auth.role_validator.TokenProvider;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.auth.util.PasswordService;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.exceptions.AccessDeniedException;
import net.zalvirix.shared.exceptions.AuthorizationFailedException;
import net.zalvirix.shared.exceptions.AuthorizationNotFoundException;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.utils.bean_copier.BeanCopier;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class UserServiceImpl {

    private final UserDataRepository userRepository;
    private final TokenProvider tokenProvider;
    private final RefreshTokenProvider refreshTokenProvider;
    private final LoginHistoryRepository historyRepository;
    private final PasswordService passwordService;
    private final LoginPasswordService service;
    public UserServiceImpl(UserDataRepository userRepository, TokenProvider tokenProvider, RefreshTokenProvider refreshTokenProvider, LoginHistoryRepository historyRepository, PasswordService passwordService, LoginPasswordService service) {
        this.userRepository = userRepository;
        this.tokenProvider = tokenProvider;
        this.refreshTokenProvider = refreshTokenProvider;
        this.historyRepository = historyRepository;
        this.passwordService = passwordService;
        this.service = service;
    }

    public UserTokenDTO authorize(LoginPassword password, ScopeModel scope) {
        LoginPassword res = null;
        // The supplied password is replaced in place by PasswordService's converted form before
        // the lookup, so the caller's LoginPassword object is changed.
        password.setPassword(passwordService.toPassword(password.getPassword(), false));
        // A null result and an AccessDeniedException from the lookup both end as
        // AuthorizationFailedException carrying the login.
        try {
            res = service.findOrThrow(password, true);
            if (res == null) {
                throw new AccessDeniedException(password.getLogin());
            }
        } catch (AccessDeniedException e) {
            throw new AuthorizationFailedException(password.getLogin());
        }
        // UserData is keyed by login; a login with no UserData yet gets one created here.
        UserData userData = createNew(res);
        UserTokenDTO dto = new UserTokenDTO();
        // The response holds a copy in the shared client UserData type rather than the entity
        // itself.
        dto.setUserData(service.getBean(BeanCopier.class).copy(userData, net.zalvirix.shared.auth_client.form.UserData.class));
        log.debug("Start authorizing , creating token: {}", password.getLogin());
        List<UserRole> roles = passwordService.getRoles(res, scope);
        // The access and refresh tokens are both labelled DEFAULT and tied to the scope; the DTO's
        // expiry comes from the access token.
        ActiveToken token = tokenProvider.createToken(dto, "DEFAULT", roles, scope);
        RefreshToken refreshToken = refreshTokenProvider.createRefreshToken(dto.getUserData(), "DEFAULT", scope);
        dto.setToken(token.getToken());
        dto.setRefreshToken(refreshToken.getRefreshToken());
        // Only role names are handed to the client, not the UserRole objects.
        dto.setRoles(roles.stream().map(UserRole::getRole).collect(Collectors.toList()));
        dto.setDue(token.getDue());
        // traicing
        LoginHistory history = new LoginHistory();
        log.debug("TRacing Login history started");
        // The history row is written after both tokens exist, so it can record both values
        // alongside the user id and login.
        history.setUserDataId(userData.getId());
        history.setToken(token.getToken());
        history.setRefreshToken(refreshToken.getRefreshToken());
        history.setLogin(userData.getLogin());
        historyRepository.save(history);
        log.debug("TRacing Login history finished");
        return dto;
    }

    /**
     * Same flow as authorize, but it passes the plain password and false to the lookup (which
     * hashes it) and labels tokens "VIRTUAL". Keep the two methods in step.
     */
    public UserTokenDTO authorizeVirtual(LoginPassword password, ScopeModel scope) {
        LoginPassword res = null;
        try {
            // No PasswordService conversion happens here; the password reaches the lookup as
            // given, with false as the flag.
            res = service.findOrThrow(password, false);
            if (res == null) {
                throw new AccessDeniedException(password.getLogin());
            }
        } catch (AccessDeniedException e) {
            throw new AuthorizationFailedException(password.getLogin());
        }
        UserData userData = createNew(res);
        UserTokenDTO dto = new UserTokenDTO();
        dto.setUserData(service.getBean(BeanCopier.class).copy(userData, net.zalvirix.shared.auth_client.form.UserData.class));
        log.debug("Start authorizing , creating token: {}", password.getLogin());
        List<UserRole> roles = passwordService.getRoles(res, scope);
        // The VIRTUAL label on both tokens marks them as coming from this path rather than
        // authorize.
        ActiveToken token = tokenProvider.createToken(dto, "VIRTUAL", roles, scope);
        RefreshToken refreshToken = refreshTokenProvider.createRefreshToken(dto.getUserData(), "VIRTUAL", scope);
        dto.setToken(token.getToken());
        dto.setRefreshToken(refreshToken.getRefreshToken());
        dto.setRoles(roles.stream().map(UserRole::getRole).collect(Collectors.toList()));
        dto.setDue(token.getDue());
        // traicing
        LoginHistory history = new LoginHistory();
        log.debug("TRacing Login history started");
        history.setUserDataId(userData.getId());
        history.setToken(token.getToken());
        history.setRefreshToken(refreshToken.getRefreshToken());
        history.setLogin(userData.getLogin());
        historyRepository.save(history);
        log.debug("Tracing Login history finished");
        return dto;
    }

    /**
     * Looks up UserData by login and delegates to createUser only when absent, so repeated logins
     * reuse one record.
     */
    private UserData createNew(LoginPassword principal) {
        try {
            UserData temp = new UserData();
            temp.setLogin(principal.getLogin());
            Optional<UserData> user = userRepository.findByLogin(temp.getLogin());
            return user.orElseGet(() -> createUser(temp));
        } catch (Throwable e) {
            throw e;
        }
    }

    private UserData createUser(UserData temp) {
        // The login is copied into the email field too, so a newly created record's email equals
        // its login.
        UserData newUserData = new UserData();
        newUserData.setLogin(temp.getLogin());
        newUserData.setEmail(temp.getLogin());
        userRepository.save(newUserData);
        return newUserData;
    }

    /**
     * The first call generates a secret and saves it on the login record; later calls reuse it, so
     * the URI stays the same while the stored secret does. This method does not switch two-factor
     * on; it only reports the flag, treating null as false.
     */
    public Auth2FactorEnabled get2factorBarCodeForUser(LoginPasswordService loginPasswordService) {
        try {
            LoginPassword login = getLoginData(loginPasswordService);
            String secretKey = Optional.ofNullable(login.getTwoFactorCode()).orElseGet(this::generateSecretKey);
            if (login.getTwoFactorCode() == null) {
                login.setTwoFactorCode(secretKey);
                loginPasswordService.save(login);
            }
            String email = login.getLogin();
            String companyName = "issuer.example";
            String code = getGoogleAuthenticatorBarCode(secretKey, email, companyName);
            Auth2FactorEnabled res = new Auth2FactorEnabled();
            res.setCode(code);
            res.setEnabled(login.getTwoFactor() == null ? false : login.getTwoFactor());
            return res;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Returns null when two-factor is off or unset, and throws AuthorizationNotFoundException for
     * an unknown login.
     */
    public String getTOTPCode(LoginPasswordService service, String login) {
        try {
            LoginPassword user = service.findUserByLogin(login).orElseThrow(() -> new AuthorizationNotFoundException(" No such user: " + login));
            if (user.getTwoFactor() == null || !user.getTwoFactor()) return null;
            Base32 base32 = new Base32();
            // The stored secret is Base32 but TOTP.getOTP takes a hex key, so the bytes are
            // re-encoded; a 20-byte secret becomes a 40-character hex key.
            byte[] bytes = base32.decode(user.getTwoFactorCode());
            String hexKey = Hex.encodeHexString(bytes);
            return TOTP.getOTP(hexKey);
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Same derivation without the lookup or the two-factor check; it expects a record that already
     * holds a secret.
     */
    public String getTOTPCode(LoginPassword lp) {
        try {
            Base32 base32 = new Base32();
            byte[] bytes = base32.decode(lp.getTwoFactorCode());
            String hexKey = Hex.encodeHexString(bytes);
            return TOTP.getOTP(hexKey);
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Resolves the current caller's login through the service's utils; a missing record throws
     * AuthorizationNotFoundException with an empty message.
     */
    public LoginPassword getLoginData(LoginPasswordService service) {
        return service.findUserByLogin(service.getUtils().getLogin()).orElseThrow(() -> new AuthorizationNotFoundException(""));
    }

    /**
     * 20 random bytes are 160 bits, which Base32 writes as exactly 32 characters with no padding.
     */
    public String generateSecretKey() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        Base32 base32 = new Base32();
        return base32.encodeToString(bytes);
    }

    /**
     * URLEncoder turns spaces into plus signs, so each part has them replaced by %20, and the
     * colon is encoded too. For example, issuer x with account a b gives the label x%3Aa%20b.
     */
    public String getGoogleAuthenticatorBarCode(String secretKey, String account, String issuer) {
        try {
            return "otpauth://totp/"
                    + URLEncoder.encode(issuer + ":" + account, StandardCharsets.UTF_8).replace("+", "%20")
                    + "?secret=" + URLEncoder.encode(secretKey, StandardCharsets.UTF_8).replace("+", "%20")
                    + "&issuer=" + URLEncoder.encode(issuer, StandardCharsets.UTF_8).replace("+", "%20");
        } catch (Throwable e) {
            throw e;
        }
    }
}
