/*
 * Holds a virtual credential: password, name, an active flag starting true, and a viewed flag
 * starting false.
 */
package net.zalvirix.auth.entity;

import jakarta.persistence.Entity;

import lombok.Data;

import net.zalvirix.shared.postgres.model.LongAssignableEntity;

@Data
@Entity
public class VirtualLoginPassword extends LongAssignableEntity {
  private String password;
  private String name;
  private String tmp;
  private Boolean isActive = true;
  public Boolean viewed = false;

  public String asValue() {
    return name;
  }
}
