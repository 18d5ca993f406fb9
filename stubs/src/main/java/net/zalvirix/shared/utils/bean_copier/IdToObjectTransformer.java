// Stand-in for the shared library net.zalvirix.shared (not the real one): maps an id to its entity through a service, and back.
package net.zalvirix.shared.utils.bean_copier;

import java.io.Serializable;

import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.postgres.model.BaseEntity;
import net.zalvirix.shared.service.AbstractPaginationService;

public class IdToObjectTransformer implements ValueTransformer {
    @Override
    public Object transform(Object value, Class<?> targetType, Class<?> additionalClass, WebContext context) {
        if (value == null || targetType.isInstance(value))
            return value;
        if (value instanceof BaseEntity entity)
            return entity.getId();
        var service = (AbstractPaginationService<?, ?>) context.getBean(additionalClass);
        return service.findById((Serializable) value).orElseThrow(() -> ItemNotFoundException.fromId((Serializable) value));
    }
}
