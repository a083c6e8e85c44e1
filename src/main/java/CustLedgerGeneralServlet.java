/*
 * Builds the general customer ledger report. With no report mode it writes a filter form for date
 * range, balance type and ledger type. With modes 1 to 3 it queries the customers matching those
 * filters and, for each one, writes either a summary row into a single shared table or a full
 * ledger table through inherited helpers. Modes 4 and 5 add no content. Every path ends by passing
 * the accumulated xdata buffer and a title to renderResponse.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = {"/Cust_LedgerGeneral", "/Cust_LedgerGeneral.jsp"}, name = "Cust_LedgerGeneral")
public class CustLedgerGeneralServlet extends CustomerLedgerServlet
{

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase connMngr, UserContext userContext) {
        renderPage(request, response, userContext, connMngr);
        // The check for module "5" runs after the page setup and before any report data is
        // gathered or any filter is read.
        hasModuleAccess(request, userContext, connMngr, "5", true);
        String servpath = getScriptName(request);
        StringBuilder xdata = new StringBuilder();//data to return to  client; 
        // Values 1 to 5 select a report branch, and any other value falls to the default branch,
        // which builds the filter form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            // Modes 4 and 5 leave xdata empty, so renderResponse receives only the title and the
            // mode.
            case 4:
                break;
            case 5:
                break;
            case 1:
            case 2:
            case 3: {

                String startDate = getStartDateFilter(request, userContext);
                String stopDate = getStopDateFilter(request, userContext);
                // Both filters are read as absolute values, so a submitted -2 is treated as 2 and
                // selects the positive-balance filter below.
                int cBalType = getAbsIntValue(request, "CustomerBalType");
                int lType = getAbsIntValue(request, "LedgerType");
                // Column-to-criterion pairs handed to SqlQueries.customersQuery; Status "1" is
                // always present, and the balance and owner criteria are added only when they
                // apply.
                Map crits = new HashMap();
                crits.put("Status", "1");
                // Value 2 (labelled "Current Creditors" in the form) keeps balances above zero,
                // and value 1 ("Current Debtors") keeps balances below zero. Value 0, or any other
                // value, adds no balance criterion.
                if (cBalType == 2) {
                    crits.put("CurrentBal", ">0");
                } else if (cBalType == 1) {
                    crits.put("CurrentBal", "<0");
                }
                // Users without access id 80 are limited to customers whose UserID is their own.
                if (!userContext.hasAccessId(80)) {
                    crits.put("UserID", userContext.getUserId() + "");
                }
                QueryResult cust = connMngr.executeQuery("SELECT " + SqlQueries.customersQuery(crits));
                // Ledger type 0 wraps every customer in one summary table, which is opened here
                // and closed after the loop. Any other value writes a separate detailed ledger per
                // customer with no shared wrapper.
                if (lType == 0) {
                    appendString(xdata, ""
                            + "<div class=\"clearfix mb10\">"
                            + "" + translateLabel(userContext, "Duration of time") + ": " + startDate + ""
                            + "  TO  " + stopDate + "</div>"
                            + "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"1\">" + translateLabel(userContext, "ID") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Name") + "</th>"
                            + "<th st=\"2\">" + translateLabel(userContext, "Opening Balance") + "</th>"
                            + "<th st=\"2\">" + translateLabel(userContext, userContext.getInvoiceLabel()) + "</th>"
                            + "<th st=\"2\">" + translateLabel(userContext, "Receipts") + "</th>"
                            + "<th st=\"2\">" + translateLabel(userContext, "Credit " + userContext.getFundNoteLabel()) + "</th>"
                            + "<th st=\"2\">" + translateLabel(userContext, "Debit " + userContext.getFundNoteLabel()) + "</th>"
                            + "<th st=\"2\">" + translateLabel(userContext, "Closing Balance") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );
                }
                int count = 0;
                while (cust.next()) {
                    count++;
                    if (lType == 0) {
                        // The displayed name joins company and customer name with a slash, e.g.
                        // "Acme/Jane Doe".
                        writeCustomerSummary(connMngr, userContext, xdata, rpMode, cust.getString("ID"), cust.getString("CompanyName") + "/" + cust.getString("CustName"), startDate, stopDate);
                    } else {
                        writeLedgerTable(connMngr, userContext, xdata, rpMode, cust.getString("ID"), startDate, stopDate,
                                false, false, true);
                    }
                }
                // Closes the table only in summary mode, matching the condition that opened it, so
                // detailed output gets no stray closing tags.
                if (lType == 0) {
                    appendString(xdata, "</tbody>"
                            + "</table>"
                            + "</div>");
                }

                break;
            }
            default: {
                // The select names CustomerBalType and LedgerType, and their option values, are
                // exactly what the report branch reads back.
                writeSearchBox(xdata, userContext, servpath);
                //form write
                renderBlankDateRange(xdata, userContext);
                writeFormGroupField(xdata, userContext, translateLabel(userContext, "Balance Type"), ""
                        + "<select class=\"form-control\"  name=\"CustomerBalType\"  >"
                        + "<option value='0'>" + translateLabel(userContext, "All") + "</option>"
                        + "<option value='1' >" + (translateLabel(userContext, "Current Debtors") + "</option>")
                        + "<option value='2' >" + (translateLabel(userContext, "Current Creditors") + "</option>")
                        + "</select> ");
                writeFormGroupField(xdata, userContext, translateLabel(userContext, "Ledger Type"), ""
                        + "<select class=\"form-control\"  name=\"LedgerType\"  >"
                        + "<option value='0' >" + (translateLabel(userContext, "Transaction Summary")) + "</option>"
                        + "<option value='1' >" + (translateLabel(userContext, "Detailed Ledger")) + "</option>"
                        + "</select> ");
                appendString(xdata, "<div class=\"callout callout-info\"><p>"
                        + (translateLabel(userContext, "This report could be very long , bulky and takes time to prepare.")) + "</p></div>");

                //form write end.
                writeChartDataTargets(xdata, userContext, servpath, translateLabel(userContext, "Get Ledger"));
                break;
            }
        }
        // The title is built from the configurable customer label; only "Ledger" is translated.
        String reportTitlecss = "General " + userContext.getCustomerLabel() + "'s " + (translateLabel(userContext, "Ledger"));
        renderResponse(request, response, connMngr, userContext, reportTitlecss, xdata, rpMode);
    }


    // Identifies the page as Cust_LedgerGeneral.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_LedgerGeneral";
    }
}
