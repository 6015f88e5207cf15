/*
 * Writes an exception's stack frames, plus the SQLState for SQL exceptions, to a new UTF-8 log
 * file in the plugin's data folder, named after the current epoch milliseconds.
 */
package tk.galviza.core.exceptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Date;

import org.bukkit.plugin.java.JavaPlugin;

public class DumpStackTrace {
    public static void dumpException(Exception e, JavaPlugin plugin) {
        Date date = new Date();
        try {
            File targetDir = plugin.getDataFolder();
            // Only the last folder level is created; if the folder still cannot be used, opening
            // the writer throws FileNotFoundException, which is caught below.
            if (! targetDir.exists() || ! targetDir.isDirectory())
            {
                targetDir.mkdir();
            }
            PrintWriter w = new PrintWriter (String.format("%s/galviZa-Core-log-%s.log", targetDir.getAbsolutePath(), date.getTime()), "UTF-8");
            w.println (String.format ("galviZa Core Exception Dump (%s)", date.getTime()));
            w.println ("====================================================");
            w.println ("StackTrace:\n");
            // Only the frames are written, not the exception's message or cause.
            for (StackTraceElement line : e.getStackTrace())
            {
                w.println (line.toString());
            }
            if (e instanceof SQLException) {
                SQLException se = (SQLException) e;
                w.println("====================================================");
                w.println("SQLState:\n");
                w.print(se.getSQLState());
            }
            w.close();
        } catch (FileNotFoundException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }
}
