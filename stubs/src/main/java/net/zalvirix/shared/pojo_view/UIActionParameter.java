// Stand-in for the shared library net.zalvirix.shared (not the real one): a key/value parameter of a UI action.
package net.zalvirix.shared.pojo_view;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface UIActionParameter {
    String key();

    String value();
}
