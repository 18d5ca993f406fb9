/*
 * Entity holding a token for one UserData along with the token's expiration date; asValue shows
 * the token.
 */
package net.zalvirix.auth.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.util.Date;

import lombok.Data;

import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.service.ProfilePageService;
import net.zalvirix.shared.postgres.model.BaseEntity;
import net.zalvirix.shared.utils.bean_copier.DataTransformer;
import net.zalvirix.shared.utils.bean_copier.IdToObjectTransformer;

@Data
@Entity
public class VerificationTokenModel extends BaseEntity {
    /**
     * TEXT column, so the token length is not capped.
     */
    @Column(columnDefinition = "TEXT")
    private String token;

    private Date expirationDate;

    /**
     * The form's userData id is turned into the UserData entity through ProfilePageService by
     * IdToObjectTransformer.
     */
    @ManyToOne
    @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = ProfilePageService.class)
    private UserData userData;

    public String asValue() {
        return token;
    }
}
