// Stand-in for the shared library net.zalvirix.shared (not the real one): service over an entity with a Long id.
package net.zalvirix.shared.postgres.service;

import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.service.AbstractPaginationService;

public class PaginationService<T> extends AbstractPaginationService<T, Long> {
    public PaginationService(WebContext context) {
        super(context);
    }
}
