// Stand-in for the shared library net.zalvirix.shared (not the real one): the handler needs a signed-in caller holding the roles, unless a condition allows the call.
package net.zalvirix.shared.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WithRole {
    String[] value() default {};

    PermissionCheckParameter[] ignoreOnCondition() default {};
}
