// Stand-in for the Bukkit server API: only the members that galviZa Core calls (see README.md).
package org.bukkit;

/**
 * Only seven of Bukkit's colours are defined here.
 */
public enum ChatColor {
    DARK_PURPLE('5'), GOLD('6'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
