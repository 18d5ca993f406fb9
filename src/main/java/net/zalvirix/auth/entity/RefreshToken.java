/*
 * Stores an issued refresh token with its expiry, active flag, closing time, token type and the
 * scope it belongs to. The type starts as DEFAULT and the token starts active; the scope is a
 * many-to-one link that the bean copier fills from an id using AuthScopeService.
 */
package net.zalvirix.auth.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.util.Date;

import lombok.Data;

import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.shared.annotations.ObjectByIdPresentation;
import net.zalvirix.shared.entity.KeyValue;
import net.zalvirix.shared.form.AbstractForm;
import net.zalvirix.shared.postgres.model.LongAssignableEntity;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.utils.bean_copier.DataTransformer;
import net.zalvirix.shared.utils.bean_copier.IdToObjectTransformer;

@Data
@Entity
public class RefreshToken extends LongAssignableEntity implements AbstractForm<Long> {
  /**
   * Known values for the type field; DEFAULT is the one a new token gets.
   */
  public static final String DEFAULT_TOKEN_TYPE = "DEFAULT";
  public static final String DEFAULT_PHONE_TYPE = "PHONE";
  public static final String DEFAULT_LDAP_TOKEN_TYPE = "LDAP";
  public static final String DEFAULT_VIRTUAL_TYPE = "VIRTUAL";

  @Column(columnDefinition = "TEXT")
  private String refreshToken;

  private Date due;

  private Boolean active = true;

  private String type = DEFAULT_TOKEN_TYPE;

  private Date closed;

  @ObjectByIdPresentation
  @ManyToOne
  @DataTransformer(transFormWith = IdToObjectTransformer.class, additionalClass = AuthScopeService.class)
  private ScopeModel scope;

  /**
   * The token string itself serves as the display value.
   */
  public String asValue() {
    return refreshToken;
  }

  @Override
  public KeyValue defaultSearchOrderField() {
    return super.defaultSearchOrderField();
  }
}
