/*
 * Serves list, add, edit and delete endpoints for user-to-scope links under
 * /api/v2/auth/user_in_scope. All four are inherited from the item-controller interfaces, and the
 * class supplies only the constructor and the service they share.
 */
package net.zalvirix.auth.controller;

import net.zalvirix.auth.entity.UserInScopeModel;
import net.zalvirix.auth.form.UserInScopeForm;
import net.zalvirix.auth.service.UserInScopeService;
import net.zalvirix.shared.annotations.WebFormsSupport;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.controller.AddItemController;
import net.zalvirix.shared.postgres.controller.DeleteItemController;
import net.zalvirix.shared.postgres.controller.EditItemController;
import net.zalvirix.shared.postgres.controller.ListItemController;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2/auth/user_in_scope")
@WebFormsSupport(UserInScopeService.class)
@CrossOrigin
public class UserInScopeController extends ApplicationContext implements ListItemController<UserInScopeModel, UserInScopeForm>, AddItemController<UserInScopeModel, UserInScopeForm>, EditItemController<UserInScopeModel, UserInScopeForm>, DeleteItemController<UserInScopeModel> {
    public UserInScopeController(WebContext context) {
        super(context);
    }

    /**
     * Narrows the return type to UserInScopeService, so every inherited endpoint works on
     * UserInScopeModel links; the bean is fetched again on each call.
     */
    @Override
    public UserInScopeService getService() {
        return getBean(UserInScopeService.class);
    }
}
