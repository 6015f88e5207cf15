// Stand-in for the Bukkit server API: only the members that galviZa Core calls (see README.md).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    boolean hasPlayedBefore();
}
