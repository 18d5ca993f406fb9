// Stand-in for the shared library net.zalvirix.shared (not the real one): repository of scopes.
package net.zalvirix.shared.scopes.repository;

import net.zalvirix.shared.postgres.repository.PaginationRepository;
import net.zalvirix.shared.scopes.model.ScopeModel;

import org.springframework.stereotype.Repository;

@Repository
public interface ScopeRepo extends PaginationRepository<ScopeModel> {
}
