import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application's debug and error log (java.util.logging, logger "DebugLog"); debug text is
 * written only when the logger's level lets FINE messages through.
 */
public final class DebugLog {

  private static final Logger LOG = Logger.getLogger("DebugLog");

  /**
   * Static helpers only; the class is never instantiated.
   */
  private DebugLog() {
  }

  /**
   * Lets callers skip building an expensive debug message when FINE is not being logged.
   */
  public static boolean isDebugEnabled() {
    return LOG.isLoggable(Level.FINE);
  }

  public static void debug(String message) {
    LOG.fine(message);
  }

  public static void error(String message) {
    LOG.severe(message);
  }

  /**
   * Keeps the stack trace of cause with the SEVERE entry.
   */
  public static void error(String message, Throwable cause) {
    LOG.log(Level.SEVERE, message, cause);
  }
}
