// Stand-in for the Bukkit server API: only the members that galviZa Core calls (see README.md).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    Player getPlayer();

    boolean hasPlayedBefore();
}
