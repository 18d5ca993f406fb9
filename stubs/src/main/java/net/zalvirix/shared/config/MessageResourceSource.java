// Stand-in for the shared library net.zalvirix.shared (not the real one): the application's message bundles (classpath basename), answering the key itself when no message exists.
package net.zalvirix.shared.config;

import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Component;

@Component
public class MessageResourceSource extends ResourceBundleMessageSource {
    public MessageResourceSource() {
        setUseCodeAsDefaultMessage(true);
    }
}
