// Stand-in for the shared library net.zalvirix.shared (not the real one): settings of a generated list.
package net.zalvirix.shared.pojo_view.list;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PojoListView {
    String[] actions() default {};

    boolean showId() default false;

    boolean enableSearching() default false;
}
