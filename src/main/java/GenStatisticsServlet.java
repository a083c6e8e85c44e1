/*
 * Builds an HTML dashboard fragment of totals and top-ten lists for a chosen period and writes it
 * to the response. processRequest reads the Duration parameter and turns it into a quoted start
 * date taken from the periods that DateRangeBuilder loads. It then adds one table section for each
 * area the session may see: users, services, products, raw materials, customers and suppliers.
 * Every section queries the same MySqlDatabase and appends rows to one shared StringBuilder, and
 * each top-ten list sits in its own inner table. Headers and caching are set only after the whole
 * page is built, and escapeHtml encodes the text columns read from the database.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_GenStatistics", urlPatterns = {"/Dash_GenStatistics", "/Dash_GenStatistics.jsp"})
public class GenStatisticsServlet extends BankedCashServlet {

    // Builds the page section by section, and each section's condition combines a session feature
    // flag with access IDs. A section that is skipped leaves no row at all, so the outer table can
    // be as small as just its header and the closing link.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext sess) throws java.io.IOException {
        renderPage(request, response, sess, db);

        hasModuleAccess(request, sess, db, "45", false, false);

        StringBuilder sb = new StringBuilder();
        int dur;
        String scriptName = getScriptName(request);
        // Selects which period the top-ten lists cover; the per-period counts of new customers
        // further down ignore it and always show all five periods.
        dur = getAbsIntParam(request, "Duration");
        DateRanges dr;
        String percStart = "", durstr = "";
        //----------- calculations for duration
        dr = DateRangeBuilder.loadPeriods(db);
        // Maps the chosen period to a SQL date literal that is already wrapped in single quotes,
        // so later queries can splice it straight into a comparison. For example, Duration=1 gives
        // percStart = 'weekStart' built from dr.weekStartDate and the label "This Week", which
        // then appears in every heading.
        switch (dur) {
            case 0:
                percStart = "'" + dr.monthStartDate + "'";
                durstr = "This Month";
                break;
            case 1:
                percStart = "'" + dr.weekStartDate + "'";
                durstr = "This Week";

                break;
            case 2:
                percStart = "'" + dr.quarterStartDate + "'";
                durstr = "This Quarter";
                break;
            case 3:
                percStart = "'" + dr.yearStartDate + "'";
                durstr = "This Year";
                break;
        }

        //---
        String crossDep = "";
        QueryResult dbrs;
        int i = 0;
        // The dropdown lists week first, but each option keeps its numeric code, so value 1 is the
        // week and 0 is the month. The matching option gets "selected", and a change reloads this
        // same page with the new Duration.
        writeFormGroupField(sb, sess, translateLabel(sess, "Duration"), "<select  class=\"form-control\" "
                + "id=\"" + scriptName + "duration\" "
                + "onchange=\"pU.getData(this,'Dash_GenStatistics.jsp?Duration='+this.value); \">\n"
                + "<option value=\"1\" " + (dur == 1 ? "selected" : "") + ">This Week</option>\n"
                + "<option value=\"0\" " + (dur == 0 ? "selected" : "") + " >This Month</option>\n"
                + "<option value=\"2\" " + (dur == 2 ? "selected" : "") + ">This Quarter</option>\n"
                + "<option value=\"3\" " + (dur == 3 ? "selected" : "") + ">This Year</option>\n"
                + "</select>\n"
        );
        // The outer table has two columns, a label and a value; each top-ten list is later placed
        // in a row whose cell spans both columns.
        appendString(sb, "\t\t<table  class=\"table table-condensed table-striped\"   >  \n"
                + "<thead>  "
                + "\t <tr>\t\t\t\t\n"
                + "<th></th>"
                + "<th></th>"
                + "</tr> \n"
                + "</thead><tbody>"
        );

        //-----------------------------------
        if (sess.hasAccessId(21)) {
            // A count(*) with no GROUP BY returns exactly one row, so one call to next() moves the
            // cursor onto it before getString reads "data".
            dbrs = db.query("SELECT count(*) as `data` from `users` " + crossDep);
            dbrs.next();
            if (i == 1) {
                i = 0;
            } else {
                i = 1;
            }
            appendString(sb, "<tr><td>"
                    + "Total  " + sess.getUserLabel() + ":\n"
                    + "</td>"
                    + "<td>" + dbrs.getString("data") + "</td>"
                    + "</tr>"
            );
            //------------------------ activity log
            appendString(sb, "<tr><td colspan=\"2\">"
                    + "10 Most Active  " + sess.getUserLabel() + "s(" + durstr + ")</td>"
                    + "</tr>"
                    + "<tr><td colspan=\"2\" style=\"padding-left:20px;\">"
                    + "<table  class=\"table table-condensed table-striped\"  >"
            );

            // Counts act_log entries per user after the start of the period, joining users by UID
            // and staff by StaffID to get names. The rows are ordered by that count, highest
            // first, and cut to ten, so a user with 40 events is listed above one with 12.
            dbrs = db.query("SELECT count(*) as `Event`,`act_log`.`UserID`,`FirstName`,`LastName` FROM `act_log`,`users`,`staff` where "
                    + "   `act_log`.`DateTime`>" + percStart + " and "
                    + " `act_log`.`UserID` =`users`.`UID`"
                    + " and `users`.`StaffID`=`staff`.`ID` "
                    + crossDep + " group by `UserID` order by `Event` desc limit 10");
            while (dbrs.next()) {
                if (i == 1) {
                    i = 0;
                } else {
                    i = 1;
                }
                // Only the user ID and the staff name are shown; the event count that decides the
                // order is not printed.
                appendString(sb, "<tr><td>"
                        + escapeHtml(dbrs.getString("UserID")) + "</td>"
                        + "<td>" + escapeHtml(dbrs.getString("LastName")) + " " + escapeHtml(dbrs.getString("FirstName")) + "</td>"
                        + "</tr>"
                );
            }

            // Closes the nested table, its cell and the spanning row, which keeps the outer
            // table's markup balanced.
            appendString(sb, "</table></td></tr>");
        }
        //-----------------------------------

        if (sess.getRenderServices() == 1 && sess.hasAccessId(2)) {
            // Shown only when the session both renders services and has access ID 2.
            dbrs = db.query("SELECT count(*) as `data` FROM `services` ");
            dbrs.next();
            if (i == 1) {
                i = 0;
            } else {
                i = 1;
            }
            appendString(sb, "<tr><td>"
                    + "Total " + sess.getServiceLabel() + ":\n"
                    + "</td>"
                    + "<td>" + dbrs.getString("data") + "</td>"
                    + "</tr>"
            );

//top ten selling services
            dbrs = db.query("SELECT count(*) as `Event`,`ServiceID`,`Name` FROM `invoice`,`servicesitems`,`services` where"

                    + "`invoice`.`DateTime`>" + percStart + " "
                    + " and `servicesitems`.`InvoiceID`=`invoice`.`ID`"
                    + " and  `services`.`ID`=`servicesitems`.`ServiceID` "
                    + crossDep + " group by `ServiceID` order by `Event` desc limit 10");

            // The top-services result set was fetched before this heading is appended, and its
            // rows are read afterwards. Each row counts the servicesitems lines on invoices dated
            // after the period start, so a service sold on three invoices scores 3.
            appendString(sb, "<tr><td colspan=\"2\">"
                    + "10 Top Selling " + sess.getServiceLabel() + "s (" + durstr + "):\n"
                    + "</td>"
                    + "</tr>"
                    + "<tr><td colspan=\"2\" style=\"padding-left:20px;\">"
                    + "<table class=\"table table-condensed table-striped\"   >"
            );

            while (dbrs.next()) {
                if (i == 1) {
                    i = 0;
                } else {
                    i = 1;
                }
                appendString(sb, "<tr><td>"
                        + escapeHtml(dbrs.getString("ServiceID")) + ":</td>"
                        + "<td>" + escapeHtml(dbrs.getString("Name")) + "</td>"
                        + "</tr>"
                );
            }

            appendString(sb, "</table></td></tr>");
        }
        //-----------------------------------
        if ((sess.getBuySellProducts() == 1 || sess.getProduceProducts() == 1) && sess.hasAnyAccess("94,95")) {
            // Shown when either product flag is on and the session holds at least one of the two
            // listed access IDs.
            dbrs = db.query("SELECT count(*) as `data` FROM `products` ");
            dbrs.next();
            if (i == 1) {
                i = 0;
            } else {
                i = 1;
            }
            appendString(sb, "<tr><td>"
                    + "Total Products:\n</td><td>"
                    + dbrs.getString("data") + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td colspan=\"2\">"
                    + "10 Top Selling Products (" + durstr + "):\n"
                    + "</td>"
                    + "</tr>"
                    + "    <tr><td colspan=\"2\" style=\"padding-left:20px;\">"
                    + "<table class=\"table table-condensed table-striped\" >"
            );

            // Links each product line item to its invoice for the date, to its stock record, and
            // from stocks.PID to the product. Grouping by PID counts line items, not quantities,
            // so one line of 50 units counts once.
            dbrs = db.query("SELECT count(*) as `Event`,`PID`,`Name` FROM `productsitems`,`invoice`,`stocks`,`products` where"

                    + "`invoice`.`DateTime`>" + percStart + " "
                    + " and `productsitems`.`InvoiceID`=`invoice`.`ID`"
                    + " and `productsitems`.`StockID`=`stocks`.`ID`"
                    + " and `products`.`ID`=`stocks`.`PID` "
                    + crossDep + " group by `PID` order by `Event` desc limit 10");
            while (dbrs.next()) {
                if (i == 1) {
                    i = 0;
                } else {
                    i = 1;
                }

                appendString(sb, "<tr><td>"
                        + escapeHtml(dbrs.getString("PID")) + "</td>"
                        + "<td>" + escapeHtml(dbrs.getString("Name")) + "</td>"
                        + "</tr>"
                );
            }
            appendString(sb, "</table></td> </tr>");
        }
        //-----------------------------------
        if (sess.getUseRawMaterials() == 1 && sess.hasAnyAccess("120,121")) {
            // Shown only when raw materials are in use and one of the two access IDs is present.
            dbrs = db.query("SELECT count(*) as `data` FROM `rawmaterials`");
            dbrs.next();
            if (i == 1) {
                i = 0;
            } else {
                i = 1;
            }
            appendString(sb, "<tr><td>"
                    + "Total " + sess.getMaterialLabel() + "s:\n"
                    + "</td>"
                    + "<td>" + dbrs.getString("data") + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td colspan=\"2\">"
                    + "10 Most Used " + sess.getMaterialLabel() + "s (" + durstr + "):\n"
                    + "</td>"
                    + "</tr>"
                    + "    <tr><td colspan=\"2\" style=\"padding-left:20px;\">"
                    + "<table class=\"table table-condensed table-striped\" >"
            );

            // Usage is dated by the batch table rawmaterialsused_b, which is joined on BatchID =
            // ID_, and each used row is traced through stocks_rawm to the material's RID.
            dbrs = db.query("SELECT count(*) as `Event`,`RID`,`Name` FROM `rawmaterialsused`,`rawmaterialsused_b`,`stocks_rawm`,`rawmaterials` where"
                    + "`rawmaterialsused_b`.`DateTime`>" + percStart + ""
                    + " and `rawmaterialsused`.`BatchID`=`rawmaterialsused_b`.`ID_` "
                    + " and `rawmaterialsused`.`StockID`=`stocks_rawm`.`ID` "
                    + " and  `rawmaterials`.`ID`=`stocks_rawm`.`RID` "
                    + crossDep + " group by `RID` order by `Event` desc limit 10");
            while (dbrs.next()) {
                if (i == 1) {
                    i = 0;
                } else {
                    i = 1;
                }
                appendString(sb, "<tr><td>"
                        + escapeHtml(dbrs.getString("RID")) + "</td>"
                        + "<td>" + escapeHtml(dbrs.getString("Name")) + "</td>"
                        + "</tr>"
                );
            }
            appendString(sb, "</table></td> </tr>");
        }
        //-----------------------------------
        if (sess.hasAnyAccess("4,80")) {
            // Rows with ID 0 are excluded here and in every customer query below, including the
            // top-ten list.
            dbrs = db.query("SELECT count(*) as `data` FROM `customers` where `ID`>0 ");
            dbrs.next();
            if (i == 1) {
                i = 0;
            } else {
                i = 1;
            }
            appendString(sb, "<tr><td>"
                    + "Total " + sess.getCustomerLabel() + ":\n"
                    + "</td>"
                    + "<td>" + dbrs.getString("data") + "</td>"
                    + "</tr>"
            );

            // Counts customers registered on dr.today. Without access ID 80 the count is limited
            // to customers whose UserID matches the session user, and the same rule is applied to
            // the week, month, quarter and year counts.
            String newCustSql = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg`='" + dr.today + "'";
            if (!sess.hasAccessId(80)) {
                newCustSql += " and `UserID`=" + sess.getUserId();
            }
            dbrs = db.query(newCustSql);
            dbrs.next();

            appendString(sb, "<tr><td>"
                    + "Total new " + sess.getCustomerLabel() + "s added Today"
                    + "</td>"
                    + "<td>" + dbrs.getString("data") + "</td>"
                    + "</tr>"
            );
            // Each count's result set is closed before dbrs is pointed at the next query.
            dbrs.close();
            // Unlike the top-ten lists, these ranges use BETWEEN with both a start and a stop date
            // from DateRanges, so both ends of the period are included.
            newCustSql = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg` between '" + dr.weekStartDate + "' and '" + dr.weekStopDate + "'";
            if (!sess.hasAccessId(80)) {
                newCustSql += " and `UserID`=" + sess.getUserId();
            }
            dbrs = db.query(newCustSql);

            dbrs.next();

            appendString(sb, "<tr><td>"
                    + "Total new " + sess.getCustomerLabel() + "s added this Week"
                    + "</td>"
                    + "<td>" + dbrs.getString("data") + "</td>"
                    + "</tr>"
            );
            dbrs.close();
            newCustSql = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg` between '" + dr.monthStartDate + "' and '" + dr.monthStopDate + "'";
            if (!sess.hasAccessId(80)) {
                newCustSql += " and `UserID`=" + sess.getUserId();
            }
            dbrs = db.query(newCustSql);

            dbrs.next();

            appendString(sb, "<tr><td>"
                    + "Total new " + sess.getCustomerLabel() + "s added this Month"
                    + "</td>"
                    + "<td>" + dbrs.getString("data") + "</td>"
                    + "</tr>"
            );
            dbrs.close();
            newCustSql = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg` between '" + dr.quarterStartDate + "' and '" + dr.quarterStopDate + "'";
            if (!sess.hasAccessId(80)) {
                newCustSql += " and `UserID`=" + sess.getUserId();
            }
            dbrs = db.query(newCustSql);

            dbrs.next();

            appendString(sb, "<tr><td>"
                    + "Total new " + sess.getCustomerLabel() + "s added this Quarter"
                    + "</td>"
                    + "<td>" + dbrs.getString("data") + "</td>"
                    + "</tr>"
            );
            dbrs.close();
            newCustSql = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg` between '" + dr.yearStartDate + "' and '" + dr.yearStopDate + "'";
            if (!sess.hasAccessId(80)) {

                newCustSql += " and `UserID`=" + sess.getUserId();
            }
            dbrs = db.query(newCustSql);

            dbrs.next();

            appendString(sb, "<tr><td>"
                    + "Total new " + sess.getCustomerLabel() + "s added this Year"
                    + "</td>"
                    + "<td>" + dbrs.getString("data") + "</td>"
                    + "</tr>"
            );
            dbrs.close();
            appendString(sb, "<tr><td colspan=\"2\">"
                    + "10 Top " + sess.getCustomerLabel() + "s" + " "
                    + "(" + durstr + "):\n"
                    + "</td>"
                    + "</tr>"
                    + "<tr><td colspan=\"2\" style=\"padding-left:20px;\">"
                    + "<table  class=\"table table-condensed table-striped\"  >"
            );

            // Ranks customers by the sum over their invoices of (Total + Vat) * ToGCRate. For
            // example, invoices of 100 + 15 at rate 1 and 50 + 0 at rate 2 give 115 + 100 = 215.
            // The name is built by joining first, middle and last names with spaces and then
            // trimmed.
            dbrs = db.query("SELECT sum((`Total`+`Vat`)*`ToGCRate`) as `Value`,`CustomerID`,`Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`CompanyName` FROM `invoice`,`customers`  where "
                    + "`invoice`.`DateTime`>" + percStart + " "
                    + "and `customers`.`ID`=`invoice`.`CustomerID` and `CustomerID`>0 " + crossDep + " group by `CustomerID` order by `Value` desc limit 10");

            while (dbrs.next()) {

                if (i == 1) {
                    i = 0;
                } else {
                    i = 1;
                }
                // A company name takes precedence; when it is blank, the title plus the joined
                // personal name is shown instead.
                String custName = dbrs.getString("CompanyName");
                if (isBlank(custName)) {
                    custName = dbrs.getString("Title") + " " + dbrs.getString("CustName");
                }
                appendString(sb, "<tr><td>"
                        + escapeHtml(dbrs.getString("CustomerID")) + "</td>"
                        + "<td>" + escapeHtml(custName) + "</td>"
                        + "</tr>"
                );
            }

            appendString(sb, "</table></td> </tr>");

        }
        //-----------------------------------
        if ((sess.getBuySellProducts() == 1 || sess.getUseRawMaterials() == 1) && sess.hasAnyAccess("107,108")) {
            // Shown when products are bought and sold or raw materials are used, together with one
            // of the two access IDs.
            dbrs = db.query("SELECT count(*) as `data` FROM `suppliers` where `ID`>0 ");

            dbrs.next();
            if (i == 1) {
                i = 0;
            } else {
                i = 1;
            }
            appendString(sb, "<tr><td>"
                    + "Total " + sess.getSupplierLabel() + "s:\n"
                    + "</td>"
                    + "<td>" + dbrs.getString("data") + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td colspan=\"2\">"
                    + "10 Highest Rate " + sess.getSupplierLabel() + "(" + durstr + "):"
                    + "</td>"
                    + "</tr>"
                    + "<tr><td colspan=\"2\" style=\"padding-left:20px;\">"
                    + "<table  class=\"table table-condensed table-striped\"  >"
            );

            // Counts stock-intake rows per supplier for products and for raw materials separately,
            // joins the two grouped lists with UNION ALL, and sums them per supplier. For example,
            // 3 product intakes plus 2 raw-material intakes rank that supplier at 5.
            dbrs = db.query("select sum(`Event`) as `Event`, `SupplierID`,`CompanyName` from("
                    + "SELECT count(*) as `Event`, `SupplierID`,`CompanyName` FROM `stockintakes`,`stockintakes_b`,`suppliers` where "
                    + " `stockintakes_b`.`DatePurchased`>" + percStart + " "
                    + " and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` "
                    + " and `suppliers`.`ID`=`stockintakes_b`.`SupplierID` "
                    + crossDep + " group by `SupplierID`"
                    + " union all select count(*) as `Event`, `SupplierID`,`CompanyName` FROM `stockintakes_rawm`,`stockintakes_rawm_b`,`suppliers` where"
                    + " `stockintakes_rawm_b`.`DatePurchased`>" + percStart + " "
                    + " and `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_` "
                    + " and `suppliers`.`ID`=`stockintakes_rawm_b`.`SupplierID` "
                    + crossDep + " group by `SupplierID`"
                    + " ) as `thetable`"
                    + " group by `SupplierID` order by `Event` desc limit 10");
            while (dbrs.next()) {
                if (i == 1) {
                    i = 0;
                } else {
                    i = 1;
                }
                appendString(sb, "<tr><td>"
                        + escapeHtml(dbrs.getString("SupplierID"))
                        + "</td><td>"
                        + escapeHtml(dbrs.getString("CompanyName"))
                        + "</td>"
                        + "</tr>"
                );
            }
            appendString(sb, "</table></td> </tr>");
        }
        // Closes the outer table and adds a link to the fuller statistics page, whether or not any
        // section was shown.
        appendString(sb, "</tbody>    </table>  \n"
                + "<p ><a class=\"btn btn-primary text-center\" href=\"Dash_GenStatistics_tops.jsp\"  title=\"Top Performance Statistics\"> View More Statistics</a></p>"
        );

        // Headers are set after the body is built but before getWriter is called, because the
        // servlet API only applies the content type's character encoding to a writer obtained
        // after it is set.
        setHtmlHeaders(response);
        // Only sessions with cacheDynamic get a five-minute cache on this page.
        if (sess.cacheDynamic) {
            setCacheFiveMinutes(response);
        }

        printObject(response.getWriter(), sb);
    }

    // Replaces the five HTML-special characters with entities and copies every other character
    // unchanged; "A&B <x>" becomes "A&amp;B &lt;x&gt;". A null input returns null, and string
    // concatenation then prints it as "null".
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        // Returns the short description that servlet containers read from getServletInfo.
        return "Servlet/Page Dash Reports";
    }
}
