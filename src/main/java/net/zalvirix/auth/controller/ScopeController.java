/*
 * REST endpoints under /api/v2/auth/scope for adding, editing and listing ScopeModel entities
 * through ScopeForm, restricted by @Secured to ROLE_ADMIN. The class declares no handlers: they
 * come from AddItemController, EditItemController and ListItemController, with AuthScopeService
 * named in @WebFormsSupport as the service behind them.
 */
package net.zalvirix.auth.controller;

import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.shared.annotations.WebFormsSupport;
import net.zalvirix.shared.annotations.security.Secured;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.controller.AddItemController;
import net.zalvirix.shared.postgres.controller.EditItemController;
import net.zalvirix.shared.postgres.controller.ListItemController;
import net.zalvirix.shared.scopes.form.ScopeForm;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured(roles = "ROLE_ADMIN")
@RestController
@RequestMapping("/api/v2/auth/scope")
@CrossOrigin
@WebFormsSupport(AuthScopeService.class)
public class ScopeController extends ApplicationContext implements AddItemController<ScopeModel, ScopeForm>,
        EditItemController<ScopeModel, ScopeForm>,
        ListItemController<ScopeModel, ScopeForm> {

    public ScopeController(WebContext context) {
        super(context);
    }
}
