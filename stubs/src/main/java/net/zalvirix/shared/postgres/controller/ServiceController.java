// Stand-in for the shared library net.zalvirix.shared (not the real one): the service a generic controller works through.
package net.zalvirix.shared.postgres.controller;

import net.zalvirix.shared.annotations.WebFormsSupport;
import net.zalvirix.shared.service.AbstractPaginationService;

import org.springframework.core.annotation.AnnotationUtils;

public interface ServiceController<T> {
    <X> X getBean(Class<X> type);

    @SuppressWarnings("unchecked")
    default AbstractPaginationService<T, ?> getService() {
        var support = AnnotationUtils.findAnnotation(getClass(), WebFormsSupport.class);
        return (AbstractPaginationService<T, ?>) getBean(support.value());
    }
}
