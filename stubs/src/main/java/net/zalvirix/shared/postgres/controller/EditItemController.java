// Stand-in for the shared library net.zalvirix.shared (not the real one): POST edit handler of a generic controller.
package net.zalvirix.shared.postgres.controller;

import java.io.Serializable;

import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.controller.forms.ValidateForm;
import net.zalvirix.shared.controller.items.Transformable;
import net.zalvirix.shared.exceptions.ItemDoesNotContainsIdValueException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.utils.bean_copier.BeanCopier;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The form's @Validation fields are validated first. The stored item is copied, the form's non-null
 * values are laid over the copy, and the service's preEdit hook sees both before the copy is saved.
 */
public interface EditItemController<T, F> extends ServiceController<T>, Transformable<T, F> {
    @PostMapping("/edit")
    @SuppressWarnings("unchecked")
    default ResponseEntity<F> edit(@RequestBody F form) {
        ((ValidateForm) () -> getBean(WebContext.class).getLocalContext()).validate(form, true, getService().getClass());
        var id = (Serializable) new BeanWrapperImpl(form).getPropertyValue("id");
        if (id == null)
            throw new ItemDoesNotContainsIdValueException();
        var service = getService();
        T original = service.findById(id).orElseThrow(() -> ItemNotFoundException.fromId(id));
        var copier = getBean(BeanCopier.class);
        T item = copier.copy(original, (Class<T>) original.getClass());
        copier.copy(form, item, true);
        return ResponseEntity.ok(toForm(service.save(service.preEdit(item, original))));
    }
}
