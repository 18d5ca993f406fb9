/*
 * Entity for an invitation sent to an email address, with the inviting user, the target scope, an
 * accepted flag and the send and due dates. The inviter and scope arrive from InvitationForm as
 * ids.
 */
package net.zalvirix.auth.model;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.util.Date;

import lombok.Data;

import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.auth.service.ProfilePageService;
import net.zalvirix.shared.postgres.model.BaseEntity;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.utils.bean_copier.DataTransformer;
import net.zalvirix.shared.utils.bean_copier.IdToObjectTransformer;

@Data
@Entity
public class InvitationModel extends BaseEntity {
    private String email;

    /**
     * IdToObjectTransformer resolves the form's inviter id through ProfilePageService, and the
     * scope below is resolved the same way through AuthScopeService.
     */
    @ManyToOne
    @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = ProfilePageService.class)
    private UserData inviter;

    @ManyToOne
    @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = AuthScopeService.class)
    private ScopeModel scope;

    /**
     * New invitations start unaccepted.
     */
    private Boolean accepted = false;

    private Date date;

    private Date dateDue;

    public String asValue() {
        return email;
    }
}
