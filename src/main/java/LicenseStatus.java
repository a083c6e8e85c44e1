/**
 * Holds license flags that run() loads on a separate thread: it reads license data through
 * LicenseReader, parses it into a ConfigFile and copies four boolean properties and an error
 * string into fields. loading starts true and is cleared when run() ends. Until then, and whenever
 * no data is read, the getters return the constructor defaults.
 */
public class LicenseStatus implements Runnable {

	private boolean demo = false;
	private boolean licensed = false;
	private boolean loading = true;
	private boolean activated = false;
	private boolean expired = false;

	private ConfigFile license = null;
	private String licenseError = "";

	public String configPath = "\\config.prop";
	public String configOverride = null;

	public LicenseStatus() {
		this.license = new ConfigFile();
	}

	@Override
	public void run() {
		loading = true;
		String ldata = LicenseReader.readLicenseData();

		if (ldata != null) {
			license = new ConfigFile(ldata);
			this.demo = parseFlag(license.getProperty("isDemo"));
			this.licensed = parseFlag(license.getProperty("islicensed"));
			this.activated = parseFlag(license.getProperty("isactivated"));
			this.expired = parseFlag(license.getProperty("expired"));
			this.licenseError = license.getProperty("licenseerror");
		}
		loading = false;
	}

	public synchronized boolean isLoading() {
		return loading;
	}

	public boolean isDemo() {
		return this.demo;
	}

	public boolean isActivated() {
		return this.activated;
	}

	public boolean isExpired() {
		return this.expired;
	}

	public boolean isLicensed() {
		return this.licensed;
	}

	public ConfigFile getLicense() {
		return this.license;
	}

	public String getLicenseError() {
		return this.licenseError;
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case, so a missing (null)
	 * property, "yes" or "1" all give false.
	 */
	public boolean parseFlag(String value) {
		boolean result;

		String tmp = value;

		result = Boolean.parseBoolean(tmp);
		return result;
	}
}
