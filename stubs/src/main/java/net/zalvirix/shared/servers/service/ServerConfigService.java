// Stand-in for the shared library net.zalvirix.shared (not the real one): service of server configs.
package net.zalvirix.shared.servers.service;

import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.service.PaginationService;
import net.zalvirix.shared.servers.model.ServerConfig;
import net.zalvirix.shared.servers.repository.ServerConfigRepo;

import org.springframework.stereotype.Service;

@Service
@DataRetrieverDescription(model = ServerConfig.class, form = ServerConfig.class, repo = ServerConfigRepo.class)
public class ServerConfigService extends PaginationService<ServerConfig> {
    public ServerConfigService(WebContext context) {
        super(context);
    }
}
