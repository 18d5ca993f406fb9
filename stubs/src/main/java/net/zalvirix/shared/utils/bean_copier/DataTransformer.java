// Stand-in for the shared library net.zalvirix.shared (not the real one): names the transformer BeanCopier applies to a field.
package net.zalvirix.shared.utils.bean_copier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DataTransformer {
    Class<?> transFormWith();

    Class<?> additionalClass() default Void.class;
}
