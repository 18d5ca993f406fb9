// Stand-in for the shared library net.zalvirix.shared (not the real one): how a field is shown in a generated list.
package net.zalvirix.shared.pojo_view.list;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.zalvirix.shared.pojo_view.UIAction;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PojoListViewField {
    boolean searchable() default false;

    String type() default "text";

    Remote remote() default @Remote;

    String widthInTable() default "";

    boolean visible() default true;

    boolean showContent() default true;

    UIAction[] actions() default {};

    boolean sortable() default true;
}
