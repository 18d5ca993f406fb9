package net.zalvirix.auth.repository;

import java.util.Optional;

import net.zalvirix.auth.entity.VirtualLoginPassword;
import net.zalvirix.shared.postgres.repository.PaginationRepository;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface VirtualLoginPasswordRepo extends PaginationRepository<VirtualLoginPassword> {

    /**
     * The virtual user's login is its name; the password must already be hashed by
     * PasswordService.toPassword. Soft-deleted rows never match.
     */
    @Query("select v from VirtualLoginPassword v where v.name = :login and v.password = :password"
            + " and (v.deleted is null or v.deleted = false)")
    Optional<VirtualLoginPassword> login(@Param("login") String login, @Param("password") String password);
}
