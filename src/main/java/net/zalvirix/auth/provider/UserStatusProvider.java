/*
 * Supplies the fixed user status choices as named Long codes for form controls, ignoring the
 * context argument.
 */
package net.zalvirix.auth.provider;

import java.util.ArrayList;

import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.pojo_form.DataProvider;
import net.zalvirix.shared.pojo_form.ItemValue;

public class UserStatusProvider implements DataProvider<Long> {
    /**
     * Status codes run from 0 to 3, and other code can compare stored statuses against these
     * constants.
     */
    public static final Long REGISTERED_AND_VERIFIED = 0L;
    public static final Long REGISTERED_NOT_VERIFIED = 1L;
    public static final Long NOT_REGISTERED = 2L;

    public static final Long REGISTERED_NO_VERIFICATION_REQUIRED = 3L;

    @Override
    public ArrayList<ItemValue<Long>> getItems(WebContext.LocalWebContext context) {
        // A new list on each call, in code order 0 to 3, with each label matching its constant's
        // name.
        ArrayList<ItemValue<Long>> data = new ArrayList<>();
        data.add(new ItemValue<>("REGISTERED_AND_VERIFIED", REGISTERED_AND_VERIFIED));
        data.add(new ItemValue<>("REGISTERED_NOT_VERIFIED", REGISTERED_NOT_VERIFIED));
        data.add(new ItemValue<>("NOT_REGISTERED", NOT_REGISTERED));
        data.add(new ItemValue<>("REGISTERED_NO_VERIFICATION_REQUIRED", REGISTERED_NO_VERIFICATION_REQUIRED));
        return data;
    }
}
