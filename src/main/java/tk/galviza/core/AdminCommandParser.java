/*
 * Parses the arguments of the economy admin command with Apache Commons CLI and runs one of three
 * account actions: deleting an account, crediting money or debiting money. The sender's permission
 * is checked before anything is parsed. The parsed options are then tested in a fixed order (help,
 * delaccount, givemoney, takemoney), so only the first matching action runs even when several are
 * given. Each action checks its own options, resolves the target player through the server and
 * calls AccountsController, and each failure becomes a red chat message. Every path returns true,
 * so the server never falls back to printing the command's usage text.
 */
package tk.galviza.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.UUID;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.IOUtils;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import tk.galviza.core.database.controllers.AccountsController;
import tk.galviza.core.exceptions.PlayerHasNoAccountException;
import tk.galviza.core.helpers.UUIDTools;

/**
 * Stateless holder for the static parse method, which CommandHandler calls for the econadmin
 * command.
 */
public class AdminCommandParser {
    /**
     * The command and label parameters are not read, and the method returns true on every path,
     * including denied permission and bad syntax.
     */
    public static boolean parse(CommandSender sender, Command command, String label, String[] args, PluginMain plugin) {
        // Without this permission nothing is parsed and only the refusal message is sent.
        if (sender.hasPermission("galviza.core.admin")) {
            // Short and long spellings are registered as separate options (h/help, a/amount,
            // u/user, y/yes), so each pair has to be tested with two hasOption calls further down.
            Options options = new Options();
            options.addOption("h", false, "Display help");
            options.addOption("help", false, "Display help");
            // Unlike givemoney and takemoney, delaccount carries the username as its own value
            // instead of reading it from -u or -user.
            options.addOption("delaccount", true, "Delete account");
            options.addOption("givemoney", false, "Give amount of money to player");
            options.addOption("takemoney", false, "Take money from player");
            options.addOption("amount", true, "Set the amount");
            options.addOption("a", true, "Set the amount");
            options.addOption("u", true, "Set user");
            options.addOption("user", true, "Set user");
            options.addOption("y", false, "Confirm command execution");
            options.addOption("yes", false, "Confirm command execution");
            // Needed only on the path that deletes an account by name for a player who is not
            // online.
            options.addOption("experimental", false, "Confirm use of an experimental feature");

            // An unregistered option or an option with a missing value makes parse throw
            // ParseException, which ends the command with the syntax message.
            CommandLineParser parser = new BasicParser();
            // Stays null only when parse throws, and that branch returns, so every later use of
            // cmd sees a parsed result.
            CommandLine cmd = null;
            try {
                cmd = parser.parse(options, args);
            } catch (ParseException e) {
                sender.sendMessage(ChatColor.RED + "There is an error in your sytax, please use /econadmin -h[elp] to see all available options");
                return true;
            }
            // Help is tested first, so -h wins over any action option given with it.
            if (cmd.hasOption("h") || cmd.hasOption("help")) {
                sender.sendMessage(ChatColor.AQUA + "This is the administrative command of galviZa that is used through \"options\"");
                sender.sendMessage(ChatColor.AQUA + "The syntax looks like this: " + ChatColor.GREEN + "/econadmin -f arg --bar arg2");
                sender.sendMessage(ChatColor.AQUA + "The available options are:");
                sender.sendMessage(ChatColor.DARK_PURPLE + "-h[elp] " + ChatColor.GOLD + "- Displays this help");
                sender.sendMessage(ChatColor.DARK_PURPLE + "--delaccount [username] " + ChatColor.GOLD + "- Deletes account for [username] (must be confirmed by -y[es])");
                sender.sendMessage(ChatColor.DARK_PURPLE + "--givemoney -u [username] -a [amount] " + ChatColor.GOLD + "- Gives the specified amount to user");
                return true;
            } else if (cmd.hasOption("delaccount")) {
                // Confirmation is required before either deletion path, whether the player is
                // online or not.
                if (cmd.hasOption("y") || cmd.hasOption("yes")) {
                    // Looks up an online player by the given name; a null result sends the command
                    // down the offline, by-name path below.
                    Player accountOwner = plugin.getServer().getPlayer(cmd.getOptionValue("delaccount"));
                    if (accountOwner != null) {
                        try {
                            // Deletes by Player object; a player with no account raises
                            // PlayerHasNoAccountException and gets its own message instead of the
                            // generic one.
                            AccountsController.deleteAccount(accountOwner);
                        } catch (PlayerHasNoAccountException e) {
                            sender.sendMessage(ChatColor.RED + "That player does not have an account!");
                            return true;
                        } catch (SQLException e) {
                            sender.sendMessage(ChatColor.RED + "There has been an unknown error whole doing this!");
                            return true;
                        }
                        // The reply names the account by the player's UUID and shows the display
                        // name.
                        sender.sendMessage(ChatColor.AQUA + "The account " + ChatColor.YELLOW + accountOwner.getUniqueId().toString() + ChatColor.AQUA + " owned by player " + ChatColor.GREEN + accountOwner.getDisplayName() + ChatColor.AQUA + " has been deleted!");
                        return true;
                    } else {
                        // This warning is sent every time the offline path is entered, including
                        // the confirmed run.
                        sender.sendMessage(ChatColor.RED + "Deleting accounts is an experimental feature and the galviZa team is " +
                                "not responsible for any damages caused by using it!");
                        // Without --experimental the command stops after the warnings, and the
                        // admin has to repeat it with the flag added.
                        if (!cmd.hasOption("experimental")) {
                            sender.sendMessage(ChatColor.RED + "Deleting offline players by username if experimental! " +
                                    "You may accidentaly delete some other user's account! " +
                                    "Please confirm by --experimental along with the last command!"
                            );
                            return true;
                        } else {
                            // Stops before a missing name is placed in the lookup URL.
                            if(cmd.getOptionValue("delaccount")==null) {
                                sender.sendMessage(ChatColor.RED+"Please specify the user's name!");
                                return true;
                            }
                            // The base address comes from the galviza.profiles.url system property
                            // and falls back to the built-in host. The name is appended to the
                            // path, e.g. a name "Steve" gives base +
                            // "/users/profiles/minecraft/Steve".
                            String uri = System.getProperty("galviza.profiles.url", "https://api.mojang.com") + "/users/profiles/minecraft/"+cmd.getOptionValue("delaccount");
                            InputStream in = null;
                            try {
                                in = new URL(uri).openStream();
                            } catch (MalformedURLException e) {
                                // Both exceptions are handled the same way: the stack trace goes
                                // to the console and the sender gets a generic error.
                                e.printStackTrace();
                                sender.sendMessage(ChatColor.RED+"There has been an error while executing this command!");
                                return true;
                            } catch (IOException e) {
                                e.printStackTrace();
                                sender.sendMessage(ChatColor.RED+"There has been an error while executing this command!");
                                return true;
                            }
                            // The "{}" default never reaches the parser, because a failed read
                            // returns from the method first.
                            String json = "{}";
                            try {
                                // Reads the whole response body into one string, using the
                                // platform default charset of this IOUtils overload.
                                json = IOUtils.toString(in);
                            } catch (IOException e) {
                                e.printStackTrace();
                                sender.sendMessage(ChatColor.RED+"There has been an error while executing this command!");
                                return true;
                            }
                            JsonParser jparser = new JsonParser();
                            // The body must be a JSON object; getAsJsonObject throws for any other
                            // JSON shape.
                            JsonObject root = jparser.parse(json).getAsJsonObject();
                            // The id field is read as a string and converted by UUIDTools into the
                            // UUID used for both database calls below.
                            String id = root.get("id").getAsString();
                            UUID uuid = UUIDTools.UUIDFromDashlessString(id);
                            // Only checks that the account exists before deleting it
                            try {
                                // The returned account is discarded. A database error is logged
                                // and reported separately from a missing account, so the admin can
                                // tell the two apart.
                                AccountsController.getAccountByUUID(uuid);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                sender.sendMessage(ChatColor.RED+"There has been an error while trying to fetch the account info.");
                                return true;
                            } catch (PlayerHasNoAccountException e){
                                sender.sendMessage(ChatColor.RED+"That user does not have an account!");
                                return true;
                            }
                            try {
                                // Only reached after the lookup above found an account for this
                                // UUID.
                                AccountsController.deleteAccountByOwnerUUID(uuid);
                            } catch (SQLException e) {
                                sender.sendMessage(ChatColor.RED + "There has been an unknown error whole doing this!");
                                return true;
                            }
                            // No Player object exists on this path, so the reply shows the name as
                            // typed rather than a display name.
                            sender.sendMessage(ChatColor.AQUA + "The account " + ChatColor.YELLOW + uuid.toString() + ChatColor.AQUA + " owned by player " + ChatColor.GREEN + cmd.getOptionValue("delaccount") + ChatColor.AQUA + " has been deleted!");
                            return true;
                        }
                    }
                } else {
                    // Reached whenever --delaccount is given without -y or -yes.
                    sender.sendMessage(ChatColor.RED + "To delete an account, you have to confirm it using the -y[es] option!");
                    return true;
                }
            } else if (cmd.hasOption("givemoney")) {
                // Both an amount and a recipient must be present, each in either its short or long
                // form, before anything is parsed.
                if (!cmd.hasOption("a") && !cmd.hasOption("amount")) {
                    sender.sendMessage(ChatColor.RED + "Please specify amount using -a[mount] (number)");
                    return true;
                }
                if (!cmd.hasOption("u") && !cmd.hasOption("user")) {
                    sender.sendMessage(ChatColor.RED + "Please specify recipient using -u[ser] (username)");
                    return true;
                }

                // When both spellings are given, the short form wins: -u over -user here, and -a
                // over -amount on the next statement.
                String user = cmd.hasOption("u") ? cmd.getOptionValue("u") : cmd.getOptionValue("user");
                Double amount;
                try {
                    // Any text Double.valueOf accepts is passed on as is; e.g. "23.34" gives 23.34
                    // and "1e2" gives 100.0, while "ten" throws NumberFormatException.
                    amount = Double.valueOf(cmd.hasOption("a") ? cmd.getOptionValue("a") : cmd.getOptionValue("amount"));
                } catch (NumberFormatException e) {
                    sender.sendMessage(ChatColor.RED + "Please specify a valid integer or a floating point number (e.g. 100 or 23.34)");
                    return true;
                }

                // Only online players can be credited; a name with no online match ends the
                // command here.
                Player p = plugin.getServer().getPlayer(user);
                if (p == null) {
                    sender.sendMessage(ChatColor.RED + "You can only give money to online users!");
                    return true;
                }
                try {
                    AccountsController.giveMoney(p, amount);
                } catch (PlayerHasNoAccountException e) {
                    sender.sendMessage(ChatColor.RED + "The specified player does not have an account.");
                    return true;
                } catch (SQLException e) {
                    e.printStackTrace();
                    sender.sendMessage(ChatColor.RED + "An error has occured while executing this command!");
                    return true;
                }
                // The amount is printed through Double's string form, so an input of 100 shows as
                // 100.0.
                sender.sendMessage(ChatColor.AQUA + "Successfully given " + ChatColor.YELLOW + amount + ChatColor.AQUA + " to player " + ChatColor.YELLOW + p.getDisplayName() + ChatColor.AQUA + "!");
                return true;
            } else if(cmd.hasOption("takemoney")) {
                if (!cmd.hasOption("a") && !cmd.hasOption("amount")) {
                    sender.sendMessage(ChatColor.RED + "Please specify amount using -a[mount] (number)");
                    return true;
                }
                if (!cmd.hasOption("u") && !cmd.hasOption("user")) {
                    sender.sendMessage(ChatColor.RED + "Please specify recipient using -u[ser] (username)");
                    return true;
                }

                String user = cmd.hasOption("u") ? cmd.getOptionValue("u") : cmd.getOptionValue("user");
                Double amount;
                try {
                    amount = Double.valueOf(cmd.hasOption("a") ? cmd.getOptionValue("a") : cmd.getOptionValue("amount"));
                } catch (NumberFormatException e) {
                    sender.sendMessage(ChatColor.RED + "Please specify a valid integer or a floating point number (e.g. 100 or 23.34)");
                    return true;
                }

                Player p = plugin.getServer().getPlayer(user);
                if (p == null) {
                    sender.sendMessage(ChatColor.RED + "You can only give money to online users!");
                    return true;
                }
                try {
                    // Debits the online player's account; a missing account and a database error
                    // are reported separately, as in givemoney.
                    AccountsController.takeMoney(p, amount);
                } catch (PlayerHasNoAccountException e) {
                    sender.sendMessage(ChatColor.RED + "The specified user does not have an account!");
                    return true;
                } catch (SQLException e) {
                    e.printStackTrace();
                    sender.sendMessage(ChatColor.RED + "An error has occired while executing this command!");
                    return true;
                }
                sender.sendMessage(ChatColor.AQUA+"Successfully taken "+ChatColor.YELLOW+amount+ChatColor.AQUA+" from player "+ChatColor.YELLOW+p.getDisplayName()+ChatColor.AQUA+"!");
                return true;
            } else {
                sender.sendMessage(ChatColor.RED + "There is an error in your syntax. Please use /econamdin -h[elp] for list of available options");
                sender.sendMessage(ChatColor.AQUA + "The syntax is: " + ChatColor.GREEN +
                        "/econadmin -a --arg");
                return true;
            }
        } else {
            // Sent instead of any parsing when the sender lacks galviza.core.admin.
            sender.sendMessage(ChatColor.RED + "You don't have the required permission to use this command!");
            return true;
        }
    }
}
