// Stand-in for the Bukkit server API: only the members that galviZa Core calls (see README.md).
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

import tk.galviza.stubs.ConsoleServer;

public abstract class JavaPlugin {
    // The server that creates the plug-in has set itself up before the plug-in's own field initialisers run
    private final ConsoleServer server = ConsoleServer.loading;

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return server.description;
    }

    public File getDataFolder() {
        return server.dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
