/*
 * Purges expired temporary accounts every day at 06:00 in batches, with TempAccountService
 * selecting a batch and TempAccountRepo deleting it.
 */
package net.zalvirix.auth.cron;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.model.TempAccount;
import net.zalvirix.auth.repository.TempAccountRepo;
import net.zalvirix.auth.service.TempAccountService;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.data.domain.Page;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class Cron extends ApplicationContext {
    public Cron(WebContext context) {
        super(context);
    }

    @Scheduled(cron = "0 0 6 * * *")
    public void cleanTempAccounts(){
        int pageLimit = getPageLimit();
        TempAccountRepo repo = getBean(TempAccountRepo.class);
        boolean next = true;
        // Always reads the first page, since deleted accounts drop out of the result
        while (next){
            Page<TempAccount> expiredAccounts = getBean(TempAccountService.class).getExpiredAccounts(pageLimit, 0);
            repo.deleteAll(expiredAccounts.getContent());
            // Repeats until the query reports zero total pages, meaning no expired accounts are
            // left.
            next = expiredAccounts.getTotalPages() > 0;
        }
    }

    private int getPageLimit() {
        // The batch size comes from the page.limit setting and falls back to 100 when it is unset.
        return getContext().getEnv("page.limit", 100);
    }
}
