// Stand-in for the shared library net.zalvirix.shared (not the real one): finds scopes by name; the project's AuthScopeService is the bean.
package net.zalvirix.shared.scopes.service;

import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.service.PaginationService;
import net.zalvirix.shared.repository.AbstractDataFilter;
import net.zalvirix.shared.scopes.model.ScopeModel;

public class ScopeService extends PaginationService<ScopeModel> {
    public ScopeService(WebContext context) {
        super(context);
    }

    /**
     * Without full access and with a user, only the scopes that user is admitted to are looked at.
     * Answers null when there is no such scope.
     */
    public ScopeModel findByName(String name, Long userId, boolean fullAccess) {
        AbstractDataFilter<ScopeModel> filter = getFilterImpl().eq("name", name).and(getNotDeletedQuery());
        if (!fullAccess && userId != null)
            filter.and(addSelfSpecWithUserScopes(userId));
        return getRepository().filteredFirst(filter).orElse(null);
    }

    public AbstractDataFilter<ScopeModel> addSelfSpecWithUserScopes(Long userId) {
        return getSelfCreatedItems(userId);
    }
}
