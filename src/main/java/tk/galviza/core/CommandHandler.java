/*
 * Routes the plugin's commands by name, depending on whether PluginMain marked the plugin as
 * enabled. While PluginMain.ENABLED is false, only the installer command is forwarded and every
 * other command is refused. When enabled, balance and pay are handled here against
 * AccountsController, econadmin is passed to AdminCommandParser, and any other name returns false
 * so the server shows that command's usage.
 */
package tk.galviza.core;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.lang.math.NumberUtils;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import tk.galviza.core.database.controllers.AccountsController;
import tk.galviza.core.installer.InstallerCommandParser;

/**
 * Not instantiated; it only holds the static handle method, which PluginMain.onCommand calls.
 */
public final class CommandHandler {
    public static boolean handle(CommandSender sender, Command command, String label, String[] args, PluginMain plugin) {
        // ENABLED is false until onEnable completes, and it stays false when the database
        // connection failed or offline mode stopped startup. In that state the installer is the
        // only command that runs.
        if (!PluginMain.ENABLED) {
            if (command.getName().equalsIgnoreCase("jdynaeconinstaller")) {
                return InstallerCommandParser.parse(sender, command, label, args, plugin);
            } else {
                sender.sendMessage(ChatColor.RED + "This plugin is disabled. Contact the admin if this problem persists...");
                return true;
            }
        }
        if (command.getName().equalsIgnoreCase("balance")) {
            if (sender instanceof Player) {
                // The permission is checked only after the player check, so the console always
                // gets the players-only message instead.
                if (!sender.hasPermission("galviza.core.balance")) {
                    sender.sendMessage(ChatColor.RED + "You don't have sufficient permissions to use this command!");
                    return true;
                }
                Player p = (Player) sender;
                // A missing account is created on the first balance query, so the balance read
                // below targets an account.
                if (!AccountsController.playerHasAccount(p)) {
                    AccountsController.createNewAccount(p);
                    p.sendMessage(ChatColor.AQUA + "It seems that you don't have an account yet. We have created one for you!");
                }
                double balance;
                try {
                    balance = AccountsController.getAccountBalance(p);
                } catch (SQLException e) {
                    p.sendMessage(ChatColor.RED + "An unknown error has occured! Please contact the administrators if it persists!");
                    e.printStackTrace();
                    return true;
                }
                // Locale.ENGLISH forces a dot as the decimal separator, and %.2f pads or rounds to
                // two places; e.g. a balance of 7.5 with currency "$" prints "$ 7.50".
                p.sendMessage(ChatColor.AQUA + "You primary account balance is: " + String.format(Locale.ENGLISH, "%s%s %s%.2f", ChatColor.GREEN, PluginMain.config.getString("economy.currency"), ChatColor.YELLOW, balance));
            } else {
                sender.sendMessage("This command can only be used by players!");
                return true;
            }
        } else if (command.getName().equalsIgnoreCase("pay")) {
            if (sender instanceof Player) {
                // Needs a recipient and an amount that is numeric and strictly positive; e.g.
                // "/pay someone 0" or "/pay someone -3" falls through to the usage message.
                if (args.length >= 2 && NumberUtils.isNumber(args[1]) && Double.parseDouble(args[1]) > 0) {
                    // Unlike balance, pay does not create a missing account for the sender.
                    if (!AccountsController.playerHasAccount((Player) sender)) {
                        sender.sendMessage(ChatColor.RED + "You don't have an account! Plase contact admin!");
                        return true;
                    }
                    try {
                        // The funds check runs before the self-payment and recipient checks; e.g.
                        // a balance of 10.0 with an amount of 12 is refused here.
                        if (AccountsController.getAccountBalance((Player) sender) < Double.parseDouble(args[1])) {
                            sender.sendMessage(ChatColor.RED + "Your account balance is lower than the amount you are trying to send!");
                            return true;
                        }
                    } catch (SQLException e) {
                        sender.sendMessage(ChatColor.RED + "An unknown error has occurred. If it persists, please contact admin!");
                        e.printStackTrace();
                        return true;
                    }
                    // Self-payment is detected by comparing the sender's display name with the
                    // typed name, ignoring case.
                    if (((Player) sender).getDisplayName().equalsIgnoreCase(args[0])) {
                        sender.sendMessage(ChatColor.AQUA + "You can't send money to yourself silly!");
                        return true;
                    }
                    // Online players are tried first. Otherwise the name is resolved as an offline
                    // player, and hasPlayedBefore separates names that have joined this server
                    // from unknown ones.
                    if (plugin.getServer().getPlayer(args[0]) == null) {
                        OfflinePlayer recipient = plugin.getServer().getOfflinePlayer(args[0]);
                        if (!recipient.hasPlayedBefore()) {
                            sender.sendMessage(ChatColor.RED + "That recipient does not seem to exist...");
                            return true;
                        } else {
                            if (AccountsController.playerHasAccount(recipient)) {
                                // The success message repeats the amount and recipient exactly as
                                // typed.
                                AccountsController.sendMoneyFromTo((Player) sender, recipient, Double.parseDouble(args[1]));
                                sender.sendMessage(ChatColor.AQUA + String.format("Successfully sent %s to %s", args[1], args[0]));
                                return true;
                            } else {
                                sender.sendMessage(ChatColor.RED + "That player does not have an account!");
                                return true;
                            }
                        }
                    } else {
                        // An online recipient goes through the same account check and transfer as
                        // an offline one.
                        Player recipient = plugin.getServer().getPlayer(args[0]);
                        if (AccountsController.playerHasAccount(recipient)) {
                            AccountsController.sendMoneyFromTo((Player) sender, recipient, Double.parseDouble(args[1]));
                            sender.sendMessage(ChatColor.AQUA + String.format("Successfully sent %s to %s", args[1], args[0]));
                            return true;
                        } else {
                            sender.sendMessage(ChatColor.RED + "That player does not have an account!");
                            return true;
                        }

                    }
                } else {
                    sender.sendMessage(ChatColor.AQUA + "You have an error in the command syntax. The correct usage is:");
                    sender.sendMessage(ChatColor.GREEN + "/pay " + ChatColor.RED + "[recipient] [amount (decimal or natural number, e.g. 1.1 or 34)]");
                    return true;
                }
            } else {
                sender.sendMessage("This command can only be used by players!");
                return true;
            }
        } else if (command.getName().equalsIgnoreCase("econadmin")) {
            return AdminCommandParser.parse(sender, command, label, args, plugin);
        } else {
            // Returning false makes the server show the usage text registered for the command.
            return false;
        }
        return true; // Reached after the balance has been shown
    }
}
