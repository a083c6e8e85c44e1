/*
 * Accepts a file only when cutoffDate is set and the file's last-modified time is strictly earlier
 * than it; with no cutoff, every file is rejected.
 */
import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public class OldFileFilter implements FileFilter {

    private Date cutoffDate;

    @Override
    public boolean accept(final File f) {
        if (cutoffDate != null && f.lastModified() < cutoffDate.getTime()) {
            return true;
        } else {
            return false;
        }
    }

}
