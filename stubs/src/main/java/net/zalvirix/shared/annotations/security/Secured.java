// Stand-in for the shared library net.zalvirix.shared (not the real one): every handler of the class needs a signed-in caller holding the roles.
package net.zalvirix.shared.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Secured {
    String[] roles() default {};
}
