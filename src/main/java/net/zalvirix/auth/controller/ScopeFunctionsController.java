/*
 * Adds one endpoint for scopes. It asks AuthScopeService to regenerate the token of the scope with
 * the given id, then converts the returned ScopeModel to a ScopeForm through toForm, inherited
 * from Transformable. The handler declares four checked exceptions rather than catching any, so
 * they propagate to the caller's handling.
 */
package net.zalvirix.auth.controller;

import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.shared.annotations.WebFormsSupport;
import net.zalvirix.shared.annotations.security.WithRole;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.controller.items.Transformable;
import net.zalvirix.shared.exceptions.ItemDoesNotContainsIdValueException;
import net.zalvirix.shared.exceptions.ItemForAddContainsIdException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.exceptions.UnmodifiedItemSaveAttemptException;
import net.zalvirix.shared.scopes.form.ScopeForm;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.service.ScopeService;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@WebFormsSupport(ScopeService.class)
@RequestMapping("/api/v3/auth/scopes")
public class ScopeFunctionsController extends ApplicationContext implements Transformable<ScopeModel, ScopeForm> {

    public ScopeFunctionsController(WebContext context) {
        super(context);
    }

    /**
     * Marked WithRole for ROLE_ADMIN. The id stays the raw String from the path, and the converted
     * form is returned in a 200 OK response.
     */
    @WithRole("ROLE_ADMIN")
    @GetMapping(value = "/regenerate_token/id/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ScopeForm> regenerateToken(@PathVariable(value = "id") String id) throws ItemForAddContainsIdException, ItemDoesNotContainsIdValueException, UnmodifiedItemSaveAttemptException, ItemNotFoundException {
        return ResponseEntity.ok(toForm(getBean(AuthScopeService.class).regenerateToken(id)));
    }

}
