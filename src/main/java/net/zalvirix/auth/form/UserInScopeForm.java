/*
 * Form for UserInScopeModel holding user and scope ids. asValue joins them, e.g. "5 2", and a
 * missing id prints as "null".
 */
package net.zalvirix.auth.form;

import lombok.Data;

import net.zalvirix.shared.postgres.form.DefaultForm;

@Data
public class UserInScopeForm implements DefaultForm {
    private Long id;
    private Long user;
    private Long scope;

    public String asValue() {
        return user + " " + scope;
    }
}
