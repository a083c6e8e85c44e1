/*
 * Contract for writing a named log message at a level, optionally with a throwable.
 */
import java.util.logging.Level;

public interface LogSink {

  void log(String logName, Level level, String message);

  void log(String logName, Level level, String message, Throwable throwable);
}
