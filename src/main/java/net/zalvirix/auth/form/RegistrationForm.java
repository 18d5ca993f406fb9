/*
 * Registration form. Email must not be empty, the password goes through
 * ScopeBasedPasswordValidator, and repeatPassword must equal password (RepeatPasswordValidator).
 * The name and scope are carried along, and asValue shows the email.
 */
package net.zalvirix.auth.form;

import lombok.Data;

import net.zalvirix.auth.validators.RepeatPasswordValidator;
import net.zalvirix.auth.validators.ScopeBasedPasswordValidator;
import net.zalvirix.shared.annotations.Validation;
import net.zalvirix.shared.postgres.form.DefaultForm;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.validation.ValueNotEmptyValidator;

@Data
public class RegistrationForm implements DefaultForm {
    private Long id;
    @Validation({ValueNotEmptyValidator.class})
    private String email;
    @Validation({ScopeBasedPasswordValidator.class})
    private String password;
    @Validation({RepeatPasswordValidator.class})
    private String repeatPassword;
    private String name;
    private ScopeModel scope;

    public String asValue() {
        return email;
    }
}
