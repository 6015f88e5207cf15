/*
 * Reads and writes the users and accounts tables through the single shared connection
 * PluginMain.db, keying both by the player's UUID string (users.UUID and accounts.owner). A new
 * player first gets a users row and then, if none exists yet, an accounts row seeded from
 * economy.startingBalance. Later calls look that account up, move money between accounts or delete
 * it. The existence checks print SQL errors and fall back to false or null, while the lookup,
 * delete and money methods throw them to the caller.
 */
package tk.galviza.core.database.controllers;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import tk.galviza.core.PluginMain;
import tk.galviza.core.database.models.Account;
import tk.galviza.core.database.models.User;
import tk.galviza.core.exceptions.PlayerHasNoAccountException;
import tk.galviza.core.exceptions.UserDoesNotExistException;

public class AccountsController {

    /**
     * Inserts the user row with the current time as created_at, then adds an account only if the
     * owner has none, so an existing account is left as it is; a failed user insert is printed and
     * the account step still runs.
     */
    public static void createUserOnFirstJoin(Player p) {
        try (PreparedStatement stat = PluginMain.db.prepareStatement("INSERT INTO users (username, created_at, UUID) VALUES (?, ?, ?)")) {
            stat.setString(1, p.getDisplayName());
            stat.setTimestamp(2, new Timestamp(new Date().getTime()));
            stat.setString(3, p.getUniqueId().toString());
            stat.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (!playerHasAccount(p)) {
            createNewAccount(p);
        }
    }

    public static void createNewAccount(Player p) {
        try (PreparedStatement stat = PluginMain.db.prepareStatement("INSERT INTO accounts (owner, balance, bank) VALUES (?, ?, ?)")) {
            stat.setString(1, p.getUniqueId().toString());
            // The starting balance is read from the plugin config when the account is created, and
            // bank starts at 0.
            stat.setDouble(2, PluginMain.config.getDouble("economy.startingBalance"));
            stat.setInt(3, 0);
            stat.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when some accounts row has this owner; a SQL error is printed and also yields
     * false, so callers cannot tell a failure from an absence.
     */
    public static boolean playerHasAccount(OfflinePlayer p) {
        try (PreparedStatement stat = PluginMain.db.prepareStatement("SELECT * FROM accounts WHERE owner = ?")) {
            stat.setString(1, p.getUniqueId().toString());
            ResultSet rs = stat.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks the users table, not accounts, and this is what decides whether the join listener
     * treats a player as new.
     */
    public static boolean playerInDb(Player p) {
        try (PreparedStatement stat = PluginMain.db.prepareStatement("SELECT * FROM users WHERE UUID = ?")) {
            stat.setString(1, p.getUniqueId().toString());
            ResultSet rs = stat.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the balance of the first matching row; when there is no row it throws a bare
     * SQLException instead of returning zero.
     */
    public static double getAccountBalance(Player p) throws SQLException {
        try (PreparedStatement stat = PluginMain.db.prepareStatement("SELECT balance FROM accounts WHERE owner = ?")) {
            stat.setString(1, p.getUniqueId().toString());
            ResultSet rs = stat.executeQuery();
            if (rs.next()) {
                return rs.getDouble("balance");
            }
        }
        throw new SQLException();
    }

    public static void sendMoneyFromTo(Player sender, OfflinePlayer recipient, double amount) {
        Account senderAccount = getFirstAccount(sender);
        Account recipientAccount = getFirstAccount(recipient);
        if (senderAccount == null || recipientAccount == null) {
            sender.sendMessage(ChatColor.RED + "An unknown error has occured, " +
                    "if this problem persists, please contact administrator!");
            return;
        }
        // !(amount > 0) also rejects NaN, which fails every comparison, and the infinity check
        // blocks an unbounded transfer; zero and negative amounts fail the first test.
        if (!(amount > 0) || Double.isInfinite(amount)) {
            sender.sendMessage(ChatColor.RED + "The amount must be a positive number!");
            return;
        }
        // Compared against the balance read above: sending 150 from a balance of 100 is refused,
        // while sending 100 passes and leaves 0.
        if (amount > senderAccount.getBalance()) {
            sender.sendMessage(ChatColor.RED + "You do not have enough money to send that amount!");
            return;
        }
        // Both balances change in the database itself and in one transaction, so no stale balance is written
        try (PreparedStatement stat = PluginMain.db.prepareStatement("update accounts set balance = balance + ? where owner = ?")) {
            // Auto-commit is turned off so that the credit and the debit below commit together or
            // not at all.
            PluginMain.db.setAutoCommit(false);
            try {
                stat.setDouble(1, amount);
                stat.setString(2, recipient.getUniqueId().toString());
                stat.executeUpdate();
                // The same statement is reused for the debit by negating the amount: sending 25
                // from 100 to a holder of 10 leaves 75 and 35, and if sender and recipient are the
                // same player the two updates cancel out.
                stat.setDouble(1, -amount);
                stat.setString(2, sender.getUniqueId().toString());
                stat.executeUpdate();
                PluginMain.db.commit();
            } catch (SQLException e) {
                // Rollback undoes the credit if the debit failed, and the error is rethrown so the
                // outer handler can tell the sender.
                PluginMain.db.rollback();
                throw e;
            } finally {
                // Auto-commit is restored whether or not the commit succeeded, because every other
                // method here uses the same connection.
                PluginMain.db.setAutoCommit(true);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + "An unknown error has occured, " +
                    "if this problem persists, please contact administrator!");
        }
    }

    /**
     * Builds an Account from the first row for this owner; a missing row is turned into a
     * SQLException so it takes the error path, is printed, and ends as null.
     */
    private static Account getFirstAccount(OfflinePlayer p) {
        try (PreparedStatement stat = PluginMain.db.prepareStatement("SELECT * FROM accounts WHERE owner = ?")) {
            stat.setString(1, p.getUniqueId().toString());
            ResultSet rs = stat.executeQuery();
            if (rs.next()) {
                Account ac = new Account();
                ac.setId(rs.getInt("id"));
                ac.setBalance(rs.getDouble("balance"));
                ac.setOwner(rs.getString("owner"));
                ac.setBank(rs.getInt("bank"));
                return ac;
            }
            throw new SQLException();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks for an account first, so deleting a missing one raises PlayerHasNoAccountException;
     * every row with this owner is removed.
     */
    public static void deleteAccount(Player accountOwner) throws PlayerHasNoAccountException, SQLException {
        if (playerHasAccount(accountOwner)) {
            try (PreparedStatement stat = PluginMain.db.prepareStatement("delete from accounts where owner = ?")) {
                stat.setString(1, accountOwner.getUniqueId().toString());
                stat.executeUpdate();
            }
        } else {
            throw new PlayerHasNoAccountException();
        }
    }

    /**
     * Uses the same mapping as getFirstAccount, but a missing row throws
     * PlayerHasNoAccountException and SQL errors reach the caller.
     */
    public static Account getAccountByUUID(UUID id) throws SQLException, PlayerHasNoAccountException {
        try (PreparedStatement stat = PluginMain.db.prepareStatement("select * from accounts where owner = ?")) {
            stat.setString(1, id.toString());
            ResultSet res = stat.executeQuery();
            if (res.next()) {
                Account ac = new Account();
                ac.setId(res.getInt("id"));
                ac.setBalance(res.getDouble("balance"));
                ac.setBank(res.getInt("bank"));
                ac.setOwner(res.getString("owner"));
                return ac;
            }
        }
        throw new PlayerHasNoAccountException();
    }

    /**
     * Takes the UUID as a string and maps each users column onto a User; a stored uuid that is not
     * a valid UUID makes UUID.fromString throw IllegalArgumentException.
     */
    public static User getUserByUUID(String owner) throws SQLException, UserDoesNotExistException {
        try (PreparedStatement stat = PluginMain.db.prepareStatement("select * from users where uuid = ?")) {
            stat.setString(1, owner);
            ResultSet res = stat.executeQuery();
            if (res.next()) {
                User user = new User();
                user.setCreated_at(res.getTimestamp("created_at"));
                user.setUpdated_at(res.getTimestamp("updated_at"));
                user.setEmail(res.getString("email"));
                user.setId(res.getInt("id"));
                user.setPassword(res.getString("password"));
                user.setUsername(res.getString("username"));
                user.setUuid(UUID.fromString(res.getString("uuid")));
                user.setGroup(res.getInt("group"));
                return user;
            }
        }
        throw new UserDoesNotExistException();
    }

    /**
     * Unlike deleteAccount, this makes no existence check, so a missing account is a silent no-op.
     */
    public static void deleteAccountByOwnerUUID(UUID id) throws SQLException {
        try (PreparedStatement stat = PluginMain.db.prepareStatement("delete from accounts where owner = ?")) {
            stat.setString(1, id.toString());
            stat.executeUpdate();
        }
    }

    /**
     * Reads the balance and writes back the sum as an absolute value, so 50 plus 20 stores 70; a
     * null amount fails on unboxing with a NullPointerException.
     */
    public static void giveMoney(Player p, Double amount) throws PlayerHasNoAccountException, SQLException {
        if (!playerHasAccount(p)) throw new PlayerHasNoAccountException();
        double oldBalance = getAccountBalance(p);
        double newBalance = oldBalance + amount;
        try (PreparedStatement stat = PluginMain.db.prepareStatement("update accounts set balance = ? where owner = ?")) {
            stat.setDouble(1, newBalance);
            stat.setString(2, p.getUniqueId().toString());
            stat.executeUpdate();
        }
    }

    /**
     * Mirrors giveMoney with subtraction, so 50 minus 20 stores 30.
     */
    public static void takeMoney(Player p, Double amount) throws PlayerHasNoAccountException, SQLException {
        if (!playerHasAccount(p)) throw new PlayerHasNoAccountException();
        double oldBalance = getAccountBalance(p);
        double newBalance = oldBalance - amount;
        try (PreparedStatement stat = PluginMain.db.prepareStatement("update accounts set balance = ? where owner = ?")) {
            stat.setDouble(1, newBalance);
            stat.setString(2, p.getUniqueId().toString());
            stat.executeUpdate();
        }
    }

}
