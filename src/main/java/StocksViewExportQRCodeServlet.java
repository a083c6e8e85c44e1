/*
 * Renders a printable page of QR codes that list one warehouse's stock. processRequest runs a
 * stock query for the warehouse and location filter, then packs each row as ID:units:product into
 * batches of ten entries. appendQrBlock turns each batch into a numbered, bordered div and a
 * script that draws the code with qrcode.min.js. All HTML is gathered in one StringBuilder handed
 * to renderResponse.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StocksViewExportQRCode", urlPatterns = {"/StocksViewExportQRCode", "/StocksViewExportQRCode.jsp"})
public class StocksViewExportQRCodeServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userZ) {
        renderPage(request, response, userZ, database);
        hasAnyModuleAccess(request, userZ, database, "102,103", true);
        String thisScript = getScriptName(request);

        String pageTitle = "";

        StringBuilder sb = new StringBuilder();

        int rpMode = getIntParam(request, "rpMode");

        // Case 5 shares the default branch, so every rpMode value produces the same page.
        switch (rpMode) {
            case 5:
            default:

                appendString(sb, "<script src='res/js/qrcode.min.js'></script>");
                appendString(sb, "<div style=\"    margin-bottom: 10px;\n"
                        + "    clear: both;\n"
                        + "    float: left;\n"
                        + "    width: 100%;\n"
                        + "    max-width: 100%;\">");

                int whou = getAbsIntParam(request, "WID");
                // Only a positive WID runs the query; otherwise the page holds just the empty
                // wrapper div.
                if (whou > 0) {
                    String locID = buildLocationFilter(request, userZ, database, "102");

                    Map<String, String> params = new HashMap<>();
                    params.put("WareHouseID", whou + "");
                    if (isNotBlank(locID)) {
                        params.put("LocationID", locID);
                    }
                    params.put("orderby", "1");
                    QueryResult qrySL = database.executeQuery("SELECT " + SqlQueries.buildStockQuery(params));
                    StringBuilder sbSQLid = new StringBuilder();

                    // cn counts entries in the current batch and pg numbers the emitted batches
                    // from 1.
                    int cn = 0;
                    int pg = 0;

                    while (qrySL.next()) {

                        cn++;

                        // Commas go only between entries, so a batch payload looks like
                        // "|1,12:5:Bolt,13:2:Nut|", with the page number first.
                        if (cn > 1) {
                            sbSQLid.append(",");
                        }
                        sbSQLid.append(qrySL.getString("ID")
                                + ":" + formatNumberTrimmed(qrySL.getString("UnitsInStock"))
                                + ":" + encodeForQr(qrySL.getString("Product")));
                        // ten stock entries go into one QR code
                        if (cn == 10) {

                            // After a full batch of ten is emitted, cn and the builder are reset
                            // so the next row starts a new code.
                            pg++;
                            appendQrBlock(userZ, sb, pg, "|" + pg + "," + sbSQLid.toString() + "|");

                            cn = 0;
                            sbSQLid = new StringBuilder();

                        }

                    }

                    // Flushes the last partial batch; 23 rows give pages 1 and 2 with ten entries
                    // each and page 3 with three, while zero rows give no block.
                    if (cn > 0) {
                        pg++;
                        appendQrBlock(userZ, sb, pg, "|" + pg + "," + sbSQLid.toString() + "|");

                    }

                }

                appendString(sb, "</div>");

        }

        renderResponse(request, response, database, userZ, translateLabel(userZ, pageTitle), sb, rpMode);
    }

    public String encodeForQr(String encoded) {
        // Patterns and replacements pair by index; commas become "_" so a product name cannot
        // split an entry, and the entity forms of ampersand and double quote become spaces.
        String[] patterns = {",", "%", "&#38;", "&#34;", "'", "\n", "+", "="};
        String[] replacements = {"_", "*", " ", " ", " ", "", " plus ", " equals "};
        return replaceWithPairs(patterns, replacements, encoded);
    }

    public void appendQrBlock(UserContext userZ, StringBuilder sb, int pg, String QRSTR) {
        float marginSPerc = 10;
        float divBorderPerc = 10;
        // The QR side in pixels is derived from the payload length; margin and border are each 10
        // percent of it.
        int QRCODE_LENGTH = getThumbnailSize(QRSTR.length());

        // Example: a side of 200 gives margin 20 and border 20, so the outer div is 230 by 250,
        // the inner div 220 square and the drawn code 215.
        int margin = (int) (marginSPerc / 100f * QRCODE_LENGTH);
        int border = (int) (divBorderPerc / 100f * QRCODE_LENGTH);

        appendString(sb, ("<div style=\""
                + "border:1px dotted #ccc; margin:50px; text-align: center; float: left; width:" + (margin + QRCODE_LENGTH + 10) + "px;"
                + " height:" + (margin + QRCODE_LENGTH + 30) + "px;"
                + "clear: both;"
                + "page-break-after:always;"
                + "\" >"
                + "<span style=\"display:block;\">" + pg + "</span>"
                + "<div style=\"margin:5px; width:" + (QRCODE_LENGTH + border) + "px; height:" + (QRCODE_LENGTH + border) + "px;\" "
                + "id='_" + (QRSTR).hashCode() + "_'></div>"
                + "</div>"
                + "<script type=\"text/javascript\">\n"
                + "(new QRCode(document.getElementById(\"_" + (QRSTR).hashCode() + "_\"), {\n"
                + "width: " + (QRCODE_LENGTH + border - 5) + ",\n"
                + "height: " + (QRCODE_LENGTH + border - 5) + "\n"
                + "})).makeCode('" + escapeJsString(QRSTR) + "');\n"
                + "</script>"));

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Whou_View";
    }

}
