/*
 * Checks that the temp-account cleanup removes every expired account when the page size is smaller
 * than their number. It also checks that the cleanup spares an account that has not yet expired.
 */
package net.zalvirix.auth.cron;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;
import java.util.Map;

import net.zalvirix.auth.AuthTestSupport;
import net.zalvirix.auth.model.TempAccount;
import net.zalvirix.auth.repository.TempAccountRepo;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

class CronTest extends AuthTestSupport {
    @Autowired
    Cron cron;
    @Autowired
    TempAccountRepo repo;
    @Autowired
    ConfigurableEnvironment environment;

    TempAccount account(String login, long expiresInMillis) {
        TempAccount account = new TempAccount();
        account.setLogin(login);
        account.setCode("123456");
        account.setExpiryDate(new Date(System.currentTimeMillis() + expiresInMillis));
        return repo.save(account);
    }

    @Test
    void deletesEveryExpiredTempAccountPageByPage() {
        for (int i = 0; i < 5; i++) {
            // Five accounts expired a minute ago, so with page.limit 2 they span at least three
            // pages of 2, 2 and 1.
            account("+1555900000" + i, -60_000);
        }
        TempAccount waiting = account("+15559000010", 60_000);
        // Added first, the source overrides all others. It is removed in finally, so later tests
        // see the usual page size.
        environment.getPropertySources().addFirst(new MapPropertySource("cron-test", Map.of("page.limit", 2)));
        try {
            cron.cleanTempAccounts();
        } finally {
            environment.getPropertySources().remove("cron-test");
        }
        // noneMatch covers every row in the table, including rows other tests left behind.
        assertThat(repo.findAll()).noneMatch(a -> a.getExpiryDate().before(new Date()))
                .anyMatch(a -> a.getId().equals(waiting.getId()));
    }
}
