/*
 * Form view of a UserData profile used by ProfilePageService. The id, the verified and blocked
 * flags, lastUpdate and hiddenBySystem are rendered as hidden elements and the login as a label,
 * so email, name, phone, photo and language are the fields left for the user to fill in.
 */
package net.zalvirix.auth.client.entity;

import java.util.Date;

import lombok.Data;

import net.zalvirix.shared.pojo_form.PojoFormElement;
import net.zalvirix.shared.postgres.form.DefaultForm;

@Data
public class UserDataForm implements DefaultForm {
    @PojoFormElement(type = "hidden")
    private Long id;
    @PojoFormElement(type = "label")
    private String login;
    private String email;
    private String name;
    private String phone;
    private String photo;
    private String preferredLanguage;
    @PojoFormElement(type = "hidden")
    private Boolean verified;
    @PojoFormElement(type = "hidden")
    private Boolean blocked;
    @PojoFormElement(type = "hidden")
    private Date lastUpdate;
    @PojoFormElement(type = "hidden")
    private Boolean hiddenBySystem;

    public String asValue() {
        return login;
    }
}
