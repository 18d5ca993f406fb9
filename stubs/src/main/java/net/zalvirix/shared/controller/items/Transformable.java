// Stand-in for the shared library net.zalvirix.shared (not the real one): converts between a controller's entity and its form.
package net.zalvirix.shared.controller.items;

import net.zalvirix.shared.utils.bean_copier.BeanCopier;

import org.springframework.core.ResolvableType;
import org.springframework.util.ClassUtils;

public interface Transformable<T, F> {
    <X> X getBean(Class<X> type);

    @SuppressWarnings("unchecked")
    default F toForm(T item) {
        return getBean(BeanCopier.class).copy(item, (Class<F>) typeArgument(1));
    }

    @SuppressWarnings("unchecked")
    default T toModel(F form) {
        return getBean(BeanCopier.class).copy(form, (Class<T>) typeArgument(0));
    }

    private Class<?> typeArgument(int index) {
        return ResolvableType.forClass(ClassUtils.getUserClass(getClass())).as(Transformable.class).resolveGeneric(index);
    }
}
