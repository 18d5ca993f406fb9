// Stand-in for the shared library net.zalvirix.shared (not the real one): the public profile of a signed-in user carried in tokens.
package net.zalvirix.shared.auth_client.form;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserData {
    private Long id;
    private String login;
    private String email;
    private String name;
    private String phone;
    private String photo;
    private Boolean blocked;
    private Boolean verified;
    private String preferredLanguage;
    private Date lastUpdate;
}
