// Stand-in for the shared library net.zalvirix.shared (not the real one): runs the @Validation validators of a form's fields.
package net.zalvirix.shared.controller.forms;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.zalvirix.shared.annotations.Validation;
import net.zalvirix.shared.annotations.ValidationContent;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.ValidationFailedException;
import net.zalvirix.shared.pojo_form.ValidationContext;
import net.zalvirix.shared.pojo_form.ValidationResult;
import net.zalvirix.shared.validation.ValueValidator;

@FunctionalInterface
public interface ValidateForm {
    WebContext.LocalWebContext getContext();

    // Runs each field's validators in order, stopping at a field's first failure;
    // throws ValidationFailedException when any field failed.
    @SuppressWarnings({"unchecked", "rawtypes"})
    default ValidationContext validate(Object form, boolean edit, Class<?> serviceClass) {
        ValidationContext result = new ValidationContext();
        if (form == null)
            return result;
        ValidationContent content = new ValidationContent(getContext(), edit);
        for (Class<?> type = form.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Validation validation = field.getAnnotation(Validation.class);
                if (validation == null || result.getData().containsKey(field.getName()))
                    continue;
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(form);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot read field " + field.getName(), e);
                }
                List<ValidationResult> failures = new ArrayList<>();
                for (Class<?> validatorClass : validation.value()) {
                    ValidationResult res = ((ValueValidator) validator(validatorClass)).validate(form, value, content);
                    if (res != null && !res.isPassed()) {
                        failures.add(res);
                        break;
                    }
                }
                if (!failures.isEmpty())
                    result.getData().put(field.getName(), failures);
            }
        }
        if (!result.getData().isEmpty()) {
            result.setContainsErrors(true);
            throw new ValidationFailedException(result);
        }
        return result;
    }

    // A validator that is a Spring bean is taken from the context; otherwise it is built with its no-arg constructor.
    @SuppressWarnings("unchecked")
    private Object validator(Class<?> type) {
        WebContext.LocalWebContext context = getContext();
        if (context != null && context.getWebContext() != null) {
            try {
                Object bean = context.getWebContext().getBean((Class<Object>) type, null);
                if (bean != null)
                    return bean;
            } catch (RuntimeException ignored) {
                // not a bean
            }
        }
        try {
            var ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create validator " + type.getName(), e);
        }
    }
}
