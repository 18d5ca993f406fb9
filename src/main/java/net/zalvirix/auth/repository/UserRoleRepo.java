/*
 * Queries and deletes UserRole rows by role name, by owning user id, or both;
 * getByUserDataIdAndRole returns at most one match, while getByRole and getByUserDataId return
 * lists.
 */
package net.zalvirix.auth.repository;

import java.util.List;
import java.util.Optional;

import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.shared.postgres.repository.PaginationRepository;

import org.springframework.stereotype.Repository;

@Repository
public interface UserRoleRepo extends PaginationRepository<UserRole> {

    Optional<UserRole> getByUserDataIdAndRole(Long userDataId, String role);
    List<UserRole> getByRole(String role);
    List<UserRole> getByUserDataId(Long userDataId);
    void deleteByUserDataId(Long userDataId);
    void deleteByRole(String role);
    boolean existsByRole(String role);
    /**
     * Matches on both role name and id, so a known id paired with a different role name gives
     * empty.
     */
    Optional<UserRole> findFirstByRoleAndId(String role, Long id);

}
