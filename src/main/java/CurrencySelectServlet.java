/*
 * Renders an HTML select listing every row of the currency table, preceded by a blank "Select"
 * option, as a page fragment cached for thirty minutes. Request parameters can override the
 * control's name, id, disabled state, onchange handler and error message. The option whose ID
 * matches ACurrency is marked selected. The onchange handler arrives base64-encoded, and it is
 * emitted only if the decoded text passes a pattern check. Request-supplied attribute values go
 * through escapeAttribute before being written.
 */
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Currency2", urlPatterns = { "/Currency2", "/Currency2.jsp" })
public class CurrencySelectServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) throws java.io.IOException {
        setHtmlHeaders(response);
        setCacheThirtyMinutes(response);

        String scriptName = getScriptName(request);

        PrintWriter out = response.getWriter();
        String valueSet = userContext.getCurrencyId() + "";
        String ctlName = "Currency";
        // The default id is prefixed with the script name, so the same control on different pages
        // gets distinct ids unless ACurrencyID supplies one.
        String ctlID = scriptName + "CurrencyID";
        String ctlDisabled = "";
        String ctlOnchange = "";
        String ctlErrorMsg = "";
        String selectedCurrency = "";

        // The value to preselect, compared case-insensitively against each row's ID below; for
        // example ACurrency=3 selects the row whose ID is 3.
        selectedCurrency = getParamString(request, "ACurrency");

        if (isNotNullString(getParamString(request, "ACurrencyID"))) {
            ctlID = getParamString(request, "ACurrencyID");
        }

        if (isNotNullString(getParamString(request, "ACurrencyName"))) {
            ctlName = getParamString(request, "ACurrencyName");
        }

        if (isNotNullString(getParamString(request, "ACurrencyDisabled"))) {
            ctlDisabled = getParamString(request, "ACurrencyDisabled");
        }

        if (isNotNullString(getParamString(request, "ACurrency_onchange"))) {
            ctlOnchange = getParamString(request, "ACurrency_onchange");
        }

        if (isNotNullString(getParamString(request, "ACurrency_Errmsg"))) {
            ctlErrorMsg = getParamString(request, "ACurrency_Errmsg");
        }

        if (isNotBlank(ctlOnchange)) {
            // Decoding happens before the pattern test at the onchange check, so the pattern is
            // applied to the readable script text, not to the base64 form.
            ctlOnchange = base64DecodeUtf8(ctlOnchange);
        }

        QueryResult rs;

        printString(out, "<select    ");
        // Only the word "true", in any letter case, disables the control; any other non-blank
        // value is ignored.
        if (isNotBlank(ctlDisabled) && equalsIgnoreCaseNullable(ctlDisabled, "true")) {
            printString(out, "disabled=\"disabled\"");
        }
        printString(out, "  name=\"" + escapeAttribute(ctlName) + "\" id=\"" + escapeAttribute(ctlID) + "\" ");
        // The parentheses may be empty or hold exactly "this", so "save(this)" passes but
        // "save(1)" or "a();b()" is dropped.
        if (isNotBlank(ctlOnchange) && ctlOnchange.matches("[\\w$.]+\\((this)?\\)")) {// a call of a named function only, as pU.ps.page.change(this)
            printString(out, " onchange=\"" + escapeAttribute(ctlOnchange) + "\" ");
        }
        if (isNotBlank(ctlErrorMsg)) {
            // The class and errmsg attributes are written only when an error message was supplied.
            printString(out, " class=\"valid\" errmsg=\"" + escapeAttribute(ctlErrorMsg) + "\" ");
        }

        printString(out, " style=\"width:100px\"> ");

        // The leading option has an empty value and a rate of 1, and it is preselected when
        // ACurrency is the empty string.
        printString(out, "<option togcrate='1' valuesymbol=\"\" value valueword=\"\" value=\"\"");
        if (equalsIgnoreCaseNullable(selectedCurrency, "")) {
            printString(out, " selected ");
        }
        printString(out, ">" + translateLabel(userContext, "Select") + "</option>\n");

        rs = db.query("select * from `currency`");
        while (rs.next()) {
            // Each row's rate, symbol entity, name and word are written as attributes of its
            // option, and the row's ID is the submitted value.
            printString(out, "<option togcrate=\"" + rs.getString("ToGCRate") + "\" valuesymbol=\"" + rs.getString("HtmlEntity") + "\"   valuename=\"" + rs.getString("Name") + "\" valueword=\"" + rs.getString("Word") + "\" value=\"" + rs.getString("ID") + "\" ");

            if (equalsIgnoreCaseNullable(selectedCurrency, rs.getString("ID"))) {
                printString(out, " selected ");
            }

            printString(out, ">" + rs.getString("Name") + "" + rs.getString("Word") + "</option>\n");
        }
        rs.close();

        printString(out, "</select>\n");

    }

    // Replaces the five HTML-special characters with entities so the value cannot end the quoted
    // attribute; for example a"b becomes a&quot;b, and null becomes the empty string.
    private static String escapeAttribute(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Currency";
    }
}
