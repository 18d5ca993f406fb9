/*
 * Spring Data repository for LoginPassword rows: one lookup by login alone and one that matches
 * login together with the hashed password.
 */
package net.zalvirix.auth.repository;

import java.util.Optional;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.shared.postgres.repository.PaginationRepository;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface LoginPasswordRepo extends PaginationRepository<LoginPassword> {

    /**
     * Derived from the method name. Unlike login, it applies no deletion filter; if more than one
     * row matches, Spring Data throws instead of picking one.
     */
    Optional<LoginPassword> findByLogin(String login);

    /**
     * The password must already be hashed by PasswordService.toPassword. Soft-deleted rows never
     * match.
     */
    @Query("select lp from LoginPassword lp where lp.login = :login and lp.password = :password"
            + " and (lp.deleted is null or lp.deleted = false)")
    Optional<LoginPassword> login(@Param("login") String login, @Param("password") String password);
}
