package welredor.net;

/**
 *
 * Tells that the program could not be downloaded (proxy exception)
 * or could not be started (start exception).
 */
public class MyException extends Exception {
}
