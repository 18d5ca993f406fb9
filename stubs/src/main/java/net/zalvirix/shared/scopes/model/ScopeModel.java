// Stand-in for the shared library net.zalvirix.shared (not the real one): a scope that users sign in to, with its token keys and rule.
package net.zalvirix.shared.scopes.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.zalvirix.shared.postgres.model.LongAssignableEntity;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
public class ScopeModel extends LongAssignableEntity {
    @Column(unique = true)
    private String name;
    private String description;
    private String url;
    private String verificationUrl;
    @JsonIgnore
    @Column(columnDefinition = "TEXT")
    private String secretKey;
    @JsonIgnore
    @Column(columnDefinition = "TEXT")
    private String refreshSecretKey;
    private Date date;
    @Embedded
    private ScopeRuleModel scopeRule;

    public String asValue() {
        return name;
    }
}
