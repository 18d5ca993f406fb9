// Stand-in for the shared library net.zalvirix.shared (not the real one): marks the handler parameter checked by @SelfOnlyRole; checker is a BiPredicate<Object, Long> (argument, caller id).
package net.zalvirix.shared.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Id {
    Class<?> checker();
}
