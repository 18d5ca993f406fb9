// Stand-in for the shared library net.zalvirix.shared (not the real one): copies properties of the same name between beans.
package net.zalvirix.shared.utils.bean_copier;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;

import net.zalvirix.shared.config.WebContext;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * A property whose field on either side carries @DataTransformer is converted by that transformer;
 * other properties are copied when the value fits the target's type.
 */
@Component
public class BeanCopier {
    private final WebContext context;

    public BeanCopier(WebContext context) {
        this.context = context;
    }

    public <T> T copy(Object source, Class<T> target) {
        if (source == null)
            return null;
        T result = BeanUtils.instantiateClass(target);
        copy(source, result, false);
        return result;
    }

    public void copy(Object source, Object target, boolean skipNulls) {
        for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(target.getClass())) {
            var sourceProperty = BeanUtils.getPropertyDescriptor(source.getClass(), property.getName());
            if (property.getWriteMethod() == null || sourceProperty == null || sourceProperty.getReadMethod() == null)
                continue;
            Object value = ReflectionUtils.invokeMethod(sourceProperty.getReadMethod(), source);
            if (value == null && skipNulls)
                continue;
            DataTransformer transformer = findTransformer(target.getClass(), property.getName());
            if (transformer == null)
                transformer = findTransformer(source.getClass(), property.getName());
            if (transformer != null) {
                var instance = (ValueTransformer) BeanUtils.instantiateClass(transformer.transFormWith());
                value = instance.transform(value, property.getPropertyType(), transformer.additionalClass(), context);
            }
            if (value == null || ClassUtils.isAssignableValue(property.getPropertyType(), value))
                ReflectionUtils.invokeMethod(property.getWriteMethod(), target, value);
        }
    }

    private DataTransformer findTransformer(Class<?> type, String name) {
        Field field = ReflectionUtils.findField(type, name);
        return field == null ? null : field.getAnnotation(DataTransformer.class);
    }
}
