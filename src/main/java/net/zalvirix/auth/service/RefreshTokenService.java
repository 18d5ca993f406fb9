/*
 * Looks up and validates refresh tokens. findByToken fetches a token that is not deleted by its
 * value. validateRefreshToken then checks the token against the caller's scope, its own state and
 * the state of its owning user. The first check that fails throws RefreshTokenException with HTTP
 * 401.
 */
package net.zalvirix.auth.service;

import java.util.Date;
import java.util.Objects;

import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.entity.RefreshToken;
import net.zalvirix.auth.exception.RefreshTokenException;
import net.zalvirix.auth.repository.RefreshTokenRepository;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.annotations.DeleteStrategy;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.postgres.service.PaginationService;
import net.zalvirix.shared.repository.AbstractDataFilter;
import net.zalvirix.shared.scopes.model.ScopeModel;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
@DataRetrieverDescription(
        model = RefreshToken.class,
        form = RefreshToken.class,
        repo = RefreshTokenRepository.class)
@DeleteStrategy(2)
public class RefreshTokenService extends PaginationService<RefreshToken> {


    public RefreshTokenService(WebContext holder) {
        super(holder);

    }

    public RefreshToken findByToken(String token) {
        // A null token is rejected before any query. A token that is not found or is soft-deleted
        // throws ItemNotFoundException carrying the token value.
        if (token == null) {
            throw new ItemNotFoundException("global.refresh.token.cannot_be_null_in_request");
        }
        AbstractDataFilter<RefreshToken> filter = getFilterImpl()
                .eq("refreshToken", token)
                .and(getNotDeletedQuery());
        return getRepository()
                .filteredOne(filter)
                .orElseThrow(() -> new ItemNotFoundException(token));
    }

    public void validateRefreshToken(RefreshToken token, ScopeModel scope) {
        if (token == null) {
            throw new RefreshTokenException("refresh_token.null", HttpStatus.UNAUTHORIZED);
        }
        // Scopes are compared by their refresh secret keys, so a token cannot pass in a scope
        // whose key differs from the key of the scope it belongs to.
        if (scope == null || !Objects.equals(scope.getRefreshSecretKey(), token.getScope().getRefreshSecretKey())) {
            throw new RefreshTokenException("refresh_token.incorrect.scope", HttpStatus.UNAUTHORIZED);
        }
        // Validate Token
        if (!Boolean.TRUE.equals(token.getActive())) {
            // Also reached when the active flag is null, since only Boolean.TRUE passes.
            throw new RefreshTokenException("refresh_token.inactive", HttpStatus.UNAUTHORIZED);
        }
        // Any closing timestamp ends the token, whatever its due date.
        if (token.getClosed() != null) {
            throw new RefreshTokenException("refresh_token.closed", HttpStatus.UNAUTHORIZED);
        }
        // A null due date means the token never expires by time; otherwise it counts as expired
        // once the current time is after due.
        if (token.getDue() != null && new Date().after(token.getDue())) {
            throw new RefreshTokenException("refresh_token.expired", HttpStatus.UNAUTHORIZED);
        }

        // Validate the owning user
        ProfilePageService profilePageService = getBean(ProfilePageService.class);
        // The owner must exist and not be deleted. A missing owner and a blocked owner give the
        // same user.inactive error, while a null blocked flag passes.
        UserData user = profilePageService.filteredFirst(profilePageService.getFilterImpl()
                        .id(token.getUserDataId())
                        .and(profilePageService.getNotDeletedQuery()))
                .orElseThrow(() -> new RefreshTokenException("refresh_token.user.inactive",
                        HttpStatus.UNAUTHORIZED));
        if (Boolean.TRUE.equals(user.getBlocked())) {
            throw new RefreshTokenException("refresh_token.user.inactive", HttpStatus.UNAUTHORIZED);
        }
    }

}
