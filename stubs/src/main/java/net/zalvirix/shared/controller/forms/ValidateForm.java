// Stand-in for the shared library net.zalvirix.shared (not the real one): runs the @Validation validators of a form's fields.
package net.zalvirix.shared.controller.forms;

import java.util.List;

import net.zalvirix.shared.annotations.Validation;
import net.zalvirix.shared.annotations.ValidationContent;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.ValidationFailedException;
import net.zalvirix.shared.pojo_form.ValidationContext;
import net.zalvirix.shared.pojo_form.ValidationResult;
import net.zalvirix.shared.validation.ValueValidator;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

@FunctionalInterface
public interface ValidateForm {
    WebContext.LocalWebContext getContext();

    // Runs each field's validators in order, stopping at a field's first failure;
    // throws ValidationFailedException when any field failed.
    @SuppressWarnings({"unchecked", "rawtypes"})
    default ValidationContext validate(Object form, boolean edit, Class<?> serviceClass) {
        ValidationContext result = new ValidationContext();
        ValidationContent content = new ValidationContent(getContext(), edit);
        ReflectionUtils.doWithFields(form.getClass(), field -> {
            ReflectionUtils.makeAccessible(field);
            Object value = field.get(form);
            for (Class<?> validatorClass : field.getAnnotation(Validation.class).value()) {
                var validator = (ValueValidator) BeanUtils.instantiateClass(validatorClass);
                ValidationResult res = validator.validate(form, value, content);
                if (res != null && !res.isPassed()) {
                    result.getData().put(field.getName(), List.of(res));
                    break;
                }
            }
        }, field -> field.isAnnotationPresent(Validation.class));
        if (!result.getData().isEmpty()) {
            result.setContainsErrors(true);
            throw new ValidationFailedException(result);
        }
        return result;
    }
}
