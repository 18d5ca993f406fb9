// Stand-in for the shared library net.zalvirix.shared (not the real one): POST add handler of a generic controller.
package net.zalvirix.shared.postgres.controller;

import net.zalvirix.shared.controller.items.Transformable;
import net.zalvirix.shared.exceptions.ItemForAddContainsIdException;
import net.zalvirix.shared.postgres.model.BaseEntity;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

public interface AddItemController<T, F> extends ServiceController<T>, Transformable<T, F> {
    @PostMapping("/add")
    default ResponseEntity<F> add(@RequestBody F form) {
        T item = toModel(form);
        if (((BaseEntity) item).getId() != null)
            throw new ItemForAddContainsIdException();
        return ResponseEntity.ok(toForm(getService().save(item)));
    }
}
