/*
 * Entity storing a code for a login, with its type, expiry time and last update time; asValue
 * shows the login.
 */
package net.zalvirix.auth.model;

import jakarta.persistence.Entity;

import java.util.Date;

import lombok.Data;

import net.zalvirix.shared.postgres.model.BaseEntity;

@Data
@Entity
public class PhoneAuthorizationCodes extends BaseEntity {
    private String login;
    private String code;
    private String type;
    private Date expiryDate;
    private Date updated;

    public String asValue() {
        return login;
    }
}
