/*
 * Declares an empty annotation; with default retention, reflection cannot see it at run time.
 */
package tk.galviza.core.database;

public @interface Data {
}
