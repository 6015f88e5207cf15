package tk.galviza.core.exceptions;

/**
 * An exception to be thrown if an operation on Accounts table
 * is conducted, but the affected Player is supposed
 * to have an account, but he doesn't.
 */
public class PlayerHasNoAccountException extends Exception { }
