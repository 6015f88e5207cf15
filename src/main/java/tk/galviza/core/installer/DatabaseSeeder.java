/*
 * Wipes the users and accounts tables and recreates them with their columns and unique keys,
 * through the shared PluginMain.db connection. That connection must already be open, so the
 * installer reloads the configuration before calling this.
 */
package tk.galviza.core.installer;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import tk.galviza.core.PluginMain;

/**
 * Class to wipe the database and then recreate the tables
 */

public class DatabaseSeeder {

    /**
     * Runs its four statements in a fixed order: drop users, drop accounts, create users, create
     * accounts. Any SQLException stops the sequence and reaches the caller. If a create fails
     * after the drops, the tables stay removed.
     */
    public static void seed () throws SQLException {

        // IF EXISTS lets the drops succeed on a first install, when neither table exists yet.
        String dropUsers = "DROP TABLE IF EXISTS `users`";
        String dropAccounts = "DROP TABLE IF EXISTS `accounts`";
        String accounts = "CREATE TABLE accounts (" +
            "  id INT(10) UNSIGNED NOT NULL AUTO_INCREMENT," +
            "  owner CHAR(36) COLLATE utf8_bin NOT NULL," +
            "  balance DOUBLE NOT NULL DEFAULT '0'," +
            "  bank INT(10) UNSIGNED DEFAULT '0'," +
            "  PRIMARY KEY (id)," +
            "  UNIQUE KEY `id_UNIQUE` (id)" +
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_bin";
        // The unique keys on username, email and uuid reject duplicate rows. The email and uuid
        // columns may be NULL.
        String users = "CREATE TABLE users (" +
            "  id INT(10) UNSIGNED NOT NULL AUTO_INCREMENT," +
            "  username VARCHAR(255) COLLATE utf8_bin NOT NULL," +
            "  password VARCHAR(255) COLLATE utf8_bin DEFAULT NULL," +
            "  email VARCHAR(255) COLLATE utf8_bin DEFAULT NULL," +
            "  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  updated_at TIMESTAMP NULL DEFAULT NULL," +
            "  `group` INT(11) DEFAULT NULL," +
            "  uuid CHAR(36) COLLATE utf8_bin DEFAULT NULL," +
            "  PRIMARY KEY (id)," +
            "  UNIQUE KEY id_UNIQUE (id)," +
            "  UNIQUE KEY username_UNIQUE (username)," +
            "  UNIQUE KEY email_UNIQUE (email)," +
            "  UNIQUE KEY uuid_UNIQUE (uuid)" +
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_bin";

        // All four statements are prepared up front, before any of them runs.
        PreparedStatement dropUserStatement = PluginMain.db.prepareStatement(dropUsers);
        PreparedStatement dropAccountStatement = PluginMain.db.prepareStatement(dropAccounts);
        PreparedStatement userStatement = PluginMain.db.prepareStatement(users);
        PreparedStatement accountStatement = PluginMain.db.prepareStatement(accounts);

        // The drops must run before the creates, because CREATE TABLE without IF NOT EXISTS fails
        // when the table is already there.
        dropUserStatement.executeUpdate();
        dropAccountStatement.executeUpdate();

        // For these DDL statements the returned update count is not used.
        userStatement.executeLargeUpdate();
        accountStatement.executeLargeUpdate();
    }
}
