/*
 * Form for changing a password: current, new and repeated password, a two-factor code and a scope.
 * Only the new password carries a @Validation (ScopeBasedPasswordValidator), and asValue returns
 * null.
 */
package net.zalvirix.auth.form;

import lombok.Data;

import net.zalvirix.auth.validators.ScopeBasedPasswordValidator;
import net.zalvirix.shared.annotations.Validation;
import net.zalvirix.shared.postgres.form.DefaultForm;
import net.zalvirix.shared.scopes.model.ScopeModel;

@Data
public class ChangePasswordForm implements DefaultForm {
    private Long id;
    private String currentPassword;
    @Validation({ScopeBasedPasswordValidator.class})
    private String password;
    private String repeatPassword;
    private String twoFactorCode;
    private ScopeModel scope;

    public String asValue() {
        return null;
    }
}
