// Stand-in for the shared library net.zalvirix.shared (not the real one): how a field is shown in a generated form.
package net.zalvirix.shared.pojo_form;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.zalvirix.shared.pojo_view.list.Remote;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PojoFormElement {
    String type() default "text";

    boolean available() default true;

    boolean required() default false;

    boolean visible() default true;

    Checkable checked() default @Checkable;

    Remote remote() default @Remote;
}
