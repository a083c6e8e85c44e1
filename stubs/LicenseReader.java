/**
 * Stand-in for the link to the licence server ("Software Manager") of the desktop edition,
 * which cannot be had here. It always refuses: it returns no licence data, so LicenseStatus
 * stays not activated and desktop mode shows "Software Manager Not Running".
 */
public final class LicenseReader {

    private LicenseReader() {
    }

    /** The licence data (properties text) the Software Manager hands out; null when none answers. */
    public static String readLicenseData() {
        return null;
    }
}
