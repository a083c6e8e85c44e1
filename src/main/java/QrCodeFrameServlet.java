/*
 * Emits an HTML fragment with a white div of w by h pixels, loads the qrcode script, and draws the
 * qr text into that div at the same size. The text is passed through escapeJsString because it is
 * placed inside a single-quoted script literal.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "qrcode",
        urlPatterns = {
            "/qrcodeframe.jsp"
        }
)
public class QrCodeFrameServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {
        setHtmlHeaders(response);
        StringBuilder sb = new StringBuilder();
        String qr = getParamString(request, "qr");
        // The same w and h set both the div's CSS size and the QRCode width and height, so the
        // drawn code fills the box exactly.
        int w = getIntParam(request, "w");
        int h = getIntParam(request, "h");
        appendString(sb, ""
                + "<div id=\"QRCODE_DIV\" style=\"background-color:#fff;width:" + w + "px;height:" + h + "px; overflow:hidden;\">" + "</div>"
                + "<script src='res/js/qrcode.min.js'></script>"
                + "<script type=\"text/javascript\">\n"
                + "var qrcoder = new QRCode(document.getElementById(\"QRCODE_DIV\"), {\n"
                + "width: " + w + ",\n"
                + "height: " + h + "\n"
                + "});\n"
                + "\tqrcoder.makeCode('" + escapeJsString(qr) + "');\n"
                + "</script>");

        printObject(response.getWriter(), sb);
    }

    protected String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c == '\u2028' || c == '\u2029' || c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
