/*
 * Paging data service for LoginHistory records, with LoginHistoryForm as its form and
 * LoginHistoryRepository as its repository, declared through DataRetrieverDescription; every
 * operation it offers is inherited from PaginationService.
 */
package net.zalvirix.auth.service;

import net.zalvirix.auth.entity.LoginHistory;
import net.zalvirix.auth.form.LoginHistoryForm;
import net.zalvirix.auth.repository.LoginHistoryRepository;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.service.PaginationService;

import org.springframework.stereotype.Service;

@Service
@DataRetrieverDescription(
        model = LoginHistory.class,
        form = LoginHistoryForm.class,
        repo = LoginHistoryRepository.class)
public class LoginHistoryService extends PaginationService<LoginHistory> {
    public LoginHistoryService(WebContext holder) {
        super(holder);
    }
}
