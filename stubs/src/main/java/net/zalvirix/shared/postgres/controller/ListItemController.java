// Stand-in for the shared library net.zalvirix.shared (not the real one): GET list handler of a generic controller.
package net.zalvirix.shared.postgres.controller;

import net.zalvirix.shared.controller.items.Transformable;
import net.zalvirix.shared.controller.items.magic.MagicRequest;

import org.springframework.data.domain.Page;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

public interface ListItemController<T, F> extends ServiceController<T>, Transformable<T, F> {
    @GetMapping("/list")
    default ResponseEntity<Page<F>> list(@RequestParam(required = false) Integer page,
                                         @RequestParam(required = false, defaultValue = "20") Integer limit) {
        var request = new MagicRequest();
        request.setPage(page);
        request.setLimit(limit);
        return ResponseEntity.ok(getService().search(request).map(this::toForm));
    }
}
