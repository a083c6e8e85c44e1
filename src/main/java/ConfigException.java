/**
 * Custom class to extend the Java Exception class.
 */
public class ConfigException extends Exception{
	/**
	 * Carries only a message; no cause is chained.
	 */
	public ConfigException(String msg) {
		super(msg);
	}
}
