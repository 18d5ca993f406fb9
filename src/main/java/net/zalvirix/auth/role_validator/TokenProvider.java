/*
 * Issues and revokes access tokens as signed JWTs stored as ActiveToken records. createToken
 * reuses a user's active, unexpired token for the same type and scope if one exists. Otherwise it
 * builds a JWT carrying roles, identity, scope name and language, signs it with the scope's secret
 * key and saves it. removeAuthToken finds a token by value, scope and type, closes it, then closes
 * its refresh token through RefreshTokenProvider. RefreshTokenProvider also reuses the ISSUER and
 * USER_EMAIL constants.
 */
package net.zalvirix.auth.role_validator;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.entity.ActiveToken;
import net.zalvirix.auth.exception.LogoutException;
import net.zalvirix.auth.repository.ActiveTokensRepo;
import net.zalvirix.auth.repository.SubscriptionRepo;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.responses.SettingsProvider;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.auth.service.ActiveTokenService;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.repository.AbstractDataFilter;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TokenProvider extends ApplicationContext {
    /**
     * Claim names written into tokens; anything reading these tokens must use the same keys.
     */
    public static final String AUTHORITIES_KEY = "groups";
    public static final String USER_ID = "user_id";
    public static final String USER_EMAIL = "email";
    public static final String USER_LOGIN = "bid";
    public static final String USER_SCOPE = "s";
    public static final String USER_INNER_NUMBER = "userDataId";
    public static final String ISSUER = "usb";
    public static final String PURCHASES = "prchs";
    public static final String LANG = "lang";

    final UserDataRepository userRepository;
    final SubscriptionRepo subscriptionRepo;

    public TokenProvider(WebContext context, UserDataRepository userRepository, SubscriptionRepo subscriptionRepo) {
        super(context);
        this.userRepository = userRepository;
        this.subscriptionRepo = subscriptionRepo;
    }

    public ActiveToken createToken(UserTokenDTO userTokenDTO, String type, List<UserRole> roleList, ScopeModel scope) {


        ActiveTokensRepo activeTokensRepo = getBean(ActiveTokensRepo.class);

        ActiveToken activeToken = activeTokensRepo
                .findFirstByUserDataIdAndActiveIsTrueAndDueGreaterThanAndTypeAndScope(userTokenDTO.getUserData().getId(), new Date(), type, scope)
                .orElse(null);

        // On reuse, the same token string and due date come back, roleList is not re-applied, and
        // the DTO's due is left unchanged.
        if(activeToken != null){
            return activeToken;
        }

        Calendar validity = Calendar.getInstance();
        validity.setTime(new Date());    // token period in minutes
        // Minutes come from the scope rule when it gives a positive value; with a rule duration of
        // 30, a token made at 10:00 expires at 10:30.
        validity.add(Calendar.MINUTE, getTokenValidity(scope));
        // The expiry is also written back into the caller's DTO.
        userTokenDTO.setDue(validity.getTime());

        log.debug("We start Jwts Building...   {}, \n --> roles \n {} ", userTokenDTO.getUserData(), roleList);

        // Roles are stored as a list of role-name strings. Keys.hmacShaKeyFor requires the UTF-8
        // bytes of scope.getSecretKey() to be at least 256 bits long.
        String token = Jwts
                .builder()
                .setSubject(userTokenDTO.getUserData().getEmail())
                .setIssuer(ISSUER)
                .claim(TokenProvider.AUTHORITIES_KEY, roleList.stream().map(UserRole::getRole).collect(Collectors.toList()))
                .claim(TokenProvider.USER_ID, userTokenDTO.getUserData().getId())
                .claim(TokenProvider.USER_EMAIL, userTokenDTO.getUserData().getEmail())
                .claim(TokenProvider.USER_LOGIN, userTokenDTO.getUserData().getLogin())
                .claim(TokenProvider.USER_SCOPE, scope.getName())
                .claim(TokenProvider.LANG, getLanguage(userTokenDTO))
                .signWith(Keys.hmacShaKeyFor(scope.getSecretKey().getBytes(StandardCharsets.UTF_8))).setExpiration(validity.getTime()).compact();

        ActiveToken newToken = new ActiveToken();
        newToken.setToken(token);
        newToken.setActive(Boolean.TRUE);
        newToken.setDue(validity.getTime());
        newToken.setType(type);
        // The stored owner is userTokenDTO.getUserId(), while the reuse lookup above queries by
        // getUserData().getId(), so both must hold the same id for a later call to find this
        // token.
        newToken.setUserDataId(userTokenDTO.getUserId());
        newToken.setScope(scope);

        return activeTokensRepo.save(newToken);
    }

    /**
     * SettingsProvider is requested with a null fallback, so without such a bean the language is
     * "en". With the bean, findUserSetting must return a non-null setting, or getLanguage throws
     * NullPointerException.
     */
    private String getLanguage(UserTokenDTO userTokenDTO){

        SettingsProvider settingsProvider = getContext().getWebContext().getBean(SettingsProvider.class, null);
        return settingsProvider == null ? "en" : settingsProvider.findUserSetting(userTokenDTO.getUserId()).getLanguage();
    }

    /**
     * Throws LogoutException when no token matches value, scope and type. The active flag is not
     * checked, so an already closed token gets a new closed date. Its linked refresh token is
     * closed afterwards, and a null link is ignored by removeRefreshToken.
     */
    public void removeAuthToken(String token, String type, ScopeModel scope) {

        ActiveTokenService tokenService = getBean(ActiveTokenService.class);
        AbstractDataFilter<ActiveToken> spec = getBean(ActiveTokenService.class).getFilterImpl().eq("token", token);
        spec = spec.and(getBean(ActiveTokenService.class).getFilterImpl().eq("scope", scope));
        spec = spec.and(getBean(ActiveTokenService.class).getFilterImpl().eq("type", type));

        ActiveToken item = tokenService
                .getRepository()
                .filteredFirst(spec)
                .orElseThrow(() -> new LogoutException("Token not exist for type: " + type));
        item.setActive(Boolean.FALSE);
        item.setClosed(new Date());
        tokenService.save(item);
        getBean(RefreshTokenProvider.class).removeRefreshToken(item.getRefreshToken());
    }

    private String getSecretKey(){
        return getContext().getEnv("dennis.systems.security.secret");
    }

    /**
     * A missing rule, or a null, zero or negative duration such as 0, falls through to the
     * configured validity. Unlike the refresh validity, that setting has no default here.
     */
    private int getTokenValidity(ScopeModel scope){

        if(Objects.nonNull(scope.getScopeRule())) {
            Integer duration = scope.getScopeRule().getTokenDuration();
            if (duration != null && duration > 0) {
                return duration;
            }
        }
        return getContext().getEnv("dennis.systems.security.validity");
    }

}
