/*
 * Paginated data service for Subscription records, registered as the primary bean of its type. The
 * shared PaginationService base, configured by the DataRetrieverDescription annotation with model,
 * form and repository classes, supplies listing and persistence, and the constructor only hands
 * the WebContext to it.
 */
package net.zalvirix.auth.service;

import net.zalvirix.auth.entity.Subscription;
import net.zalvirix.auth.form.SubscriptionForm;
import net.zalvirix.auth.repository.SubscriptionRepo;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.service.PaginationService;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@DataRetrieverDescription(model = Subscription.class, form = SubscriptionForm.class, repo = SubscriptionRepo.class)
@Primary
public class SubscriptionService extends PaginationService<Subscription> {
    public SubscriptionService(WebContext context) {
        super(context);
    }

    public Object findMy() {
        return null;
    }
}
