import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Dumps an object into a string and passes it to the debug log when debug
 * logging is enabled.
 */
public class DebugDumper extends LogWriter {      

  private static LogWriter headerPrinter;
  private static LogWriter dumpPrinter;

  private DebugDumper() {
    super(System.out);
  }

  /**
   * The object is always rendered into the buffer. The text reaches the debug log only when debug
   * logging is enabled.
   */
  public static void dump(Object x) {
    ensurePrinters();
    final StringWriter localBuffer = new StringWriter();
    final PrintWriter buffer = new PrintWriter(localBuffer);
    
    // Rebinds the shared printer to this call's buffer, so concurrent calls would share one
    // printer.
    dumpPrinter.setWriter(buffer);

    dumpPrinter.print(x);

    // Flushes before reading so text still held by the PrintWriter ends up in the buffer.
    buffer.flush();

    if (DebugLog.isDebugEnabled()) {
      DebugLog.debug(localBuffer.getBuffer().toString());
    }
  }

  /**
   * Both printers are created lazily on first use and then reused.
   */
  private static void ensurePrinters() {

    if (headerPrinter == null) {
      headerPrinter = new LogWriter(System.out);
    }

    if (dumpPrinter == null) {
      dumpPrinter = new LogWriter(System.out);
    }
  }
}
