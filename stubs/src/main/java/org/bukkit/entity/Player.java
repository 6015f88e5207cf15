// Stand-in for the Bukkit server API: only the members that galviZa Core calls (see README.md).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {
    String getDisplayName();
}
