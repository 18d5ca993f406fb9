/*
 * Paginated storage access for VerificationTokenModel, with no added queries.
 */
package net.zalvirix.auth.repository;

import net.zalvirix.auth.model.VerificationTokenModel;
import net.zalvirix.shared.postgres.repository.PaginationRepository;

public interface VerificationTokenRepo extends PaginationRepository<VerificationTokenModel> {
}
