// Stand-in for the shared library net.zalvirix.shared (not the real one): where a chooser or list filter fetches its values.
package net.zalvirix.shared.pojo_view.list;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Remote {
    String searchType() default "";

    String fetcher() default "";

    String searchField() default "";

    String searchName() default "";
}
