/*
 * Repository bean for LoginHistory records, relying only on the inherited paginated operations.
 */
package net.zalvirix.auth.repository;

import net.zalvirix.auth.entity.LoginHistory;
import net.zalvirix.shared.postgres.repository.PaginationRepository;

import org.springframework.stereotype.Repository;

@Repository
public interface LoginHistoryRepository extends PaginationRepository<LoginHistory> {
}
