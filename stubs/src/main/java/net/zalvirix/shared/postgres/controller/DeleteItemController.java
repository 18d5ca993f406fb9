// Stand-in for the shared library net.zalvirix.shared (not the real one): DELETE handler of a generic controller.
package net.zalvirix.shared.postgres.controller;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;

public interface DeleteItemController<T> extends ServiceController<T> {
    @DeleteMapping("/delete/{id}")
    default ResponseEntity<Void> delete(@PathVariable("id") Long id) {
        getService().delete(id);
        return ResponseEntity.ok().build();
    }
}
