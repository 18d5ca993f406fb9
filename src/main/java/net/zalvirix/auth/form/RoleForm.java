/*
 * Describes a role record for the shared form and list-view framework: its annotations set how
 * each field is rendered, searched, validated and converted, and Lombok @Data supplies the
 * accessors. The scope is held as a Long id and resolved to a scope object through
 * AuthScopeService, with the chooser fetching options from "auth/scope". asValue joins the role
 * and the scope into one string.
 */
package net.zalvirix.auth.form;

import lombok.Data;

import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.auth.validators.UniqueRoleScopeValidator;
import net.zalvirix.shared.annotations.ObjectByIdPresentation;
import net.zalvirix.shared.annotations.Validation;
import net.zalvirix.shared.pojo_form.Checkable;
import net.zalvirix.shared.pojo_form.PojoFormElement;
import net.zalvirix.shared.pojo_view.UIAction;
import net.zalvirix.shared.pojo_view.list.PojoListView;
import net.zalvirix.shared.pojo_view.list.PojoListViewField;
import net.zalvirix.shared.pojo_view.list.Remote;
import net.zalvirix.shared.postgres.form.DefaultForm;
import net.zalvirix.shared.utils.bean_copier.DataTransformer;
import net.zalvirix.shared.utils.bean_copier.IdToObjectTransformer;
import net.zalvirix.shared.validation.ValueNotEmptyValidator;

/**
 * The list view shows the id column, enables searching, and offers the download, new and settings
 * toolbar actions.
 */
@PojoListView(
        showId = true,
        enableSearching = true,
        actions = {"download","new", "settings"}
)
@Data
public class RoleForm implements DefaultForm {
    public static final String ROLE_ADMIN = "ROLE_ADMIN";
    public static final String ADMIN = "admin";
    @PojoFormElement(type = "hidden")
    private Long id;
    // The role must pass both validators, the non-empty check and the uniqueness check on role and
    // scope, and it is marked required in the form.
    @Validation({
            ValueNotEmptyValidator.class,
            UniqueRoleScopeValidator.class
    })
    @PojoFormElement(required = true)
    @PojoListViewField(
            searchable = true
    )
    private String role;
    // Rendered as a checkbox that starts checked, and searchable in the list through a checkbox
    // filter.
    @PojoListViewField(
            searchable = true,

            remote = @Remote(
                    searchType = "checkbox"
            )
    )
    @PojoFormElement(type = "checkbox", checked = @Checkable(isCheckElement = true, checked = true))
    private Boolean autoApply;

    // Hidden as a list column but still searchable through a checkbox filter; the form checkbox
    // starts checked.
    @PojoFormElement(type = "checkbox", checked = @Checkable(isCheckElement = true, checked = true))
    @PojoListViewField(
            visible = false,
            searchable = true,
            remote = @Remote(
                    searchType = "checkbox"
            )
    )
    private Boolean addToEveryUser;
    @PojoListViewField(
            searchable = true,
            remote = @Remote(
                    searchType = "checkbox"
            )
    )
    @PojoFormElement(type = "checkbox", checked = @Checkable(isCheckElement = true, checked = true))
    public Boolean autoApplyOnVirtualUser;
    // Only the scope id is stored; the transformer uses AuthScopeService to map it to an object,
    // and both the form chooser and the list filter search scopes by name.
    @ObjectByIdPresentation()
    @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = AuthScopeService.class)
    @PojoFormElement(type = "object_chooser",
            remote = @Remote(
                    fetcher = "auth/scope",
                    searchType = "object_chooser",
                    searchField = "name",
                    searchName = "scope"
            ))
    @PojoListViewField(
            type = "object_chooser",
            searchable = true,
            remote = @Remote(
                    fetcher = "auth/scope",
                    searchType = "object_chooser",
                    searchField = "name",
                    searchName = "scope"
            )
    )

    private Long scope;
    // This field is a list column carrying the row actions, not data: edit works on one row,
    // delete may run on several selected rows, and the field is hidden in the form.
    @PojoFormElement(
            visible = false,
            required = false
    )
    @PojoListViewField(
            searchable = false, sortable = false, showContent = false, actions = {
            @UIAction(component = "edit"),
            @UIAction(component = "delete", allowOnMultipleRows = true),
    }
    )
    private Integer action;

    // Joins role and scope with a space, e.g. role "ROLE_ADMIN" with scope 5 gives "ROLE_ADMIN 5",
    // and a null scope gives "ROLE_ADMIN undefined_scope"; a null role becomes the text "null"
    // through string concatenation.
    public String asValue() {
        String res = this.role;
        if (this.scope == null) {
            res += " undefined_scope";
        } else {
            res += " " + this.scope;
        }
        return res;
    }
}
