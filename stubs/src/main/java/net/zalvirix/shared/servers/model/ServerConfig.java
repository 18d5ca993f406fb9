// Stand-in for the shared library net.zalvirix.shared (not the real one): an outside server (e.g. a directory) the service uses.
package net.zalvirix.shared.servers.model;

import jakarta.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.zalvirix.shared.postgres.model.BaseEntity;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
public class ServerConfig extends BaseEntity {
    private String type;
    private Boolean active;
    private String host;
    private Integer port;
    private String userName;
    private String password;
    /**
     * For a directory: the search base.
     */
    private String serverParam;
}
