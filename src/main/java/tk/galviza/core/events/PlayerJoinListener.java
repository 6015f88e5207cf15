/*
 * Greets each joining player and creates their users and accounts rows on their first visit. For
 * holders of galviza.admin.update it also checks a remote version feed. The database lookup and
 * insert run on the event thread. The update check runs on its own named thread, fetches JSON, and
 * messages the player only when the published version differs from PluginMain.VERSION.
 */
package tk.galviza.core.events;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import tk.galviza.core.PluginMain;
import tk.galviza.core.database.controllers.AccountsController;

public class PlayerJoinListener implements Listener {

    /**
     * HIGHEST priority makes this handler run after the join handlers that have lower priorities.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // New versus returning is decided by the users table alone.
        if (!AccountsController.playerInDb(p)) {
            AccountsController.createUserOnFirstJoin(p);
            p.sendMessage(ChatColor.AQUA + "Welcome! It seems that you are here for the first time, " +
                    "so we have created an account for you!");
            p.sendMessage(ChatColor.AQUA + "You can check it out by typing " + ChatColor.GREEN + "/balance");
        } else {
            p.sendMessage(ChatColor.GREEN + "Hi, welcome back!");
        }
        if (p.hasPermission("galviza.admin.update")) {
            p.sendMessage(ChatColor.AQUA + "Checking for galviZa updates...");
            // The feed is read off the server thread, so a slow update host holds up no one
            new Thread(() -> {
                // The base URL comes from the galviza.updates.url system property when it is set,
                // otherwise from a built-in default, and it is reused for the release page link.
                String base = System.getProperty("galviza.updates.url", "https://updates.example");
                String uri = base + "/api/v1/versions";
                InputStream in;
                // A connection or read failure prints the trace and ends the thread without
                // telling the player.
                try {
                    in = new URL(uri).openStream();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return;
                }
                String json;
                try {
                    json = IOUtils.toString(in);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return;
                }
                JsonParser parser = new JsonParser();
                // The response must be a JSON object whose latest object holds all four string
                // fields; anything else throws an unchecked exception that ends this thread.
                JsonObject rootObject = parser.parse(json).getAsJsonObject();
                JsonObject latest = rootObject.getAsJsonObject("latest");
                String version_string = latest.get("version_string").getAsString();
                String download_link = latest.get("download_link").getAsString();
                String website_link = latest.get("website_link").getAsString();
                String description = latest.get("description").getAsString();
                // Any difference counts, so local 1.2 against a latest of 1.1 is reported too.
                if (!version_string.equals(PluginMain.VERSION)) {
                    p.sendMessage(ChatColor.RED + "You are running version " +
                            ChatColor.YELLOW + PluginMain.VERSION + ChatColor.RED +
                            " but the latest is " + ChatColor.YELLOW + version_string);
                    p.sendMessage(ChatColor.RED + "Version description: " + ChatColor.GREEN + description);
                    p.sendMessage(ChatColor.RED + "For security reasons, an update is highly advised!");
                    p.sendMessage(ChatColor.RED + "You can download the latest version directly from the" +
                            " following link: " + ChatColor.BLUE + download_link);
                    // website_link is appended to the base URL, so the feed must give it as a
                    // path.
                    p.sendMessage(ChatColor.RED + "You can also read more about this release at this link: " +
                            ChatColor.BLUE + base + website_link);
                }
            }, "galviZa update check").start();
        }
    }
}
