// Stand-in for the shared library net.zalvirix.shared (not the real one): an entity owned by a user.
package net.zalvirix.shared.postgres.model;

import jakarta.persistence.MappedSuperclass;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@MappedSuperclass
public class LongAssignableEntity extends BaseEntity {
    private Long userDataId;
}
