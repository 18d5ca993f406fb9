// Stand-in for the shared library net.zalvirix.shared (not the real one): POST add handler of a generic controller.
package net.zalvirix.shared.postgres.controller;

import net.zalvirix.shared.auth_client.SecurityUtils;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.controller.forms.ValidateForm;
import net.zalvirix.shared.controller.items.Transformable;
import net.zalvirix.shared.exceptions.ItemForAddContainsIdException;
import net.zalvirix.shared.postgres.model.BaseEntity;
import net.zalvirix.shared.postgres.model.LongAssignableEntity;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The form's @Validation fields are validated first; an owned entity without an owner gets the caller.
 */
public interface AddItemController<T, F> extends ServiceController<T>, Transformable<T, F> {
    @PostMapping("/add")
    default ResponseEntity<F> add(@RequestBody F form) {
        ((ValidateForm) () -> getBean(WebContext.class).getLocalContext()).validate(form, false, getService().getClass());
        T item = toModel(form);
        if (((BaseEntity) item).getId() != null)
            throw new ItemForAddContainsIdException();
        if (item instanceof LongAssignableEntity owned && owned.getUserDataId() == null)
            owned.setUserDataId(getBean(SecurityUtils.class).getCurrentUser());
        return ResponseEntity.ok(toForm(getService().save(item)));
    }
}
