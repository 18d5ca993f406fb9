/*
 * Links a UserRole to a LoginPassword: one query checks whether a link exists for a role and
 * password, the other fetches it, taking the same two arguments in opposite order.
 */
package net.zalvirix.auth.repository;

import java.util.Optional;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.role_validator.entity.RolesToUser;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.shared.postgres.repository.PaginationRepository;

public interface RolesToUserRepo extends PaginationRepository<RolesToUser> {

    boolean existsByRoleAndPassword(UserRole role, LoginPassword password);

    Optional<RolesToUser> findByPasswordAndRole(LoginPassword password, UserRole role);
}
