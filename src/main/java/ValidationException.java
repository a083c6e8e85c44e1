/**
 * Checked exception that carries only a validation message.
 */
public class ValidationException extends Exception {
	public ValidationException(String s) {
		super(s);
	}
}
