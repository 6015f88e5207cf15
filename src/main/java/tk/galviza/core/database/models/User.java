/*
 * Plain holder for one user: id, username, password, email, creation and update timestamps, player
 * UUID and group number. Every field is set through its own setter and none has a getter, so the
 * class gives no way to read these values back.
 */
package tk.galviza.core.database.models;

import java.sql.Timestamp;
import java.util.UUID;

public class User {
    private int id;
    private String username;
    private String password;
    private String email;
    private Timestamp created_at;
    private Timestamp updated_at;
    private UUID uuid;
    private int group;

    public void setId(int id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCreated_at(Timestamp created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(Timestamp updated_at) {
        this.updated_at = updated_at;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setGroup(int group) {
        this.group = group;
    }
}
