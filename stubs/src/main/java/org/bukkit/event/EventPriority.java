// Stand-in for the Bukkit server API: only the members that galviZa Core calls (see README.md).
package org.bukkit.event;

/**
 * Bukkit also has LOWEST, LOW, HIGH and MONITOR.
 */
public enum EventPriority {
    NORMAL, HIGHEST
}
