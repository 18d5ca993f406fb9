// Stand-in for the shared library net.zalvirix.shared (not the real one): delete mode of a service (2 = mark rows deleted, otherwise remove them).
package net.zalvirix.shared.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DeleteStrategy {
    int value();
}
