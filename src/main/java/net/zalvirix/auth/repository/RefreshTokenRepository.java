/*
 * Looks up a user's refresh token that is active, not yet closed, and matches a type and scope,
 * returning empty when none exists.
 */
package net.zalvirix.auth.repository;

import java.util.Optional;

import net.zalvirix.auth.entity.RefreshToken;
import net.zalvirix.shared.postgres.repository.PaginationRepository;
import net.zalvirix.shared.scopes.model.ScopeModel;

import org.springframework.stereotype.Repository;

@Repository
public interface RefreshTokenRepository extends PaginationRepository<RefreshToken> {

    Optional<RefreshToken> findByUserDataIdAndActiveTrueAndTypeAndScopeAndClosedNull(Long userDataId, String type, ScopeModel scope);
}
