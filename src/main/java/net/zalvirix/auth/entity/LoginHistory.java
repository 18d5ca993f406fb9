/*
 * Persists one row per recorded login: the user's id and login, the issued access and refresh
 * tokens in TEXT columns, the authorization type, and a creation timestamp.
 */
package net.zalvirix.auth.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Date;

import lombok.Data;

import net.zalvirix.shared.postgres.model.LongAssignableEntity;
import net.zalvirix.shared.utils.bean_copier.DataTransformer;
import net.zalvirix.shared.utils.bean_copier.DateToUTCConverter;

import org.hibernate.annotations.CreationTimestamp;

@Data
@Entity
public class LoginHistory extends LongAssignableEntity {

  @CreationTimestamp
  @DataTransformer(transFormWith = DateToUTCConverter.class)
  private Date loginTime = new Date();

  @Column(name = "token", columnDefinition = "TEXT")
  private String token;

  @Column(name = "refresh_token", columnDefinition = "TEXT")
  private String refreshToken;

  private String authorizationType;

  String login;

  /**
   * Uses the login as the entry's display value.
   */
  public String asValue() {
    return login;
  }
}
