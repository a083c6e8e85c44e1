/*
 * Accepts files modified at or after a cutoff date, and accepts every file when the cutoff is
 * null.
 */
import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public class ModifiedAfterFilter implements FileFilter {
    private Date cutoff;

    public ModifiedAfterFilter() {
        super();
    }

    @Override
    public boolean accept(File file) {
        if(this.cutoff == null || file.lastModified() >= this.cutoff.getTime()) {
            return true;
        }
        return false;
    }
}
