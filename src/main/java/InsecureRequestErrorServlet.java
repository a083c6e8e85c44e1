/*
 * Renders the page shown when a request must move to a secure connection. It reads the SSL port
 * from configuration: a file under WEB-INF in web mode, otherwise the config context attribute.
 * From it, it builds a plain-HTTP link to a root certificate on the current host and port, and an
 * HTTPS address on the SSL port. It then writes instructions and an inline script. The script
 * pings the HTTPS address and, on a reply of 1, sets a cookie and navigates there; it checks once
 * on load and once more after ten seconds.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "InsecureRequestErrorPage", urlPatterns = {
  "/InsecureRequestErrorPage", "/InsecureRequestErrorPage.jsp"
})
public class InsecureRequestErrorServlet extends BaseServlet {

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final PrintWriter out = response.getWriter();
        
        pageTitle = "Insecure Request Exception " + pageTitle;
                
        // The desktop "config" context attribute, or the web mode settings, hold the "sslport" property.
        refreshIsWeb();
        // In desktop mode a missing config attribute casts to null, so the getProperty call below
        // then throws NullPointerException.
        final ConfigFile config1=isWeb ? new ConfigFile(new java.io.File(getRealPathOrSlash(getContext(), "WEB-INF/conf/online.config")))
                : (ConfigFile) getContext().getAttribute("config");
        final String _sport=config1.getProperty("sslport");
        
        printString(out, "<div id=\"Container\" >");
        printString(out, "<div id=\"Outer\">");
        printString(out, "<div id=\"Wrapper\" >");
        printString(out, "    <div style=\"margin: 5px 10%; text-align: center; width: 80%;\" >");
        // The host is passed through encodeHost before being embedded in URLs and script, so only
        // letters, digits and . - _ : [ ] pass through unchanged.
        final String _serverName = encodeHost(request.getServerName());
        final String _rootCert="http://" + _serverName + ":" + request.getServerPort()+"/root.der";
        final String _location = "https://" + _serverName + ":" + _sport;        
        // A one-pixel iframe pointing at the certificate makes the browser request it as soon as
        // the page loads.
        printString(out, "<iframe src=\"" + _rootCert + "\" width=\"1\" frameborder=\"0\" height=\"1\" ></iframe>");     
        printString(out, "<h3>You are required to access this application via a secured connection. <br/>"
                + "To do so, you have to downlaod and install the Security-Certificate.</h3><br/>");
        printString(out,"<h3><a href='" + _rootCert + "' target='blank'>Click here to Download/Install the Security-Certificate</a></h3>" + "<br/><br/>");
        printString(out,"<h3>After installing the Security-Certificate, <a  onclick='checksslandredirect(true)'>click here to continue</a></h3>" + "<br/><br/>");
        printString(out,"<h3>Could not install Security-Certificate, <a href='" + _location + "' >"
                  + "Continue anyway, I will accept the unverified certificate</a></h3>" + "<br/>");
        // pingssltest sends a synchronous GET to ping.jsp with a random query value so each check
        // is a distinct URL. Any exception, such as a failed TLS handshake, makes it return false.
        // The cookie set on success expires after 365 days, and only the click handler passes true
        // to show the alert.
        printString(out,"<script> function checksslandredirect(al){"
                  +"if(pingssltest()){"
                  + "setCookie('_rtca_ins', '1',365);"
                  + "document.location='" + _location + "';"
                  + "}"
                  + "else{"
                  +"if(al) alert('The Security Certificate is not yet installed. Please download and install it');"
                  + "}"
                  + "}"
                  + "function pingssltest(){"
                  + "try{"
                  + "var xhttp = new XMLHttpRequest();"
                  + "xhttp.open('GET', '" + _location + "/ping.jsp?t=' + Math.random(), false);"
                  + "xhttp.send();"
                  +" return xhttp.responseText == '1';"
                  + "}catch(exception){}"
                  + "return false;"
                  + "}"
                  + "function setCookie(c_name,value,exdays) {"
                  + "  var exdate=new Date();"
                  + "  exdate.setDate(exdate.getDate() + exdays);"
                  + "  var c_value=escape(value) + ((exdays==null) ? '' : '; expires='+exdate.toUTCString());"
                  + "  document.cookie=c_name + '=' + c_value;"     
                  + "  }"
                  +"checksslandredirect(false);"
                  +"window.setTimeout('checksslandredirect(false);', 10000);"
                  +"</script>");
        printString(out,"</div>");
        printString(out, "<div >");        
        printString(out, "</div>");
        printString(out, "</div>");
    }

    private static String encodeHost(String value) {
        final StringBuilder sb = new StringBuilder(value.length());
        for (final char c : value.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_' || c == ':' || c == '[' || c == ']') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
