/*
 * Entity holding only a name, which asValue returns as its display value.
 */
package net.zalvirix.auth.entity;

import jakarta.persistence.Entity;

import lombok.Data;

import net.zalvirix.shared.postgres.model.LongAssignableEntity;

@Data
@Entity
public class Subscription extends LongAssignableEntity {
    private String name;

    public String asValue() {
        return name;
    }
}
