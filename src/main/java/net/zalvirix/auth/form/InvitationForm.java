/*
 * Form for an invitation. Inviter and scope are plain ids, matching the fields InvitationModel
 * resolves, and email must not be empty.
 */
package net.zalvirix.auth.form;

import java.util.Date;

import lombok.Data;

import net.zalvirix.shared.annotations.Validation;
import net.zalvirix.shared.postgres.form.DefaultForm;
import net.zalvirix.shared.validation.ValueNotEmptyValidator;

@Data
public class InvitationForm implements DefaultForm {
    private Long id;
    @Validation({ValueNotEmptyValidator.class})
    private String email;
    private Long inviter;
    private Long scope;
    private Boolean accepted;
    private Date date;
    private Date dateDue;

    public String asValue() {
        return email;
    }
}
