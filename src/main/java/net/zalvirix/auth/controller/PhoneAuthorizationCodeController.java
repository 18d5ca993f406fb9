/*
 * Serves one GET endpoint that returns, as a string, the last code that
 * PhoneAuthorizationCodeService holds for the login given in the path. The controller keeps no
 * state and fetches the service from the application context on each call.
 */
package net.zalvirix.auth.controller;

import net.zalvirix.auth.service.PhoneAuthorizationCodeService;
import net.zalvirix.shared.annotations.WebFormsSupport;
import net.zalvirix.shared.annotations.security.PermissionCheckParameter;
import net.zalvirix.shared.annotations.security.WithRole;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.controller.items.magic.AllowAllCondition;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2/auth/phone_code")
@WebFormsSupport(PhoneAuthorizationCodeService.class)
@CrossOrigin
public class PhoneAuthorizationCodeController extends ApplicationContext {

    public PhoneAuthorizationCodeController(WebContext context) {
        super(context);
    }

    @GetMapping("/get/{login}")
    @WithRole(ignoreOnCondition = @PermissionCheckParameter(AllowAllCondition.class))
    public String getLastCodeByPhoneNumber(@PathVariable("login") String login) {
        return getService().getLastCodeByPhoneNumber(login);
    }

    /**
     * Public accessor used by the handler. It looks the bean up every time rather than keeping it
     * in a field.
     */
    public PhoneAuthorizationCodeService getService() {
        return getBean(PhoneAuthorizationCodeService.class);
    }
}
