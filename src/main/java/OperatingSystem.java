/**
 * Enumeration type for describing the type of operating system.
 */
public enum OperatingSystem {
	/**
	 * Constant order fixes ordinal values, so appending keeps earlier ordinals unchanged.
	 */
	Windows,
	Linux,
	MacOS,
	Other
}
