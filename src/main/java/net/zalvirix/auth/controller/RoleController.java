/*
 * REST endpoints under /api/v2/auth/role for adding, editing and listing UserRole entities through
 * RoleForm, restricted by @Secured to ROLE_ADMIN. The handlers come from AddItemController,
 * EditItemController and ListItemController, with RoleServiceImpl named in @WebFormsSupport as the
 * service behind them. The constructor only hands the WebContext to ApplicationContext.
 */
package net.zalvirix.auth.controller;

import net.zalvirix.auth.form.RoleForm;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.auth.service.RoleServiceImpl;
import net.zalvirix.shared.annotations.WebFormsSupport;
import net.zalvirix.shared.annotations.security.Secured;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.controller.AddItemController;
import net.zalvirix.shared.postgres.controller.EditItemController;
import net.zalvirix.shared.postgres.controller.ListItemController;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured(roles = "ROLE_ADMIN")
@RestController
@RequestMapping("/api/v2/auth/role")
@CrossOrigin
@WebFormsSupport(RoleServiceImpl.class)
public class RoleController extends ApplicationContext implements AddItemController<UserRole, RoleForm>,
        EditItemController<UserRole, RoleForm>,
        ListItemController<UserRole, RoleForm> {

    public RoleController(WebContext context) {
        super(context);
    }
}
