// Stand-in for the shared library net.zalvirix.shared (not the real one): calls every OnAppStart bean once, in @Order, when the application is ready.
package net.zalvirix.shared.beans;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import net.zalvirix.shared.config.WebContext;

@Component
public class OnAppStartRunner {
    private final ObjectProvider<OnAppStart> starters;
    private final ObjectProvider<WebContext> context;

    public OnAppStartRunner(ObjectProvider<OnAppStart> starters, ObjectProvider<WebContext> context) {
        this.starters = starters;
        this.context = context;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void run() {
        WebContext webContext = context.getObject();
        starters.orderedStream().forEach(s -> s.onAppRun(webContext));
    }
}
