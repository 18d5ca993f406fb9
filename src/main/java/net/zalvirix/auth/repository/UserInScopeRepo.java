/*
 * Paginated storage access for UserInScopeModel, with no queries of its own.
 */
package net.zalvirix.auth.repository;

import net.zalvirix.auth.entity.UserInScopeModel;
import net.zalvirix.shared.postgres.repository.PaginationRepository;

public interface UserInScopeRepo extends PaginationRepository<UserInScopeModel> {

}
