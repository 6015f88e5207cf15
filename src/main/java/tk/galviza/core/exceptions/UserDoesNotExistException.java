/*
 * Extends Throwable directly, so catch (Exception) blocks do not catch it.
 */
package tk.galviza.core.exceptions;

public class UserDoesNotExistException extends Throwable {
}
