/**
 * Unchecked exception that writes its message, and its cause when one is given, to the error log
 * as soon as it is constructed, prefixed with "Unhandled exception."
 */
public class ApplicationException2 extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApplicationException2(String message) {
        super(message);
        logMessage(message);
    }

    public ApplicationException2(String message, Throwable cause) {
        super(message, cause);
        logMessage(message, cause);
    }

    private void logMessage(String message) {
        DebugLog.error("Unhandled exception. " + message);
    }

    private void logMessage(String message, Throwable cause) {
        DebugLog.error("Unhandled exception. " + message, cause);
    }

}
