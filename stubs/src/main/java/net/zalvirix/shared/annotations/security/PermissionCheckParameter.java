// Stand-in for the shared library net.zalvirix.shared (not the real one): a condition class (with public boolean allow()) that lets a @WithRole call through.
package net.zalvirix.shared.annotations.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionCheckParameter {
    Class<?> value();
}
