/*
 * Exposes the extensions htm, html, xht, xhtml and xml as a fixed-size list built once in the
 * static initializer.
 */
import java.util.Arrays;
import java.util.List;

public class HtmlExtensions {
    public static final List<String> htmlExtensions;

    public HtmlExtensions() {
        super();
    }

    static {
        String[] extensions = new String[]{"htm", "html", "xht", "xhtml", "xml"};
        htmlExtensions = Arrays.asList(extensions);
    }
}
