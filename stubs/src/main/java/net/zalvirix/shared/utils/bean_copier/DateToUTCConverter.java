// Stand-in for the shared library net.zalvirix.shared (not the real one): converts between Date and TSDate.
package net.zalvirix.shared.utils.bean_copier;

import java.util.Date;

import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.utils.TSDate;

public class DateToUTCConverter implements ValueTransformer {
    @Override
    public Object transform(Object value, Class<?> targetType, Class<?> additionalClass, WebContext context) {
        if (value instanceof Date date && targetType == TSDate.class)
            return new TSDate(date);
        if (value instanceof TSDate date && Date.class.isAssignableFrom(targetType))
            return new Date(date.getTime());
        return value;
    }
}
