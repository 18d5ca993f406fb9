// Stand-in for the shared library net.zalvirix.shared (not the real one): marks a field that holds an object by its id.
package net.zalvirix.shared.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ObjectByIdPresentation {
}
