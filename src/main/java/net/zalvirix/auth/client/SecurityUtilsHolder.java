/*
 * Gets the SecurityUtils bean from the WebContext once, at construction, and hands out that
 * instance.
 */
package net.zalvirix.auth.client;

import net.zalvirix.shared.auth_client.SecurityUtils;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.utils.ApplicationContext;

public class SecurityUtilsHolder extends ApplicationContext {
    private final SecurityUtils utils;

    public SecurityUtilsHolder(WebContext context) {
        super(context);
        this.utils = context.getBean(SecurityUtils.class);
    }

    public SecurityUtils getUtils() {
        return utils;
    }
}
