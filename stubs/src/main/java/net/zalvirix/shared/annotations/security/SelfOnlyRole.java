// Stand-in for the shared library net.zalvirix.shared (not the real one): a non-admin caller may act only on their own record (see @Id).
package net.zalvirix.shared.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SelfOnlyRole {
    String userIdField();
}
