/*
 * Data form for a user's login credentials and two-factor setting, described through annotations
 * for the shared form and list-view generators. The list shows ids and row actions, while password
 * and two-factor code stay hidden form fields. Lombok @Data generates the accessors and equality.
 */
package net.zalvirix.auth.form;

import lombok.Data;

import net.zalvirix.shared.pojo_form.Checkable;
import net.zalvirix.shared.pojo_form.PojoFormElement;
import net.zalvirix.shared.pojo_view.UIAction;
import net.zalvirix.shared.pojo_view.UIActionParameter;
import net.zalvirix.shared.pojo_view.list.PojoListView;
import net.zalvirix.shared.pojo_view.list.PojoListViewField;
import net.zalvirix.shared.postgres.form.DefaultForm;

/**
 * showId puts the id column in the list, and id is given a fixed width of 100px there.
 */
@PojoListView(showId = true)
@Data
public class LoginPasswordForm implements DefaultForm {
    @PojoFormElement(type = "hidden")
    @PojoListViewField(widthInTable = "100px")
    private Long id;
    /**
     * In the form the login is a read-only label, and the list does not offer search on it.
     */
    @PojoListViewField(searchable = false)
    @PojoFormElement(type = "label")
    private String login;
    /**
     * Carried as a hidden form field and kept out of the visible, searchable list columns.
     */
    @PojoListViewField(searchable = false, visible = false)
    @PojoFormElement(type = "hidden")
    private String password;
    @PojoFormElement(type = "hidden")
    private String twoFactorCode;
    /**
     * Rendered as a checkbox whose checked state comes from the default Checkable settings.
     */
    @PojoFormElement(type = "checkbox", checked = @Checkable())
    private Boolean twoFactor;
    /**
     * A column that shows no value of its own but renders three row actions (edit, link to profile
     * and delete) on top of one another, each receiving its target path through a "path"
     * parameter. The field is not visible in the form, so it serves only the list.
     */
    @PojoListViewField(
            showContent = false,
            actions = {
                    @UIAction(
                            component = "edit.html",
                            parameters = @UIActionParameter(
                                    key = "path",
                                    value = "/auth/users"
                            )
                    ),
                    @UIAction(
                            component = "link_to_profile.html",
                            parameters = @UIActionParameter(
                                    key = "path",
                                    value = "/auth/profile/view/login"
                            )
                    ),
                    @UIAction(
                            component = "delete.html",
                            parameters = @UIActionParameter(
                                    key = "path",
                                    value = "/api/v2/auth/profile"
                            )
                    )
            }
    )
    @PojoFormElement(visible = false)
    private Integer actions;

    /**
     * Returns the login, so a row's value representation is the login rather than the id.
     */
    public String asValue() {
        return login;
    }
}
