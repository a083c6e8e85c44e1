/*
 * Prints a waybill for one invoice: company, customer and transaction details plus an item list
 * with description, warehouse and quantity but no prices. Data is gathered from the invoice row,
 * its custom field definitions, the writing user's staff name and signature setting, the invoice
 * location's office details and the customer. When CustomerID is "0", walk-in data from customers1
 * replaces the customer details. writeDocument writes the header, the item loop writes rows and,
 * when an XmlDocument exists, matching Item elements; custom fields, a message box and writeFooter
 * follow. Output is XML through WayBill.xsl when layout is 2 and a document was built, otherwise
 * HTML.
 */
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

@WebServlet(name = "Sales_InvoicePrinterWayBill", urlPatterns = {"/Sales_InvoicePrinterWayBill",
    "/Sales_InvoicePrinterWayBill.jsp"})
public class InvoiceWayBillPrinterServlet extends InvoicePrinter {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase Database, UserContext UserObjects) {

        renderPage(request, response, UserObjects, Database);
        hasModuleAccess(request, UserObjects, Database, "78", true);
        getScriptName(request);
        StringBuilder ReturnString = new StringBuilder();

        QueryResult RS = null, RSD = null, RSGC = null, TS = null;

        XmlDocument ParentNode = null;
        Element child = null;
        int PrintLayout = 0;
        QueryResult RScustfields = null;

        String CompName = "";
        String CompPhone = "";
        String CompAddress = "";
        String CustName = "";
        String CompEmail = "";
        String CompWebsite = "";
        String ContactName = "";
        String ContactPhone = "";
        String CompanyName = "";
        String dateTransaction1 = "";
        String CustomerID1 = "";
        String UserID1 = "";
        String CustomerEmail = "";
        String CustomerLabel = "";
        double Total1 = 0;
        double Vat1 = 0;
        String CurrencySymbol = "";
        int VatInclusive = 0;
        List CustomFieldsNV = null;
        List TransactionFields = null;
        String Salesrep = null;

        String ObjectIDS = "";

        try {
            // A blank ID is only filled in when getxmldata=1, from the ID value stored under the
            // name invoice in sequences_id.
            ObjectIDS = getSanitizedParam(request, "ID");
            if (isBlank(ObjectIDS)) {
                if (getIntParam(request, "getxmldata") == 1) {
                    RSD = Database.query(" select `ID` from `sequences_id` where `Name`='invoice'");
                    if (RSD.next()) {
                        ObjectIDS = RSD.getString("ID");
                    }
                    RSD.close();
                }
            }

            // Starting text for the editable message box: two labelled lines for vehicle number
            // and driver's name to be filled in.
            String MetaHeader = "Vehicle No.:\nDriver's Name:";
            // The upper-cased WayBillLabel setting serves as the document format string and also
            // prefixes the output file name as <LABEL>_<ID>.
            String formatString = UserObjects.getSettingText("WayBillLabel").toUpperCase();

            // Joins the invoice with its invoice_cust row on `__ID`, so custom invoice columns
            // come back in the same row and can be read by field name below.
            String qry = " select `invoice`.*,`invoice_cust`.* from `invoice`,`invoice_cust`  where `invoice`.`ID`=`invoice_cust`.`__ID` and `ID`='" + ObjectIDS + "' and `__ID`='" + ObjectIDS + "'";

            RS = Database.query(qry);
            RS.next();

            // A missing invoice is raised as an exception, caught below and shown as a user error;
            // no waybill content has been written at that point.
            if (isNullObject(RS.getString("ID"))) {

                throw new Exception("Invoice  Not Found for ID:" + ObjectIDS);
            }
            // The transaction date shown is the DateTime and DateTime_ columns joined by a space.
            dateTransaction1 = RS.getString("DateTime") + " " + RS.getString("DateTime_");
            CustomerID1 = RS.getString("CustomerID");
            // The CustomerIDA value is kept as the key into customers1 for walk-in customers
            // below.
            CustomerEmail = RS.getString("CustomerIDA");
            VatInclusive = RS.getInt("VatInclusive");

            CurrencySymbol = UserObjects.getCurrencyWordById(RS.getInt("Currency"));

            Total1 = RS.getDouble("Total");
            Vat1 = RS.getDouble("Vat");

            UserID1 = RS.getString("UserID");

            String LocationID = RS.getString("LocationID");

            // Each invoice custom field definition is read in DataType order, and its value is
            // taken from the invoice row by FieldName; DATETIME values are reformatted for the
            // user's time zone. TransactionFields stays null when no definition exists, which
            // skips the custom field block after the items.
            RSD = Database.query("SELECT * FROM `invoice_cust_fields` order by `DataType` asc");

            if (RSD.getRowCount() > 0) {
                TransactionFields = new ArrayList();
                ColumnDef ColumnDef = null;

                while (RSD.next()) {

                    String lastValue = RS.getString(RSD.getString("FieldName")) + "";
                    lastValue = lastValue.trim();
                    if (equalsIgnoreCaseNullable(RSD.getString("DataType"), "DATETIME")) {
                        lastValue = formatDateTimeAmPmValue(UserObjects.timeZoneOffset, lastValue);
                    }
                    ColumnDef = new ColumnDef(RSD.getString("FieldName"), lastValue, RSD.getString("DataType"), RSD.getString("EditOnPrintPage"), RSD.getString("PrintableOnPrintPage"), RSD.getString("DisplayPosition"), RSD.getString("FieldLabel"), RSD.getString("ListValues"));
                    TransactionFields.add(ColumnDef);
                }
            }
            RSD.close();

            // The sales rep name takes two lookups: the invoice's UserID gives the StaffID in
            // users, and that gives Title and FirstName in staff.
            RSD = Database.query(" select `StaffID` from `users`  where  `UID`='" + UserID1 + "'");
            RSD.next();

            TS = Database.query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='" + RSD.getString("StaffID") + "'");
            TS.next();
            Salesrep = trimString(TS.getString("Title") + " " + TS.getString("FirstName"));

            // The signature flag and signature text are read from users_cust for the same user and
            // passed on to writeFooter.
            RSD = Database.query(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='" + UserID1 + "'");
            RSD.next();
            int ShowSignature = RSD.getInt("ShowSignature");
            String Signature = RSD.getString("Signature");

            // The company block comes from the invoice location's office record, so invoices from
            // different locations print different company details.
            RSD = Database.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + LocationID + "'");
            RSD.next();
            CompName = RSD.getString("Name");

            CompAddress = RSD.getString("Address");
            CompPhone = RSD.getString("PhoneNumber");
            CompEmail = RSD.getString("OfficeEmail");
            CompWebsite = RSD.getString("OfficeWebsite");

            // The customer is joined with customers_cust, so each customer custom field is a
            // column of this row, read by name in the loop below.
            RSD = Database.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`   where  `ID`='" + CustomerID1 + "' and `customers`.`ID` = `customers_cust`.`__ID`");

            RSD.next();

            CustName = RSD.getString("CustName");
            CompanyName = RSD.getString("CompanyName");
            ContactName = asNonNull(RSD.getString("Title"));
            ContactPhone = "";

            // The mobile number is preferred; the other phone number is used when the mobile is
            // not a usable string.
            if (isNotNullString(RSD.getString("MobileNumber"))) {
                ContactPhone = RSD.getString("MobileNumber");
            } else {
                ContactPhone = RSD.getString("PhoneNumber");

            }
            String CustAddress = RSD.getString("Address") + " " + RSD.getString("State_Region") + " " + RSD.getString("Country");

            // Customer custom fields are listed only for a registered customer (ID other than
            // "0"), restricted to fields flagged ShowOnPrintOut and taken in DisplayOrder.
            // CustomFieldsNV stays null when no definition qualifies, and fields with blank values
            // are left out of the list.
            if (!CustomerID1.equals("0")) {
                RScustfields = Database.query("SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc");
                if (RScustfields.getRowCount() > 0) {
                    ColumnDef ColumnDef = null;
                    CustomFieldsNV = new ArrayList();
                    while (RScustfields.next()) {

                        String ColumnLabel = RScustfields.getString("FieldLabel");
                        String lastValue = asNonNull(RSD.getString(RScustfields.getString("FieldName")));
                        lastValue = lastValue.trim();
                        if (!lastValue.isEmpty()) {

                            // Typed values become readable text: DATETIME is formatted for the
                            // user's zone, BOOL prints No for "0" and Yes otherwise, and
                            // THREESTATES maps "1" to Completed, "-1" to Not Yet and anything
                            // else, e.g. "0", to In Progress. Other types print as stored.
                            switch (RScustfields.getString("DataType")) {
                                case "DATETIME":

                                    lastValue = formatDateAmPm(UserObjects.timeZoneOffset, lastValue);
                                    break;
                                case "BOOL":
                                    lastValue = lastValue.equals("0") ? "No" : "Yes";
                                    break;
                                case "THREESTATES":
                                    switch (lastValue) {
                                        case "1":
                                            lastValue = "Completed";
                                            break;
                                        case "-1":
                                            lastValue = "Not Yet";
                                            break;
                                        default:
                                            lastValue = "In Progress";
                                            break;

                                    }
                                    break;

                            }
                            ColumnDef = new ColumnDef(ColumnLabel, lastValue);
                            CustomFieldsNV.add(ColumnDef);
                        }

                    }

                }
                RScustfields.close();

            }

            // For customer "0", the customers1 record keyed by the CustomerIDA value replaces
            // name, phone and address, and clears company and contact name. If no record is found,
            // the values read above stay.
            if (equalsIgnoreCaseNullable(CustomerID1, "0")) {

                RSD = Database.query("select * from `customers1`   where  `ID`='" + CustomerEmail + "'");
                if (RSD.next()) {
                    CustName = RSD.getString("Name");
                    ContactPhone = RSD.getString("Mobile");
                    CustAddress = RSD.getString("Address");
                    CompanyName = null;
                    ContactName = "";

                }
            }

            CustomerLabel = UserObjects.getCustomerLabel();
            String ContactLabel = UserObjects.getContactNameLabel();
            String CompanyLabel = UserObjects.getCompanyNameLabel();
            String HeadertTitle = "WAYBILL";
            // Layout precedence: start from the user's print layout, then getxmldata=1 forces 2
            // and creates the XML document, then a PL parameter overrides the number without
            // creating or dropping the document.
            PrintLayout = UserObjects.getPrintLayout();
            if (getIntParam(request, "getxmldata") == 1) {
                PrintLayout = 2;
            }
            if (PrintLayout == 2) {
                ParentNode = new XmlDocument();
            }

            // Because the document exists only if layout was 2 before this override, getxmldata=1
            // with PL=1 still produces HTML. PL=2 alone, with a user layout other than 2, also
            // produces HTML.
            if (isNotBlank(getParam(request, "PL"))) {
                PrintLayout = getIntParam(request, "PL");
            }

            // The header is written before any item rows, with the document type "invoice" and
            // ParentNode passed along.
            writeDocument(ReturnString, UserObjects, request, Database, formatString, CompName, CompPhone, CompAddress, CompEmail, CompWebsite, Salesrep, CustName, ContactName, CompanyName, ContactPhone, CustAddress, dateTransaction1, CustomerID1, CustomerLabel, ContactLabel, CompanyLabel, 0.0, UserID1, CurrencySymbol, ObjectIDS, "", HeadertTitle, PrintLayout, 0, "", CustomFieldsNV, TransactionFields, "invoice", ParentNode);

            writeNothing(ReturnString, dateTransaction1, UserID1);

            appendString(ReturnString, "        <table   id=\"SalesItems\"  >       \t<thead><tr><th  class=\"left\" >S/N</th><th>" + translateLabel(UserObjects, "Description") + "</th>");

            // The warehouse column gets the hideonprint class when the InvoicePrintWareHouse
            // setting is 0. The header and every cell use the same test, so the columns stay
            // aligned.
            appendString(ReturnString, "          <th class=\"" + ((UserObjects.getInvoicePrintWareHouse() == 0) ? "hideonprint" : "") + "  warehousedist\" >" + (UserObjects.getWareHouseLabel()) + "</th>");

            appendString(ReturnString, "<th>" + translateLabel(UserObjects, "Qty") + "</th>" + "</tr>"
                    + "       \t</thead>" + "       \t<tbody>"
            );

            int n = 0;
            int newcolor = 0;
            // newcolor starts at 0 and flips before each row, so rows alternate even, odd, even.
            String CssClass[] = {"odd", "even"};
            HashMap Param = new HashMap();
            Param.put("InvoiceID", ObjectIDS);

            // Items are fetched by InvoiceID through buildProductItemsQuery in ID order, which
            // fixes the S/N numbering.
            RSGC = Database.query("SELECT " + SqlQueries.buildProductItemsQuery("", Param) + "  order by   `ID` ASC");
            while (RSGC.next()) {
                if (newcolor == 1) {
                    newcolor = 0;
                } else {
                    newcolor = 1;
                }
                n++;

                appendString(ReturnString, "<tr class=\"" + CssClass[newcolor] + "\">" + "<td class=\"left\">" + n + "</td>" + "<td class='name_desc'>" + RSGC.getString("Product") + " " + RSGC.getString("Note") + "</td>");

                appendString(ReturnString, "<td class=\"" + ((UserObjects.getInvoicePrintWareHouse() == 0) ? "hideonprint" : "") + " warehousedist\">" + RSGC.getString("WareHouse") + "</td>");

                // Quantity is formatted to two decimals with the unit appended directly, with no
                // space between them.
                appendString(ReturnString, "<td class='qty'>" + formatNumber(RSGC.getDouble("Qty"), 2) + RSGC.getString("Measure") + "</td>" + "</tr>");

                // For XML output, each item also becomes an Item element with Type 1 and its name,
                // description, quantity and unit as attributes. It is appended under the items
                // element that getOrCreateElement supplies.
                if (ParentNode != null) {
                    child = ParentNode.createElement("Item");
                    ParentNode.setAttribute(child, "Type", "1");
                    ParentNode.setAttribute(child, "Name", RSGC.getString("Product") + " " + RSGC.getString("Note"));
                    ParentNode.setAttribute(child, "Description", RSGC.getString("Description"));

                    ParentNode.setAttribute(child, "Qty", formatNumber(RSGC.getDouble("Qty"), 2));
                    ParentNode.setAttribute(child, "UM", RSGC.getString("Measure"));
                    ParentNode.appendNode(ParentNode.getOrCreateElement("items"), child);
                }
            }
            appendString(ReturnString, "</tbody></table>");

            if (TransactionFields != null) {
                appendString(ReturnString, "       <div id=\"transactioninfobottom\" >");
                // Transaction custom fields are printed after the items, with access id 195 passed
                // as the edit flag.
                writeCustomFields(UserObjects, ReturnString, TransactionFields, "", ObjectIDS, "0", UserObjects.hasAccessId(195), false);
                appendString(ReturnString, "</div>");
            }
            // The textarea holds the vehicle and driver lines so they can be typed in on the page
            // before printing.
            appendString(ReturnString, "    <div class=\"thankyou_totals\" ><textarea id=\"Message\" rows=\"3\" >" + MetaHeader + "</textarea>" + "    </div>" + "    \n");
            RSGC.close();
            writeFooter(ReturnString, UserObjects, Salesrep, Signature, ShowSignature, CustName, ContactName, "", "", PrintLayout, false);

        } catch (SQLException ex) {

            // SQL failures are logged with the last query run; other exceptions, including the
            // not-found case, become the user's error message. Either way the output step below
            // still runs.
            logSqlError(Database.getLastQuery(), ex, UserObjects, getServletName());

        } catch (Exception Ex) {
            UserObjects.setError(Ex.getMessage());
        }

        // XML output needs both layout 2 and a built document; any other combination returns the
        // HTML built so far under the same file name.
        if (PrintLayout == 2 && ParentNode != null) {

            handlePrintRequest(request, response, Database, UserObjects, UserObjects.getSettingText("WayBillLabel").toUpperCase() + "_" + ObjectIDS, "WayBill.xsl", ParentNode);

        } else {
            writeResponse(request, response, Database, UserObjects, UserObjects.getSettingText("WayBillLabel").toUpperCase() + "_" + ObjectIDS, ReturnString);
        }

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoicePrinter";
    }
}
