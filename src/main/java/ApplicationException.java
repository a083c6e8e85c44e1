/**
 * ApplicationException - stops a request with a message for the user (for example when the
 * application is not licensed or not activated)
 */
public class ApplicationException extends RuntimeException {

    /**
     * Unchecked, so it can stop a request from methods that declare no exceptions.
     */
    public ApplicationException(String message) {
        super(message);
    }
}
