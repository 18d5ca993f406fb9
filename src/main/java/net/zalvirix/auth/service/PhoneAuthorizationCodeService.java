/*
 * Reads phone authorization codes: getLastCodeByPhoneNumber returns the code of the row for a
 * phone number that has the latest expiryDate, and answers only when the SMS-sending flag is off.
 */
package net.zalvirix.auth.service;

import net.zalvirix.auth.form.UserInScopeForm;
import net.zalvirix.auth.model.PhoneAuthorizationCodes;
import net.zalvirix.auth.repository.PhoneAuthorizationCodeRepo;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.AccessDeniedException;
import net.zalvirix.shared.postgres.service.PaginationService;
import net.zalvirix.shared.repository.AbstractDataFilter;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
@DataRetrieverDescription(
        model = PhoneAuthorizationCodes.class,
        form = UserInScopeForm.class,
        repo = PhoneAuthorizationCodeRepo.class
)
public class PhoneAuthorizationCodeService extends PaginationService<PhoneAuthorizationCodes> {

    public PhoneAuthorizationCodeService(WebContext holder) {
        super(holder);
    }

    public String getLastCodeByPhoneNumber(String phoneNumber) {
        // The flag defaults to true when global.app.send.auth.sms is unset, so by default this
        // call throws AccessDeniedException.
        if(isSendSmsEnabled()) {
            throw new AccessDeniedException("not.enabled");
        }
        AbstractDataFilter<PhoneAuthorizationCodes> filter = getFilterImpl().eq("login", phoneNumber);
        // Rows are matched on their login column and sorted newest expiryDate first; the result is
        // null when the number has no code.
        return getRepository().filteredFirst(filter, Sort.by(Sort.Direction.DESC, "expiryDate"))
                .map(PhoneAuthorizationCodes::getCode).orElse(null);
    }

    public Boolean isSendSmsEnabled() {
        return getContext().getEnv("global.app.send.auth.sms", true);
    }
}
