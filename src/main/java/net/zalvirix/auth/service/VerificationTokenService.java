/*
 * Stores verification tokens with an expiry, and checks, looks up and removes them. saveToken
 * makes a random URL-safe token, sets its expiry the given number of minutes ahead and persists it
 * with the user. validateVerificationToken and deleteToken both start from getByToken, which
 * throws ItemNotFoundException for an unknown token. deleteActiveTokens removes those of a user's
 * tokens that have not yet expired.
 */
package net.zalvirix.auth.service;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.exception.VerificationTokenException;
import net.zalvirix.auth.form.VerificationTokenForm;
import net.zalvirix.auth.model.VerificationTokenModel;
import net.zalvirix.auth.repository.VerificationTokenRepo;
import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.postgres.service.PaginationService;
import net.zalvirix.shared.repository.AbstractDataFilter;

import org.apache.commons.codec.binary.Base64;
import org.springframework.stereotype.Service;

@Service
@DataRetrieverDescription(model = VerificationTokenModel.class, form = VerificationTokenForm.class, repo = VerificationTokenRepo.class)
public class VerificationTokenService extends PaginationService<VerificationTokenModel> {

    private static final int KEY_LENGTH = 15;

    public VerificationTokenService(WebContext holder) {
        super(holder);
    }

    public VerificationTokenModel saveToken(UserData userData, int duration) {
        VerificationTokenModel model = new VerificationTokenModel();
        String token = generateToken();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Duration is in minutes, so 43200 gives an expiry 30 days from now.
        calendar.add(Calendar.MINUTE, duration);
        model.setToken(token);
        model.setExpirationDate(calendar.getTime());
        model.setUserData(userData);
        return save(model);
    }

    public void validateVerificationToken(String token) {
        VerificationTokenModel verificationToken = getByToken(token);
        Date currentDate = new Date();
        // A token is still valid at the exact expiry instant; only a later time counts as expired.
        // Validation leaves the token in place.
        if (currentDate.after(verificationToken.getExpirationDate())) {
            throw new VerificationTokenException("global.exceptions.token.expired");
        }
    }

    public void deleteToken(String token){
        VerificationTokenModel verificationToken = getByToken(token);
        delete(verificationToken.getId());
    }

    public VerificationTokenModel getByToken(String token) {
        return getRepository().filteredOne(getFilterImpl().eq("token", token))
                .orElseThrow(() -> ItemNotFoundException.fromId(token));
    }

    /**
     * Matches tokens whose expiry is at or after now, and deletes each one through the repository
     * rather than the inherited delete.
     */
    public void deleteActiveTokens(UserData userData) {
        AbstractDataFilter<VerificationTokenModel> specification = getFilterImpl().eq("userData", userData)
                .and(getFilterImpl().greatEQ("expirationDate", new Date()));
        List<VerificationTokenModel> tokens = getRepository().filteredData(specification).toList();
        for (VerificationTokenModel token: tokens) {
            getRepository().delete(token);
        }
    }

    private String generateToken() {
        // A UUID string is 36 ASCII characters. URL-safe Base64 without padding encodes those 36
        // bytes as 48 characters, using only letters, digits, - and _.
        return new String(Base64.encodeBase64URLSafe(UUID.randomUUID().toString().getBytes()), StandardCharsets.US_ASCII);
    }
}
