/*
 * Accepts file names that end with the given suffix, ignoring the directory; matching is
 * case-sensitive.
 */
import java.io.File;
import java.io.FilenameFilter;

public class SuffixFilter implements FilenameFilter {

  private String suffix;

  public SuffixFilter(String suffix) {
    this.suffix = suffix;
  }

  @Override
  public boolean accept(File dir, String name) {
    return name.endsWith(suffix);
  }

}
