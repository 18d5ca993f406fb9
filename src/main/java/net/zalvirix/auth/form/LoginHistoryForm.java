/*
 * Data form for one login-history record, whose annotations tell the shared form and list-view
 * generators how to render each field, while Lombok @Data generates getters, setters, equals,
 * hashCode and toString.
 */
package net.zalvirix.auth.form;

import lombok.Data;

import net.zalvirix.shared.pojo_form.PojoFormElement;
import net.zalvirix.shared.pojo_view.list.PojoListView;
import net.zalvirix.shared.pojo_view.list.PojoListViewField;
import net.zalvirix.shared.pojo_view.list.Remote;
import net.zalvirix.shared.postgres.form.DefaultForm;
import net.zalvirix.shared.utils.TSDate;
import net.zalvirix.shared.utils.bean_copier.DataTransformer;
import net.zalvirix.shared.utils.bean_copier.DateToUTCConverter;

@PojoListView(actions = {"download", "new", "settings"})
@Data
public class LoginHistoryForm implements DefaultForm {
    @PojoFormElement(type = "hidden")
    private Long id;
    // Shown as a date but not available for editing, searched remotely as a date, and converted to
    // UTC by DateToUTCConverter when beans are copied.
    @PojoFormElement(type = "date", available = false)
    @PojoListViewField(searchable = true, type = "date", remote = @Remote(searchType = "date"))
    @DataTransformer(transFormWith = DateToUTCConverter.class)
    private TSDate loginTime;
    @PojoFormElement(required = true)
    @PojoListViewField(searchable = true)
    private String authorizationType;
    @PojoFormElement(required = true)
    @PojoListViewField(searchable = true)
    private String login;

    // Returns the login, so the record's value representation is the user's login string.
    public String asValue() {
        return login;
    }
}
