/*
 * Form for RolesToUser holding ids. asValue joins them, e.g. role 3 and password 7 give "3 7".
 */
package net.zalvirix.auth.form;

import lombok.Data;

import net.zalvirix.shared.postgres.form.DefaultForm;

@Data
public class RoleToUserForm implements DefaultForm {
    private Long id;
    private Long role;
    private Long password;

    public String asValue() {
        return role + " " + password;
    }
}
