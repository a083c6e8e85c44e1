import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Prints objects as text to a writer; starts on the given stream, setWriter moves it to another.
 */
public class LogWriter {

  private PrintWriter writer;

  public LogWriter(PrintStream out) {
    // Auto-flush acts only on println, printf and format, so print output is buffered until one of
    // those runs.
    writer = new PrintWriter(out, true);
  }

  public void setWriter(PrintWriter writer) {
    this.writer = writer;
  }

  public void print(Object x) {
    writer.print(x);
  }
}
