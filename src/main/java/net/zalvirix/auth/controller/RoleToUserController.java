/*
 * Provides add, edit, delete and list handling for RolesToUser records without declaring any
 * handler itself. All behaviour comes from the four item-controller interfaces it implements,
 * typed with RoleToUserForm as the form. RoleToUserService is named in WebFormsSupport, and the
 * class is marked Secured for ROLE_ADMIN.
 */
package net.zalvirix.auth.controller;

import net.zalvirix.auth.form.RoleToUserForm;
import net.zalvirix.auth.role_validator.entity.RolesToUser;
import net.zalvirix.auth.service.RoleToUserService;
import net.zalvirix.shared.annotations.WebFormsSupport;
import net.zalvirix.shared.annotations.security.Secured;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.controller.AddItemController;
import net.zalvirix.shared.postgres.controller.DeleteItemController;
import net.zalvirix.shared.postgres.controller.EditItemController;
import net.zalvirix.shared.postgres.controller.ListItemController;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured(roles = "ROLE_ADMIN")
@RestController
@RequestMapping("/api/v2/auth/r2u")
@CrossOrigin
@WebFormsSupport(RoleToUserService.class)
public class RoleToUserController extends ApplicationContext implements DeleteItemController<RolesToUser>,
        AddItemController<RolesToUser, RoleToUserForm>,
        EditItemController<RolesToUser, RoleToUserForm>,
        ListItemController<RolesToUser, RoleToUserForm> {

    /**
     * Only passes the WebContext up to ApplicationContext; the class adds no fields or state of
     * its own.
     */
    public RoleToUserController(WebContext context) {
        super(context);
    }
}
