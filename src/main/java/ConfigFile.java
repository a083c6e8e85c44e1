import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Properties;

/**
 * Typed getters over Properties; missing keys read as false or 0, malformed integers throw
 * NumberFormatException.
 */
public class ConfigFile extends Properties {
	/**
	 * Set only by the File constructor; null for empty or string-loaded configurations.
	 */
	private String sourcePath;
	
	
	// ---------- Protected Methods ----------
	
	/**
	 * Convert the string value into integer.  Returns 0 for a null or empty value.
	 * @param value - String to convert to integer.
	 * @return Integer value of string parameter.
	 */
	protected int toInt(String value){
		int c = 0;
		if (value != null && !value.isEmpty()) {
			// Non-numeric or out-of-range text such as "12a" throws NumberFormatException to the
			// caller.
			c = Integer.parseInt(value);
		}
		
		return c;
	}
	
	
	/**
	 * Convert the string value into a boolean value.
	 * @param value - String value as boolean to be converted.
	 * @return Boolean value of string.
	 */
	protected boolean toBoolean(String value){
		if(value == null){
			return false;
		}
		else if(value.equals("1")){
			return true;
		}
		else if(value.equals("0")){
			return false;
		}
		else if(value.equals("")){
			return false;
		}
		else{
			return value.equalsIgnoreCase("true");
		}
	}
	
	
	// ---------- Public Methods ----------
	
	/**
	 * Returns the value of the configuration property keyed as a boolean.
	 * Accepts 1 as true as well as 0 as false. All other values except
	 *       "true" return false. Returns false for lookup failures.
	 * @param key - Name of configuration property.
	 * @return Boolean value of property.
	 */
	public boolean getBoolean(String key){
		return toBoolean(getProperty(key));
	}
	
	
	
	/**
	 * Returns the value of the ConfigFile property keyed.
 	 * Accepts 1 as true as well as 0 as false. All other values except
 	 *       "true" return false. Returns false for lookup failures.
	 * @param key - Name of configuration property.
	 * @return Boolean value of property.
	 */
	public boolean getFlag(String key){
		// Same result as getBoolean for every key.
		return toBoolean(getProperty(key));
	}


	
	/**
	 * Returns the value of the ConfigFile property keyed as an integer.
	 *      Returns 0 for lookup failures.
	 * @param key - Name of configuration property.
	 * @return Integer value in property specified.
	 */
	public int getInt(String key){
		return toInt(getProperty(key));
	}
	


	/**
	 * Always returns null.
	 * @return null.
	 */
	@Override
	public String toString(){
		return null;
	}
	
	
	/**
	 * Creates an empty configuration.
	 */
	public ConfigFile(){
        // NOP
	}




	/**
	 * Constructor to load configuration parameters from a string buffer.
     * Typically used when pulling parameters from a content
	 * item.
	 * @param value - String buffer to extract parameters.
	 */
	public ConfigFile(String value){
		// A null value makes StringReader throw, which is swallowed, leaving an empty
		// configuration.
		try { load(new StringReader(value)); }
		catch (Exception e){
			// Load failures are ignored.
		}
    }



	/**
	 * Constructor to load configuration parameters from file.
	 * @param file - Input configuration file.
	 */
	public ConfigFile(File file) {
        // Runs before loading, so a null file throws here instead of being swallowed.
        sourcePath = file.getPath();
		// The input stream is never closed; a missing file leaves the configuration empty with no
		// error.
		try { load(new FileInputStream(file)); }
		catch(Exception e){
			// Load failures are ignored.
		}
	}

}
