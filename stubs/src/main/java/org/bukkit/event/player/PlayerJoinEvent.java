// Stand-in for the Bukkit server API: only the members that galviZa Core calls (see README.md).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * No join message here, unlike Bukkit, whose constructor also takes one.
 */
public class PlayerJoinEvent {
    private final Player player;

    public PlayerJoinEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
