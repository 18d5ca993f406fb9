// Stand-in for the shared library net.zalvirix.shared (not the real one): id and soft-delete flag of every entity.
package net.zalvirix.shared.postgres.model;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import lombok.Data;

import net.zalvirix.shared.entity.KeyValue;

@Data
@MappedSuperclass
public class BaseEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Boolean deleted = false;

    public KeyValue defaultSearchOrderField() {
        return new KeyValue("id", "DESC");
    }
}
