/*
 * Handles the in-game install command from start to finish. It checks permission, then checks the
 * setup flag in the loaded config, then parses flag-style arguments with Commons CLI and fills in
 * defaults. It then writes config.yml via ConfigSeeder with setup set to true, reloads that
 * config, and rebuilds the tables via DatabaseSeeder. Each stage reports progress or failure to
 * the sender and stops at the first failure, so later stages only run when earlier ones succeed.
 */
package tk.galviza.core.installer;

import java.sql.SQLException;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

import tk.galviza.core.PluginMain;

/**
 * Utility class to parse the CLI params from the game
 */

public class InstallerCommandParser {

    /**
     * Every path returns true, whether the install succeeded, was refused or failed. The outcome
     * reaches the user only through chat messages.
     */
    public static boolean parse (CommandSender sender, Command command, String label, String[] args, final PluginMain plugin) {
        try {
            if (!sender.hasPermission("galviza.core.admin.install")) {
                sender.sendMessage(ChatColor.RED + "Insufficient permissions!");
            } else {
                // A true setup key blocks a second run. A successful install sets that key itself,
                // so after that the command refuses until the key is edited back to false.
                if (PluginMain.config.getBoolean("setup")) {
                    sender.sendMessage(ChatColor.AQUA + "The setup has already been ran! To run it again, open the " + ChatColor.YELLOW + "config.yml" + ChatColor.AQUA + " and replace " + ChatColor.GREEN + "'setup: true'" + ChatColor.AQUA + " with" + ChatColor.GREEN + " 'setup: false'" + ChatColor.AQUA + " and use this command again.");
                } else {
                    // Every option takes a value, so a flag written without one makes the parse
                    // fail.
                    Options options = new Options();
                    options.addOption("dbhost", true, "Set database host");
                    options.addOption("dbuser", true, "Set database user");
                    options.addOption("dbpassword", true, "Set database password");
                    options.addOption("dbname", true, "Set database name");
                    options.addOption("currency", true, "Set currency symbol");
                    options.addOption("dbport", true, "Set database port");
                    options.addOption("defaultbalance", true, "Set default account balance");

                    CommandLineParser parser = new BasicParser();
                    CommandLine cmd = null;
                    try {
                        cmd = parser.parse(options, args);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        sender.sendMessage(ChatColor.RED + "There has been an error while parsing the options. Please contant the admin for help.");
                        // On a parse failure nothing has been written yet, so the config and the
                        // database are untouched.
                        return true;
                    }
                    if (cmd != null) {
                        // An absent flag falls back to its default. With no arguments at all, the
                        // values are localhost, root, the two-character password '', galviza, $,
                        // 3306 and 4000.0.
                        String dbHost = cmd.hasOption("dbhost") ? cmd.getOptionValue("dbhost", "localhost") : "localhost";
                        String dbUser = cmd.hasOption("dbuser") ? cmd.getOptionValue("dbuser", "root") : "root";
                        String dbPassword = cmd.hasOption("dbpassword") ? cmd.getOptionValue("dbpassword", "''") : "''";
                        String dbName = cmd.hasOption("dbname") ? cmd.getOptionValue("dbname", "galviza") : "galviza";
                        String currency = cmd.hasOption("currency") ? cmd.getOptionValue("currency", "$") : "$";
                        // A non-numeric port or balance throws NumberFormatException, which is a
                        // subclass of IllegalArgumentException. The outer catch turns it into the
                        // syntax message; for example, "--dbport abc" prints the syntax and
                        // nothing is written.
                        int dbPort = cmd.hasOption("dbport") ? Integer.parseInt(cmd.getOptionValue("dbport", "3306")) : 3306;
                        double defaultBalance = cmd.hasOption("defaultbalance") ? Double.parseDouble(cmd.getOptionValue("defaultbalance", "4000.00")) : 4000.00;

                        sender.sendMessage(ChatColor.AQUA + "Options validated, generating config file...");
                        // The config is written with setup true before the database step. A later
                        // failure therefore leaves setup marked as done, which is why the failure
                        // message below says to delete config.yml.
                        if (ConfigSeeder.seed(dbHost, dbUser, dbPassword, dbName, currency, dbPort, defaultBalance, true, PluginMain.configFile)) {
                            sender.sendMessage(ChatColor.GREEN + "Config file generated successfully...");
                            sender.sendMessage(ChatColor.AQUA + "Loading the new config before seeding the DB...");
                            try {
                                // DatabaseSeeder.seed works through PluginMain.db, so the new
                                // settings must be loaded before seeding. Reloading can fail with
                                // SQLException or ClassNotFoundException, for example when the
                                // database is unreachable.
                                PluginMain.reloadFileConfig(plugin);
                            } catch (SQLException | ClassNotFoundException e) {
                                e.printStackTrace();
                                sender.sendMessage(ChatColor.RED + "Can't connect to the database. Installation aborted. To restart it, delete the galviZa-Core/config.yml file and try again.");
                                return true;
                            }
                            sender.sendMessage(ChatColor.AQUA + "Seeding database...");

                            try {
                                // This step drops and recreates the tables, so any existing rows
                                // in them are lost.
                                DatabaseSeeder.seed();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                sender.sendMessage(ChatColor.RED + "An unknown error has occurred while seeding the database. See stacktrace in the console for more info.");
                                return true;
                            }
                            sender.sendMessage(ChatColor.GREEN + "The installation has been successful! Please restart the server to ensure everything works nice.");
                            return true;
                        } else {
                            sender.sendMessage(ChatColor.RED + "An unknown error has occurred while generating the config file. See stacktrace in the console for more info.");
                            return true;
                        }
                    }
                    // This line is reached only when the parse did not return a CommandLine.
                    sender.sendMessage(ChatColor.AQUA + "The syntax is: " + ChatColor.GREEN + "--dbhost [host] --dbuser [user] --dbpassword [password] --dbname [db name] --currency [currency] --dbport [port (defaults to 3306)] --defaultbalance [floating point number]");
                }
            }
        } catch (IllegalArgumentException e) {
            // This catches invalid-argument errors from any step inside the try, including the
            // numeric parses above.
            sender.sendMessage(ChatColor.AQUA + "The syntax is: " + ChatColor.GREEN + "--dbhost [host] --dbuser [user] --dbpassword [password] --dbname [db name] --currency [currency] --dbport [port (defaults to 3306)] --defaultbalance [floating point number]");
            return true;
        }
        return true;
    }
}
