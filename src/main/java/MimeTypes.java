/*
 * Maps lowercase file extensions, without the leading dot, to MIME type strings in one static
 * HashMap that is filled once, when the class is initialized. Entries are grouped by kind: web
 * text, XML data, audio, fonts, Microsoft Office formats and OpenDocument formats. Several
 * extensions share a type, so the map is many-to-one and can't be inverted to get a single
 * extension back from a type.
 */
import java.util.HashMap;
import java.util.Map;

public class MimeTypes {
	
	/**
	 * Keys are stored in lowercase, and HashMap lookups are case-sensitive, so a caller holding
	 * "JS" or ".js" must first lowercase the extension and strip the dot to find "js". A second
	 * put with the same key replaces the earlier value.
	 */
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
    
    static {
        // text
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("html", "text/html");
        // Both spellings of the HTML extension map to the same type.
        MIME_TYPES.put("htm", "text/html");
        
        //      data
        MIME_TYPES.put("xml", "application/xml");
        // Stylesheets with the xsl extension are served as generic XML rather than under a
        // separate stylesheet type.
        MIME_TYPES.put("xsl", "application/xml");
        
        //  audio
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("ogg", "audio/ogg");
        
        //  font
        MIME_TYPES.put("eot", "application/vnd.ms-fontobject");
        MIME_TYPES.put("otf", "application/x-font-opentype");
        // Although it sits in the font group, svg maps to the image type, so a lookup gives an
        // image type for font files that use this extension.
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("ttf", "application/x-font-truetype");
        MIME_TYPES.put("woff", "application/font-woff");
        // Unlike the others in this group, woff2 uses the font top-level type instead of an
        // application type.
        MIME_TYPES.put("woff2", "font/woff2");
        
     // word
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("dot", "application/msword");
        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        // The macro-enabled Office variants carry a ".12" suffix in their type string, which keeps
        // them distinct from the plain document and template types above.
        MIME_TYPES.put("docm", "application/vnd.ms-word.document.macroEnabled.12");
        MIME_TYPES.put("dotm", "application/vnd.ms-word.template.macroEnabled.12");

        // excel
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("xlt", "application/vnd.ms-excel");
        MIME_TYPES.put("xla", "application/vnd.ms-excel");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        MIME_TYPES.put("xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
        MIME_TYPES.put("xltm", "application/vnd.ms-excel.template.macroEnabled.12");
        MIME_TYPES.put("xlam", "application/vnd.ms-excel.addin.macroEnabled.12");
        MIME_TYPES.put("xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12");

        // powerpoint
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pot", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pps", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("ppa", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
        MIME_TYPES.put("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        MIME_TYPES.put("ppam", "application/vnd.ms-powerpoint.addin.macroEnabled.12");
        MIME_TYPES.put("pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
        MIME_TYPES.put("potm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
        MIME_TYPES.put("ppsm", "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");

        // open office
        MIME_TYPES.put("odt", "application/vnd.oasis.opendocument.text");
        MIME_TYPES.put("ott", "application/vnd.oasis.opendocument.text-template");
        MIME_TYPES.put("oth", "application/vnd.oasis.opendocument.text-web");
        MIME_TYPES.put("odm", "application/vnd.oasis.opendocument.text-master");
        MIME_TYPES.put("odg", "application/vnd.oasis.opendocument.graphics");
        MIME_TYPES.put("otg", "application/vnd.oasis.opendocument.graphics-template");
        MIME_TYPES.put("odp", "application/vnd.oasis.opendocument.presentation");
        MIME_TYPES.put("otp", "application/vnd.oasis.opendocument.presentation-template");
        MIME_TYPES.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
        MIME_TYPES.put("ots", "application/vnd.oasis.opendocument.spreadsheet-template");
        MIME_TYPES.put("odc", "application/vnd.oasis.opendocument.chart");
        MIME_TYPES.put("odf", "application/vnd.oasis.opendocument.formula");
        MIME_TYPES.put("odb", "application/vnd.oasis.opendocument.database");
        MIME_TYPES.put("odi", "application/vnd.oasis.opendocument.image");
        // The extension package type uses the openofficeorg vendor prefix rather than the
        // oasis.opendocument one.
        MIME_TYPES.put("oxt", "application/vnd.openofficeorg.extension");
    }

}
