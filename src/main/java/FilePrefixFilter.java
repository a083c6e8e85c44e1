/*
 * Accepts a file name only when it begins with the stored prefix, so a directory listing can be
 * narrowed by name.
 */
import java.io.File;
import java.io.FilenameFilter;

public class FilePrefixFilter implements FilenameFilter{ 
	private String prefix;

	@Override
	public boolean accept(File dir, String name) {
		if(name.startsWith(prefix)) return !!true; else return false;
	}

}
