/*
 * Form for VerificationTokenModel: token text, expiry and the id of the owning UserData, which the
 * model resolves to the entity.
 */
package net.zalvirix.auth.form;

import java.util.Date;

import lombok.Data;

import net.zalvirix.shared.postgres.form.DefaultForm;

@Data
public class VerificationTokenForm implements DefaultForm {
    private Long id;
    private String token;
    private Date expirationDate;
    private Long userData;

    public String asValue() {
        return token;
    }
}
