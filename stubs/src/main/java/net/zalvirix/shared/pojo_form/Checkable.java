// Stand-in for the shared library net.zalvirix.shared (not the real one): checkbox settings of a form element.
package net.zalvirix.shared.pojo_form;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Checkable {
    boolean isCheckElement() default false;

    boolean checked() default false;
}
