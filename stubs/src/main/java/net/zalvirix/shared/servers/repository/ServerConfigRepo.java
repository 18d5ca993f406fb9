// Stand-in for the shared library net.zalvirix.shared (not the real one): repository of server configs.
package net.zalvirix.shared.servers.repository;

import net.zalvirix.shared.postgres.repository.PaginationRepository;
import net.zalvirix.shared.servers.model.ServerConfig;

import org.springframework.stereotype.Repository;

@Repository
public interface ServerConfigRepo extends PaginationRepository<ServerConfig> {
}
