/*
 * Entity for an account that is not yet enabled, holding a login, code and expiry date. New rows
 * start disabled, and TempAccountService pages through those whose expiryDate has passed.
 */
package net.zalvirix.auth.model;

import jakarta.persistence.Entity;

import java.util.Date;

import lombok.Data;

import net.zalvirix.shared.postgres.model.BaseEntity;

@Data
@Entity
public class TempAccount extends BaseEntity {
    private String login;
    private String code;
    private Boolean enabled = false;
    private Date expiryDate;

    public String asValue() {
        return login;
    }
}
