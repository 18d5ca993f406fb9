/*
 * Repository bean for TempAccount records, with only the inherited paginated operations.
 */
package net.zalvirix.auth.repository;

import net.zalvirix.auth.model.TempAccount;
import net.zalvirix.shared.postgres.repository.PaginationRepository;

import org.springframework.stereotype.Repository;

@Repository
public interface TempAccountRepo extends PaginationRepository<TempAccount> {
}
