/*
 * Paginated storage access for InvitationModel, with no queries beyond those it inherits.
 */
package net.zalvirix.auth.repository;

import net.zalvirix.auth.model.InvitationModel;
import net.zalvirix.shared.postgres.repository.PaginationRepository;

public interface InvitationRepo extends PaginationRepository<InvitationModel> {
}
