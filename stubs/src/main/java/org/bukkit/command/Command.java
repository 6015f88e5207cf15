// Stand-in for the Bukkit server API: only the members that galviZa Core calls (see README.md).
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
