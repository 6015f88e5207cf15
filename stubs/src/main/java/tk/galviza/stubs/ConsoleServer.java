/*
 * Stand-in for the Minecraft (Bukkit) server, not the real one: it loads one plug-in jar as a server does
 * (plugin.yml, the data folder plugins/<name>/, onEnable), starts the stand-in web services beside it, and takes
 * console lines: join NAME, quit NAME, op NAME, stop, /command args (the console) and NAME /command args (an
 * online player). A player keeps one UUID per name. -Donline-mode=false runs it in offline mode.
 */
package tk.galviza.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server, PluginManager {
    // The server whose plug-in is being created, read by JavaPlugin's constructor
    public static ConsoleServer loading;
    public final PluginDescriptionFile description;
    public final File dataFolder;
    private final Map<?, ?> pluginYml;
    private final boolean onlineMode = !"false".equals(System.getProperty("online-mode"));
    private final Map<String, StubPlayer> players = new HashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final PrintStream out;
    private final HttpServer webServices;
    private final JavaPlugin plugin;
    private boolean enabled = true;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print(message);
        }

        public boolean hasPermission(String name) {
            // The console holds every permission here, even one whose default is false, unlike
            // Bukkit, where such a permission is false for the console too.
            return true;
        }
    };

    public ConsoleServer(File root, URL pluginJar, PrintStream out) throws Exception {
        this.out = out;
        ClassLoader loader = new URLClassLoader(new URL[] {pluginJar}, getClass().getClassLoader());
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            pluginYml = new Yaml().load(in);
        }
        description = new PluginDescriptionFile(pluginYml);
        dataFolder = new File(root, "plugins/" + pluginYml.get("name"));
        webServices = WebServices.start(this);
        loading = this;
        plugin = (JavaPlugin) loader.loadClass((String) pluginYml.get("main")).getConstructor().newInstance();
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        ConsoleServer server = new ConsoleServer(new File("."), new File(args[0]).toURI().toURL(), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!server.run(line)) {
                return;
            }
        }
        server.stop();
    }

    /** Takes one console line; false once the server has stopped. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("stop")) {
            stop();
            return false;
        } else if (words[0].equals("join")) {
            StubPlayer player = player(rest);
            // Marks the player as played before ahead of the join event, so the plug-in sees
            // hasPlayedBefore true even on a first join, unlike Bukkit, where it is false during
            // that first join.
            player.online = player.playedBefore = true;
            print(rest + " joined the game");
            callEvent(new PlayerJoinEvent(player));
        } else if (words[0].equals("quit")) {
            // No quit event is fired here, unlike Bukkit, which calls PlayerQuitEvent handlers
            // when a player leaves.
            player(rest).online = false;
            print(rest + " left the game");
        } else if (words[0].equals("op")) {
            player(rest).op = true;
            print("Made " + rest + " a server operator");
        } else if (words[0].startsWith("/")) {
            dispatch(console, line.trim().substring(1));
        } else if (rest.startsWith("/") && getPlayer(words[0]) != null) {
            dispatch(getPlayer(words[0]), rest.substring(1));
        } else {
            print("Unknown line: " + line);
        }
        return true;
    }

    public void stop() {
        if (enabled) {
            disablePlugin(plugin);
        }
        webServices.stop(0);
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split("\\s+");
        String label = words[0].toLowerCase();
        try {
            if (!((Map<?, ?>) pluginYml.get("commands")).containsKey(label)) {
                sender.sendMessage("Unknown command.");
            } else if (!enabled) {
                sender.sendMessage("The plug-in of /" + label + " is disabled.");
            } else if (!plugin.onCommand(sender, new Command(label) { }, label, Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage("/" + label);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private void callEvent(Object event) {
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            // Handlers run in registration order whatever their EventPriority, unlike Bukkit,
            // which calls them from lowest to highest priority.
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getKey().invoke(handler.getValue(), event);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // plugin.yml's permission defaults: true, op, not op, false; undeclared permissions are the operators'
    private boolean hasPermission(String permission, boolean op) {
        Object declared = ((Map<?, ?>) pluginYml.get("permissions")).get(permission);
        String byDefault = declared == null ? "op" : String.valueOf(((Map<?, ?>) declared).get("default"));
        return byDefault.equals("true") || byDefault.equals(op ? "op" : "not op");
    }

    private void print(String message) {
        out.println(message.replaceAll("\u00a7.", ""));
    }

    private StubPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new StubPlayer(name));
    }

    /** The UUID of a player who has been on this server, or null. */
    UUID seen(String name) {
        StubPlayer player = players.get(name.toLowerCase());
        return player == null ? null : player.uuid;
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact, case-insensitive name finds a player here, unlike Bukkit, whose getPlayer
        // also falls back to an online player whose name starts with the given text.
        StubPlayer player = players.get(name.toLowerCase());
        return player == null || !player.online ? null : player;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return players.getOrDefault(name.toLowerCase(), new StubPlayer(name));
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    @Override
    public void disablePlugin(JavaPlugin owner) {
        enabled = false;
        handlers.clear();
        owner.onDisable();
    }

    private class StubPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private boolean online;
        private boolean playedBefore;
        private boolean op;

        StubPlayer(String name) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(name.toLowerCase().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean hasPlayedBefore() {
            return playedBefore;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            print("[" + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return ConsoleServer.this.hasPermission(permission, op);
        }
    }
}
