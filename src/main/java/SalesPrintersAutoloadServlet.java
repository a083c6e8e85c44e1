/*
 * Renders a form for choosing a transaction type and entering or scanning an ID, and when a
 * request carries such an ID, emits an inline script that opens the matching printer page in a
 * popup. A scanned code containing underscores supplies both the type and the ID. An ID starting
 * with "OF" is first resolved to an internal `ID` by querying the table for the chosen type. An
 * `rpMode` of 1 to 5 skips all of this, so only the page shell is rendered. All output collects in
 * one StringBuilder that is handed to renderResponse at the end.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both patterns map to this servlet, so the page answers with or without the .jsp suffix, and the
 * form below posts back to the .jsp form.
 */
@WebServlet(name = "Sales_PrintersAutoload", urlPatterns = {"/Sales_PrintersAutoload", "/Sales_PrintersAutoload.jsp"})
public class SalesPrintersAutoloadServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        // PAGE Security Check
        hasAnyModuleAccess(request, user, db, "206", true);
        // The script path serves as an element-id prefix, so the code input and the scan button's
        // target stay paired.
        String requestUrl = getScriptName(request);

        StringBuilder messages = new StringBuilder();
        // Modes 1 to 5 leave `messages` empty, and only the default branch reads TTYpe and Code
        // and builds the form.
        int transactionMode = getIntParam(request, "rpMode");
        switch (transactionMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                int typeID = 0;

                // The absolute value is taken, so a posted type of -2 is treated as 2.
                if (isNotNullString(getParam(request, "TTYpe"))) {
                    typeID = getAbsIntParam(request, "TTYpe");
                }
                String transactionID = "";
                if (isNotNullString(getParam(request, "Code"))) {
                    transactionID = getParam(request, "Code");
                }
                // scanned codes carry the transaction type and id between underscores
                if (transactionID.contains("_")) {
                    String[] vals = splitOnPattern("_", transactionID);
                    if (vals.length >= 4) {
                        typeID = parseIntSafe(vals[1]);
                        transactionID = vals[2];
                    }
                }
                // The length check above three makes the two-character substring safe. Slashes
                // become underscores before the lookup, so "OF/12" is searched as "OF_12".
                if (transactionID.length() > 3 && transactionID.substring(0, 2).equals("OF")) {
                    transactionID = transactionID.replace("/", "_");
                    String query = "";
                    // Types 3 and 31 have no lookup table here, so their ID is cleared and no
                    // popup script is produced. An unlisted type leaves the query empty, and the
                    // "OF" string is then used as the ID unchanged.
                    switch (typeID) {
                        case 1:
                            query = "select `ID` from `invoice` where `OF_ID`='" + escapeSql(transactionID) + "'";
                            break;
                        case 2:
                            query = "select `ID` from `receipts` where `OF_ID`='" + escapeSql(transactionID) + "'";
                            break;
                        case 3:
                            transactionID = "";
                            query = "";
                            break;
                        case 4:
                            query = "select `ID` from `invoicep` where `OF_ID`='" + escapeSql(transactionID) + "'";
                            break;
                        case 11:
                            query = "select `ID` from `invoice_d` where `OF_ID`='" + escapeSql(transactionID) + "'";
                            break;
                        case 21:
                            query = "select `ID` from `receipts_d` where `OF_ID`='" + escapeSql(transactionID) + "'";
                            break;
                        case 31:
                            transactionID = "";
                            query = "";
                            break;
                    }

                    // Only the first matching row is used. No match clears the ID, so no popup is
                    // opened.
                    if (!query.isEmpty()) {
                        QueryResult rq = db.executeQuery(query);
                        if (rq.getRowCount() > 0) {
                            rq.next();
                            transactionID = rq.getString("ID");
                        } else {
                            transactionID = "";
                        }
                        rq.close();
                    }
                }

                if (isNotBlank(transactionID)) {
                    // The ID is inserted both into a URL and into a double-quoted script string,
                    // so it is escaped before any concatenation.
                    transactionID = escapeJs(transactionID);
                    appendString(messages, "<script type=\"text/javascript\">$(document).ready(function(){");
                    // Deleted variants (11, 21, 31) pass del=1 to the printer page instead of
                    // _durl=1, and type 4 reuses the invoice printer with type=p. Any other type
                    // emits only the empty ready() wrapper.
                    switch (typeID) {
                        case 1:
                            appendString(messages, "loadPrintPop(\"Sales_InvoicePrinter.jsp?_durl=1&ID=" + transactionID + "&rto=1\",\"Print \"+UserPreferences['InvoiceLabel']+\":" + transactionID + "\");\n");
                            break;
                        case 2:
                            appendString(messages, "loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=" + transactionID + "\",\"Print Receipt:" + transactionID + "\");\n");
                            break;
                        case 3:
                            appendString(messages, "loadPrintPop(\"Sales_JournalPrinter.jsp?_durl=1&ID=" + transactionID + "\",\"Print Journal:" + transactionID + "\");\n");
                            break;
                        case 4:
                            appendString(messages, "loadPrintPop(\"Sales_InvoicePrinter.jsp?_durl=1&ID=" + transactionID + "&type=p\",\"Print \"+UserPreferences['QuotationLabel']+\":" + transactionID + "\");\n");
                            break;
                        case 11:
                            appendString(messages, "loadPrintPop(\"Sales_InvoicePrinter.jsp?del=1&ID=" + transactionID + "\",\"Print \"+UserPreferences['InvoiceLabel']+\":" + transactionID + "\");\n");
                            break;
                        case 21:
                            appendString(messages, "loadPrintPop(\"Sales_ReceiptPrinter.jsp?del=1&ID=" + transactionID + "\",\"Print Receipt:" + transactionID + "\");\n");
                            break;
                        case 31:
                            appendString(messages, "loadPrintPop(\"Sales_JournalPrinter.jsp?del=1&ID=" + transactionID + "\",\"Print Journal:" + transactionID + "\");\n");
                            break;
                    }
                    appendString(messages, "});</script>");
                }

                // The form posts TTYpe and Code back to this page. The previous type is
                // preselected, while the Code box always starts empty. Each "DELETED" option is
                // listed only when the user has access ID 220, 221 or 227 respectively. The scan
                // button targets the same prefixed input id.
                appendString(messages, ""
                        + "<div " + "  style=\"display:block; margin:0\">"
                        + "<form  method=\"post\" class=\"left \" targetcontainer=\"1\"  action=\"Sales_PrintersAutoload.jsp\" >"
                        + "<label > Transaction Type"
                        + "     <select name=\"TTYpe\" > "
                        + "\t\t\t\t<option value=\"1\" " + (typeID == 1 ? " selected " : "") + ">" + user.getInvoiceLabel() + "</option>"
                        + ((user.hasAccessId(220)) ? "\t\t\t\t<option value=\"11\" " + (typeID == 11 ? " selected " : "") + ">DELETED " + user.getInvoiceLabel() + "</option>" : "")
                        + "\t\t\t\t<option value=\"4\" " + (typeID == 4 ? " selected " : "") + ">" + user.getQuotationLabel() + "</option>"
                        + "\t\t\t\t<option value=\"2\" " + (typeID == 2 ? " selected " : "") + ">" + translateLabel(user, "Receipt") + "</option>"
                        + ((user.hasAccessId(221)) ? "\t\t\t\t<option value=\"21\" " + (typeID == 21 ? " selected " : "") + ">" + translateLabel(user, "DELETED Receipt") + "</option>" : "")
                        + "\t\t\t\t<option value=\"3\" " + (typeID == 3 ? " selected " : "") + ">" + user.getFundNoteLabel() + "</option>"
                        + ((user.hasAccessId(227)) ? "\t\t\t\t<option value=\"31\" " + (typeID == 31 ? " selected " : "") + ">" + translateLabel(user, "DELETED") + " " + user.getFundNoteLabel() + "</option>" : "")
                        + "    </select> "
                        + "</label>"
                        + "<br/>"
                        + "    <label> Enter the ID:  <input id=\"" + requestUrl + "codeinput\" type=\"text\" name=\"Code\" value=\"\" class=\"submitonenter\" />"
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + requestUrl + "codeinput',0)\"/>"
                        + "<input type=\"submit\"  class=\"btn btn-primary\" value=\"Auto Open\"  /></label>"
                        + "</form>"
                        + "</div>"
                        + "    </div>          \n");

                break;

        }
        // Every mode ends here, so modes 1 to 5 render the titled page with an empty body.
        renderResponse(request, response, db, user, translateLabel(user, "Auto Open Transaction Printouts By Entering The ID"), messages, transactionMode);

    }

    // escapes a value for use inside a single-quoted SQL literal
    protected String escapeSql(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, a'b becomes a\'b, and a\'b becomes a\\\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // escapes a value for use inside a double-quoted JavaScript string in an inline script
    private static String escapeJs(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_PrintersAutoload";
    }
}
