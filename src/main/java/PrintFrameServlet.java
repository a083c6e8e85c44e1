/*
 * Emits an HTML fragment that embeds a same-site URL in an iframe inside a styled wrapper div,
 * cached for thirty minutes. Both ids come from the URL's hash code, so one URL always maps to the
 * same ids. The appended hookid parameter passes that key to the framed page. An off-site or
 * unparsable url leaves the body empty.
 */
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "printFrame",
        urlPatterns = {"/printFrame", "/printFrame.jsp"})
public class PrintFrameServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

        renderPage(request, response, user, db);

        setHtmlHeaders(response);
        setCacheThirtyMinutes(response);
        PrintWriter out = response.getWriter();

        // Headers are set before this check, so a rejected URL still returns an empty HTML
        // response.
        if (!isSameSiteUrl(getParamString(request, "url"), request)) {
            return;
        }
        // For example, a hash of 42 gives the div id "_42_" and the iframe id and name "_42___2".
        String key = "_" + hashCodeString(getParamString(request, "url")) + "_";
        String css = "";
        if (isNotNullString(getParamString(request, "css"))) {
            css = getParamString(request, "css");
        }
        printString(out, ""
                + "<div id=\"" + key + "\" class=\"myIframe\" " + (!css.isEmpty() ? "style='" + escapeAttribute(css) + "'" : "") + " > \n"
                + "<iframe printable=\"1\" id=\"" + key + "__2\" name=\"" + key + "__2\"  src=\"" + escapeAttribute(getParamString(request, "url") + "&hookid=" + key) + "\" >" + "</iframe>" + "</div>            \n");

    }

    // Null or unparsable input fails. A relative reference with no scheme passes only when it has
    // no authority, so "page?x=1" passes and "//other/x" fails. An absolute URL needs http or
    // https and a host equal to the server name, ignoring case; the port is not compared.
    private static boolean isSameSiteUrl(String url, HttpServletRequest request) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (scheme == null) {
                return uri.getRawAuthority() == null;
            }
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && request.getServerName().equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    // Null becomes empty text; each of & < > " ' becomes an entity, so a"b becomes a&quot;b and
    // the value cannot close a quoted attribute.
    private static String escapeAttribute(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page printFrame";
    }

}
