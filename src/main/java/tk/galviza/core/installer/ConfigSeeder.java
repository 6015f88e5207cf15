/*
 * Builds the plugin's YAML configuration text by splicing the given values into a fixed template,
 * then writes it over the target file. Callers get true when the write succeeded and false when it
 * failed.
 */
package tk.galviza.core.installer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Class to generate the configuration file
 */

public class ConfigSeeder {

    /**
     * Each argument is inserted as it stands, with no quoting or escaping. The setup flag ends up
     * as the file's top-level setup key. Returns false only when the write throws IOException.
     */
    public static boolean seed (String dbhost, String dbusername, String dbpassword, String dbname, String currency, int port, double startingBalance, boolean setup, File configFile) {
        // The startingBalance double is formatted by Java's own string conversion, so 4000.00
        // appears as "startingBalance: 4000.0". A setup of true yields "setup: true".
        String config = "# =================================================\n" +
            "# This is the main configuration file for galviZa\n" +
            "#        It is divided into multiple parts\n" +
            "# =================================================\n" +
            "\n" +
            "\n" +
            "# ===========================\n" +
            "#   Database Configuration\n" +
            "# ===========================\n" +
            "database:\n" +
            "  host: " + dbhost + "   # Database host. Either IP or domain. Without port!\n" +
            "  port: " + port + "         # MySQL port. You will probably not need to change this.\n" +
            "  user: " + dbusername + "         # MySQL username (must have write access to the DB\n" +
            "  password: " + dbpassword + "       # MySQL password\n" +
            "  name: " + dbname + "    # Database to be used for this...\n" +
            "\n" +
            "# ===========================\n" +
            "#   Economy Configuration\n" +
            "# ===========================\n" +
            "economy:\n" +
            "  currency: " + currency + " # Currency symbol\n" +
            "  startingBalance: " + startingBalance + " # Sarting balance for new accounts. Must be a floating point number (e.g. 1.1, 4.2 etc.)\n" +
            "\n" +
            "# ===================================================================\n" +
            "# This is the end fo the configuration!\n" +
            "#   DO NOT TOUCH THE FOLLOWING VALUE!\n" +
            "# (For the curious amongst you, this tells the plugin, that the setup\n" +
            "#  has been run, and that is should not run again. Changing this will\n" +
            "#  potentially ruin your data. You've been warned.)\n" +
            "# -------------------------------------------------------------------\n" +
            "# true = already ran, false = setup will be ran on next launch\n" +
            "# ====================================================================\n" +
            "\n" +
            "setup: " + (setup ? "true" : "false") + " # Set to false to delete all data and run setup again...\n" +
            "\n" +
            "# END OF DO NOT TOUCH BLOCK. WE ARE DONE HERE!";
        // Any existing file is removed first so the new text fully replaces it. The result of
        // delete is not checked, and a failed delete still falls through to the write.
        if (configFile.exists()) {
            configFile.delete();
        }
        try {
            FileUtils.writeStringToFile(configFile, config);
        } catch (IOException e) {
            e.printStackTrace();
            // The stack trace goes to the console, and the caller tells the user to look there.
            return false;
        }
    return true;
    }
}
