/*
 * REST endpoints under /api/v2/auth/invitation for adding and listing invitations, restricted by
 * @Secured to ROLE_ADMIN. The class declares no handlers itself: they come from AddItemController
 * and ListItemController, typed to InvitationModel and InvitationForm, with InvitationService
 * named in @WebFormsSupport as the service behind them. Unlike RoleController, it implements no
 * EditItemController.
 */
package net.zalvirix.auth.controller;

import net.zalvirix.auth.form.InvitationForm;
import net.zalvirix.auth.model.InvitationModel;
import net.zalvirix.auth.service.InvitationService;
import net.zalvirix.shared.annotations.WebFormsSupport;
import net.zalvirix.shared.annotations.security.Secured;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.controller.AddItemController;
import net.zalvirix.shared.postgres.controller.ListItemController;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured(roles = "ROLE_ADMIN")
@RestController
@RequestMapping("/api/v2/auth/invitation")
@CrossOrigin
@WebFormsSupport(InvitationService.class)
public class InvitationController extends ApplicationContext implements AddItemController<InvitationModel, InvitationForm>,
        ListItemController<InvitationModel, InvitationForm> {

    /**
     * The context goes to ApplicationContext; the controller keeps no state of its own.
     */
    public InvitationController(WebContext context) {
        super(context);
    }
}
