/*
 * Form for a Subscription: a name plus a userDataId; asValue shows the name.
 */
package net.zalvirix.auth.form;

import lombok.Data;

import net.zalvirix.shared.postgres.form.DefaultForm;

@Data
public class SubscriptionForm implements DefaultForm {
    private Long id;
    private String name;
    private Long userDataId;

    public String asValue() {
        return name;
    }
}
