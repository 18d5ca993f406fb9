/*
 * Entity linking one UserData to one ScopeModel. Forms carry plain ids, and each @DataTransformer
 * uses IdToObjectTransformer with the named service to turn such an id into the entity.
 */
package net.zalvirix.auth.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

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
public class UserInScopeModel extends BaseEntity {
    @ManyToOne
    @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = ProfilePageService.class)
    private UserData user;

    @ManyToOne
    @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = AuthScopeService.class)
    private ScopeModel scope;

    /**
     * A missing side prints as "null", e.g. user1 without a scope gives "user1 null".
     */
    public String asValue() {
        String login = user == null ? null : user.getLogin();
        String name = scope == null ? null : scope.getName();
        return login + " " + name;
    }
}
