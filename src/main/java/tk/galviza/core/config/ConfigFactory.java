/*
 * Writes a default configuration file through ConfigSeeder when none exists, then loads that file
 * into a FileConfiguration; firstRun has to come before loadConfig, since loading a missing file
 * only ends in DumpStackTrace.
 */
package tk.galviza.core.config;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;

import tk.galviza.core.PluginMain;
import tk.galviza.core.exceptions.DumpStackTrace;
import tk.galviza.core.installer.ConfigSeeder;

/**
 * Class to create the configuration file on the first run and to load it
 */

public class ConfigFactory {

    public static void firstRun(File configFile, FileConfiguration config, PluginMain plugin) {
        if (!configFile.exists()) {
            // An existing file is never overwritten, so a configuration that is already there
            // keeps its settings.
            ConfigSeeder.seed("localhost", "root", "''", "galviza", "$", 3306, 4000.00, false, configFile);
        }
    }

    public static void loadConfig(FileConfiguration config, File configFile, PluginMain plugin) {
        try {
            config.load(configFile);
        } catch (Exception e) {
            DumpStackTrace.dumpException(e, plugin);
        }
    }
}
