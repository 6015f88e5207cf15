// Stand-in for the Bukkit server API: only the members that galviZa Core calls (see README.md).
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    boolean getOnlineMode();

    PluginManager getPluginManager();

    Player getPlayer(String name);

    OfflinePlayer getOfflinePlayer(String name);
}
