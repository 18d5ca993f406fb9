/*
 * List-only REST endpoint under /api/v2/auth/login_password for LoginPassword records, served
 * through LoginPasswordService as named in @WebFormsSupport. The class implements only
 * ListItemController, so no add or edit handlers come with it, and it keeps no state beyond what
 * ApplicationContext holds.
 */
package net.zalvirix.auth.controller;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.form.LoginPasswordForm;
import net.zalvirix.auth.service.LoginPasswordService;
import net.zalvirix.shared.annotations.WebFormsSupport;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.controller.ListItemController;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2/auth/login_password")
@CrossOrigin
@WebFormsSupport(LoginPasswordService.class)
public class LoginPasswordController extends ApplicationContext implements ListItemController<LoginPassword, LoginPasswordForm> {

    public LoginPasswordController(WebContext context) {
        super(context);
    }
}
