/*
 * Looks up UserData by its login, giving an empty Optional when no record has that login.
 */
package net.zalvirix.auth.repository;

import java.util.Optional;

import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.shared.postgres.repository.PaginationRepository;

import org.springframework.stereotype.Repository;

@Repository
public interface UserDataRepository extends PaginationRepository<UserData> {

    Optional<UserData> findByLogin(String login);
}
