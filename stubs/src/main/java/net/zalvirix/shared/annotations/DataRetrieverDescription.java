// Stand-in for the shared library net.zalvirix.shared (not the real one): tells a service its entity, form and repository classes.
package net.zalvirix.shared.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataRetrieverDescription {
    Class<?> model();

    Class<?> form();

    Class<?> repo();
}
