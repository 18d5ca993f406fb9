package net.zalvirix.auth.service;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.Date;

import net.zalvirix.auth.model.TempAccount;
import net.zalvirix.auth.repository.TempAccountRepo;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.postgres.service.PaginationService;
import net.zalvirix.shared.repository.AbstractDataFilter;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Accounts waiting for their phone registration code. The class serves as both model and form.
 */
@Service
@DataRetrieverDescription(model = TempAccount.class, form = TempAccount.class, repo = TempAccountRepo.class)
public class TempAccountService extends PaginationService<TempAccount> {

    public TempAccountService(WebContext holder) {
        super(holder);
    }

    /**
     * One page of the accounts whose expiry date has passed.
     */
    public Page<TempAccount> getExpiredAccounts(int limit, int page) {
        Date now = new Date();
        // the filter offers no "less than", so the condition is written as a criteria predicate
        AbstractDataFilter<TempAccount> expired = new AbstractDataFilter<>() {
            @Override
            public Predicate toPredicate(Root<TempAccount> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                return cb.lessThan(root.<Date>get("expiryDate"), now);
            }
        };
        return getRepository().filteredData(expired, PageRequest.of(page, limit));
    }

    public TempAccount findByLogin(String login) {
        return getRepository().filteredFirst(getFilterImpl().eq("login", login)).orElseThrow(() -> ItemNotFoundException.fromId(login));
    }
}
