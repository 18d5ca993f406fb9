// Stand-in for the shared library net.zalvirix.shared (not the real one): what a @DataTransformer class does.
package net.zalvirix.shared.utils.bean_copier;

import net.zalvirix.shared.config.WebContext;

public interface ValueTransformer {
    Object transform(Object value, Class<?> targetType, Class<?> additionalClass, WebContext context);
}
