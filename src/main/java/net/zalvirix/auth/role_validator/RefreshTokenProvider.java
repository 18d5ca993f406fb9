/*
 * Issues and revokes refresh tokens stored as RefreshToken records. createRefreshToken first
 * closes the user's open refresh token for the same type and scope, together with the ActiveToken
 * linked to it. It then signs a new JWT with the scope's refresh key and saves it as an active
 * record with its expiry. removeRefreshToken marks a given token inactive and closed through
 * RefreshTokenService, and TokenProvider calls it when an access token is logged out.
 */
package net.zalvirix.auth.role_validator;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.entity.ActiveToken;
import net.zalvirix.auth.entity.RefreshToken;
import net.zalvirix.auth.form.UserInScopeForm;
import net.zalvirix.auth.repository.ActiveTokensRepo;
import net.zalvirix.auth.repository.RefreshTokenRepository;
import net.zalvirix.auth.service.RefreshTokenService;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.auth_client.form.UserData;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.service.PaginationService;
import net.zalvirix.shared.repository.AbstractDataFilter;
import net.zalvirix.shared.scopes.model.ScopeModel;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@DataRetrieverDescription(model = RefreshToken.class, form = UserInScopeForm.class, repo = RefreshTokenRepository.class)
public class RefreshTokenProvider extends PaginationService<RefreshToken> {

    private final RefreshTokenRepository refreshTokenRepository;
    private final ActiveTokensRepo activeTokensRepo;

    public RefreshTokenProvider(WebContext context, RefreshTokenRepository refreshTokenRepository, ActiveTokensRepo activeTokensRepo) {
        super(context);
        this.refreshTokenRepository = refreshTokenRepository;
        this.activeTokensRepo = activeTokensRepo;
    }


    public RefreshToken createRefreshToken(UserData user, String tokenType, ScopeModel scope){

        //check if refresh token  is active in db
        RefreshToken existingToken = getActive(user.getId(), tokenType, scope);
        // Closing the old pair before issuing means TokenProvider.createToken no longer reuses the
        // linked access token, since that lookup requires active to be true.
        if(existingToken != null) {
            existingToken.setActive(false);
            existingToken.setClosed(new Date());

            ActiveToken activeToken = activeTokensRepo.findByRefreshTokenId(existingToken.getId()).orElse(null);
            if (activeToken != null){

                activeToken.setActive(false);
                activeToken.setClosed(new Date());
                activeTokensRepo.save(activeToken);
            }

            refreshTokenRepository.save(existingToken);
        }


        Calendar validity = Calendar.getInstance();
        validity.setTime(new Date());
        // Validity is in minutes. With the default of 10000, a token expires 6 days, 22 hours and
        // 40 minutes after creation.
        validity.add(Calendar.MINUTE, getRefreshTokenValidity());

        log.debug("We start refresh Jwts Building...");

        // The email is the subject, and login, type and the whole scope object go in as claims.
        // The random UUID id makes each token string distinct even for the same user and instant.
        // Keys.hmacShaKeyFor requires the UTF-8 bytes of the refresh secret to be at least 256
        // bits long.
        String refreshTokenValue = Jwts.builder()
                .setSubject(user.getEmail())
                .setIssuer(TokenProvider.ISSUER)
                .setId(UUID.randomUUID().toString())
                .claim("scope", scope)
                .claim(TokenProvider.USER_EMAIL, user.getEmail())
                .claim("login", user.getLogin())
                .claim("type", tokenType)
                .signWith(Keys.hmacShaKeyFor(scope.getRefreshSecretKey().getBytes(StandardCharsets.UTF_8)))
                .setExpiration(validity.getTime())
                .compact();

        RefreshToken newRefreshToken = new RefreshToken();
        newRefreshToken.setRefreshToken(refreshTokenValue);
        newRefreshToken.setDue(validity.getTime());
        newRefreshToken.setActive(true);
        newRefreshToken.setType(tokenType);
        newRefreshToken.setScope(scope);
        newRefreshToken.setUserDataId(user.getId());
        // The new record has no closed date, which getActive requires in order to find it on the
        // next call.
        return refreshTokenRepository.save(newRefreshToken);

    }

    /**
     * Null input is ignored. Saving goes through RefreshTokenService, which is fetched from the
     * context on every call instead of using the injected repository.
     */
    public void removeRefreshToken(RefreshToken refreshToken){
        if (refreshToken != null) {
            refreshToken.setActive(false);
            refreshToken.setClosed(new Date());
            getContext().getBean(RefreshTokenService.class).save(refreshToken);
        }
    }

    /**
     * Returns the first matching token or null. Because both active true and closed unset are
     * required, a token that is closed but still flagged active is not found.
     */
    private RefreshToken getActive(Long userId, String tokenType, ScopeModel scope){

        AbstractDataFilter<RefreshToken> spec = getFilterImpl()
                .eq("userDataId", userId)
                .and(getFilterImpl().eq("active", true))
                .and(getFilterImpl().eq("type", tokenType))
                .and(getFilterImpl().eq("scope", scope))
                .and(getFilterImpl().isNull("closed"));

        return filteredFirst(spec).orElse(null);
    }

    /**
     * Minutes of refresh validity, with 10000 passed to getEnv as the default.
     */
    private int getRefreshTokenValidity(){
        return getContext().getEnv("dennis.systems.security.refresh.validity", 10000);
    }
}
