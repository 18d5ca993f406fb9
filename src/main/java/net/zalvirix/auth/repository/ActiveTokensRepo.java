/*
 * Lookups for ActiveToken records, where each method name spells out its filter: a user's live,
 * unexpired token of one type and scope, a token by its string value, all of a user's live,
 * unexpired tokens, and the token tied to a refresh token id.
 */
package net.zalvirix.auth.repository;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import net.zalvirix.auth.entity.ActiveToken;
import net.zalvirix.shared.postgres.repository.PaginationRepository;
import net.zalvirix.shared.scopes.model.ScopeModel;

public interface ActiveTokensRepo extends PaginationRepository<ActiveToken> {

    /**
     * currentDate is the cutoff for due, so TokenProvider passes the present moment and only
     * tokens expiring later match.
     */
    Optional<ActiveToken> findFirstByUserDataIdAndActiveIsTrueAndDueGreaterThanAndTypeAndScope(Long userDataId, Date currentDate,
                                                                                                String type, ScopeModel scope);

    Optional<ActiveToken> findFirstByTokenAndActiveIsTrueAndTypeAndScope(String token, String type, ScopeModel scope);

    List<ActiveToken> findByUserDataIdAndActiveIsTrueAndDueGreaterThan(Long userDataId, Date currentDate);

    Optional<ActiveToken> findByRefreshTokenId(Long id);
}
