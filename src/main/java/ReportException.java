/**
 * Checked exception that carries only a message for report failures.
 */
public class ReportException extends java.lang.Exception {
    public ReportException(String message){
        super(message);
    }
}
