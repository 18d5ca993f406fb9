/*
 * Paging data service for ActiveToken records, with model, form and repository declared through
 * DataRetrieverDescription and delete behaviour through DeleteStrategy(2); every operation it
 * offers is inherited from PaginationService.
 */
package net.zalvirix.auth.service;

import net.zalvirix.auth.entity.ActiveToken;
import net.zalvirix.auth.repository.ActiveTokensRepo;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.annotations.DeleteStrategy;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.service.PaginationService;

import org.springframework.stereotype.Service;

@Service
@DataRetrieverDescription(model = ActiveToken.class, form = ActiveToken.class, repo = ActiveTokensRepo.class)
@DeleteStrategy(2)
public class ActiveTokenService extends PaginationService<ActiveToken> {
    public ActiveTokenService(WebContext holder) {
        super(holder);
    }
}
