// Stand-in for the shared library net.zalvirix.shared (not the real one): a row button of a generated list.
package net.zalvirix.shared.pojo_view;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface UIAction {
    String component();

    UIActionParameter[] parameters() default {};

    boolean allowOnMultipleRows() default false;
}
