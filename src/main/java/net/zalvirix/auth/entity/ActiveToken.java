/*
 * Persisted issued token. It holds the token text, the scope it was issued for, its type, expiry
 * and closing time, and the RefreshToken it belongs to. A new row starts active.
 */
package net.zalvirix.auth.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.util.Date;

import lombok.Data;

import net.zalvirix.shared.postgres.model.LongAssignableEntity;
import net.zalvirix.shared.scopes.model.ScopeModel;

@Data
@Entity
public class ActiveToken extends LongAssignableEntity {
    /**
     * TEXT column, so the token length is not capped.
     */
    @Column(columnDefinition = "TEXT")
    private String token;

    @ManyToOne
    private ScopeModel scope;

    private Boolean active = true;

    private Date due;

    private String type;

    private Date closed;

    @ManyToOne
    private RefreshToken refreshToken;

    public String asValue() {
        return token;
    }
}
