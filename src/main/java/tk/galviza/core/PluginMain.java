/*
 * Bukkit entry point that keeps the plugin's shared state in static fields: the database
 * connection, the config file and loaded configuration, the version and the enabled flag. onEnable
 * refuses to run in offline mode, prepares the config file, then calls reloadFileConfig, which
 * loads config.yml and opens the MySQL connection. Only when that succeeds is the join listener
 * registered and ENABLED set, which CommandHandler checks on every command. onCommand answers the
 * version command itself and passes every other command to CommandHandler.
 */
package tk.galviza.core;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import tk.galviza.core.config.ConfigFactory;
import tk.galviza.core.database.MySQLConnectionFactory;
import tk.galviza.core.events.PlayerJoinListener;
import tk.galviza.core.exceptions.DumpStackTrace;

public class PluginMain extends JavaPlugin {
    // Plugin data...
    private static Logger log = Logger.getLogger("minecraft");
    /**
     * Filled by calling getDescription while the plugin object is being constructed.
     */
    private PluginDescriptionFile pdf = getDescription();
    /**
     * Set from the plugin description at the start of onEnable, after the online-mode check.
     */
    public static String VERSION;
    /**
     * Package-private so CommandHandler can read it; as a static boolean it starts out false.
     */
    static boolean ENABLED;
    // Plugin stuff
    public static Connection db;
    public static File configFile;
    public static FileConfiguration config;

    // Configuration reload feature
    public static void reloadFileConfig(PluginMain plugin) throws SQLException, ClassNotFoundException {
        // Each reload builds a new YamlConfiguration and File instead of changing the previous
        // objects.
        configFile = new File(plugin.getDataFolder(), "config.yml");
        config = new YamlConfiguration();
        ConfigFactory.loadConfig(config, configFile, plugin);
        // Database initialization
        String DB_NAME = config.getString("database.name");
        String DB_HOST = config.getString("database.host");
        int DB_PORT = config.getInt("database.port");
        String DB_USER = config.getString("database.user");
        String DB_PASS = config.getString("database.password");
        // An unfinished setup only logs instructions; the connection is still attempted with
        // whatever database values the config holds.
        if (!config.getBoolean("setup")) {
            log.warning("-------------------------------------------------------------------------");
            log.warning("[galviZa] The installer hasn't been run yet! Please run the installer!");
            log.warning("The proper installer config is as follows");
            log.warning("/jdynaeconinstaller --db-host=[host] --db-user=[user] --db-password=[password] --db-name=[db name] --currency=[currency] --db-port=[port (defaults to 3306)] --default-balance=[floating point number]");
            log.warning("For more info see https://goo.gl/jrENGM");
            log.warning("-------------------------------------------------------------------------");
        }
        log.info("[galviZa Core] - Initiating database connection...");
        // Any SQLException or ClassNotFoundException from here propagates to the caller, where
        // onEnable maps each one to its own log message.
        db = new MySQLConnectionFactory()
                .setDatabase(DB_NAME)
                .setHost(DB_HOST)
                .setPort(DB_PORT)
                .setUser(DB_USER)
                .setPassword(DB_PASS)
                .build();
    }

    // Bukkit stuff
    @Override
    public void onEnable() {
        // Returns before ENABLED is assigned, so it keeps its false default after the plugin is
        // disabled.
        if (!getServer().getOnlineMode()) {
            log.severe("[galviZa Core] - Due to technical limitations, the galviZa plugin can NOT " +
                    "possibly run on servers with disabled Online mode. Please enable the Online mode in your " +
                    "settings file to use the plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        VERSION = pdf.getVersion();
        // Config file initialization
        this.configFile = new File(getDataFolder(), "config.yml");
        try {
            // Failures here are only printed, and startup still goes on to reloadFileConfig.
            ConfigFactory.firstRun(this.configFile, this.config, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            PluginMain.reloadFileConfig(this);
        } catch (SQLException e) {
            log.severe("[galviZa Core] - Could not connect to MySQL. More info in plugins/galviZa/*.log!");
            DumpStackTrace.dumpException(e, this);
            // The plugin stays loaded but disabled, so CommandHandler still lets the installer
            // command through.
            ENABLED = false;
            return;
        } catch (ClassNotFoundException e) {
            log.severe("[galviZa Core] - Could not find JDBC driver. More info in plugins/galviZa/*.log!");
            DumpStackTrace.dumpException(e, this);
            ENABLED = false;
            return;
        }
        // Register events...
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(), this);
        ENABLED = true;
        log.info(String.format("[galviZa Core] Plugin version %s is ENABLED!", pdf.getVersion()));
    }

    @Override
    public void onDisable() {
        // Only logs the shutdown with the plugin version.
        log.warning(String.format("[galviZa Core] Plugin version %s disabled", pdf.getVersion()));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the version command is answered here; its permission-denied branch returns early,
        // and the success branch falls through to the final return true.
        if (command.getName().equalsIgnoreCase("galviza")) {
            if (sender.hasPermission("galviza.core.version")) {
                sender.sendMessage(String.format(ChatColor.AQUA + "Running galviZa version %s!", pdf.getVersion()));
            } else {
                sender.sendMessage(ChatColor.RED + "You don't have sufficient permissions to use this command!");
                return true;
            }
        } else {
            return CommandHandler.handle(sender, command, label, args, this);
        }
        return true;
    }

}
