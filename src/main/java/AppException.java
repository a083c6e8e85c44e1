/**
 * Checked exception that carries only a caller-supplied message.
 */
public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }

}
