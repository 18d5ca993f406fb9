package net.zalvirix.auth.service;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.repository.LoginPasswordRepo;
import net.zalvirix.auth.util.PasswordService;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.stereotype.Service;

/**
 * The given LoginPassword carries the login and the new plain password; the stored row keeps its
 * other fields and only gets the hashed password.
 */
@Service
public class ChangePasswordServiceImpl extends ApplicationContext {

    public ChangePasswordServiceImpl(WebContext context) {
        super(context);
    }

    public LoginPassword changePassword(LoginPassword loginPassword) {
        LoginPasswordRepo repo = getBean(LoginPasswordRepo.class);
        LoginPassword stored = repo.findByLogin(loginPassword.getLogin())
                .orElseThrow(() -> ItemNotFoundException.fromId(loginPassword.getLogin()));
        stored.setPassword(getBean(PasswordService.class).toPassword(loginPassword.getPassword(), false));
        return repo.save(stored);
    }
}
