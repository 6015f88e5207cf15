// Stand-in for the Bukkit server API: only the members that galviZa Core calls (see README.md).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);
}
