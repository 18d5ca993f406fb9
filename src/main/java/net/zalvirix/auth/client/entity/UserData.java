/*
 * JPA entity for a user profile in the user_data table. A new instance starts unblocked and
 * unverified, with language "en" and lastUpdate set to its creation time.
 */
package net.zalvirix.auth.client.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

import net.zalvirix.shared.postgres.model.BaseEntity;

@Entity
@Table(name = "user_data")
@Data
public class UserData extends BaseEntity {
    /**
     * The login column is widened to 500 characters, and asValue returns the login as the display
     * value.
     */
    @Column(columnDefinition = "varchar(500)")
    private String login;
    private String email;
    private String name;
    private String phone;
    @Column(columnDefinition = "TEXT")
    private String photo;
    private Boolean blocked = false;
    private Boolean verified = false;
    private String preferredLanguage = "en";
    private Date lastUpdate = new Date();

    public String asValue() {
        return login;
    }
}
