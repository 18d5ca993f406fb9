// Stand-in for the shared library net.zalvirix.shared (not the real one): a bean run once when the application is ready.
package net.zalvirix.shared.beans;

import net.zalvirix.shared.config.WebContext;

public interface OnAppStart {
    void onAppRun(WebContext context);
}
