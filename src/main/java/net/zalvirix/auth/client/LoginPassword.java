/*
 * JPA entity holding a login, password, domain and two-factor settings, built from a registration
 * form or filled in field by field.
 */
package net.zalvirix.auth.client;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import lombok.Data;

import net.zalvirix.auth.form.RegistrationForm;
import net.zalvirix.shared.postgres.model.BaseEntity;

@Entity
@Data
public class LoginPassword extends BaseEntity {
    /**
     * The column types set explicit widths: 500 characters for the login and 2000 for the
     * password.
     */
    @Column(columnDefinition = "varchar(500)")
    private String login;
    @Column(columnDefinition = "varchar(2000)")
    private String password;
    private String domain;
    private Boolean twoFactor;
    private String twoFactorCode;

    /**
     * Transient, so it is never written to or read from the table.
     */
    @Transient
    private boolean updatable;

    /**
     * Email becomes the login and two-factor starts off; domain and twoFactorCode stay null.
     */
    public static LoginPassword from(RegistrationForm form) {
        var logPass = new LoginPassword();
        logPass.setLogin(form.getEmail());
        logPass.setPassword(form.getPassword());
        logPass.setTwoFactor(false);
        return logPass;
    }

    public String asValue() {
        return login;
    }
}
