// Stand-in for the shared library net.zalvirix.shared (not the real one): base of beans that reach the context.
package net.zalvirix.shared.utils;

import net.zalvirix.shared.auth_client.SecurityUtils;
import net.zalvirix.shared.config.WebContext;

public class ApplicationContext {
    private final WebContext webContext;

    public ApplicationContext(WebContext context) {
        this.webContext = context;
    }

    public <T> T getBean(Class<T> type) {
        return webContext.getBean(type);
    }

    public WebContext.LocalWebContext getContext() {
        return webContext.getLocalContext();
    }

    public WebContext getWebContext() {
        return webContext;
    }

    public Long getCurrentUser() {
        return getContext().getCurrentUser();
    }

    public SecurityUtils getUtils() {
        return getBean(SecurityUtils.class);
    }
}
