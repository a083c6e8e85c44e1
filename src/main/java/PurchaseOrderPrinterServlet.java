/*
 * Builds a printable purchase order for one order reference, as HTML or as an XML document for an
 * XSL transform. The reference comes from the ID or POrderID parameter. For an XML export with
 * neither, it is read from the sequences table. The order header, its custom fields, the ordering
 * user's staff name and signature, the order's office location and the supplier are looked up in
 * turn. writeDocument then writes the heading block, followed by the item rows with running
 * totals, the notes, the totals, the order custom fields and writeFooter. Any exception is turned
 * into a user-context error, and output still goes through handlePrintRequest or writeResponse at
 * the end.
 */
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

@WebServlet(name = "POrder_Printer", urlPatterns = {"/POrder_Printer", "/POrder_Printer.jsp"})
public class PurchaseOrderPrinterServlet extends InvoicePrinter  {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase dba,
            UserContext userctx) {
        renderPage(request, response, userctx, dba);
        hasAnyModuleAccess(request, userctx, dba, "155", true);
        QueryResult dr, dr2;
        String Salesperson = "";
        double customcurrencyrate = 0;
        StringBuilder newResponse = new StringBuilder();
        XmlDocument xml = null;
        int withprint = 0;
        String ID = "";
        List<ColumnDef> supplierfieldslist = null, profieldslist = null;
        int showSignature=0;
        String Signature=null;
        try {
                // ID takes precedence, and POrderID is read only when ID is blank.
                ID = getSanitizedParam(request, "ID");
                if (isBlank(ID)) {
                    ID = getSanitizedParam(request, "POrderID");
                }
                // an XML export without a reference takes the id kept in sequences_id
                if (isBlank(ID) && getIntParam(request, "getxmldata") == 1) {
                    dr = dba.executeQuery(" select `ID` from `sequences_id` where `Name`='porder_b'");
                    if (dr.next()) {
                          ID = dr.getString("ID");
                    }
                    dr.close();
                }
                if (isBlank(ID)) {
                    throw new Exception("Record  reference not provided");
                }

                // A non-blank location filter adds a LocationID condition, so an order outside
                // that location yields no row and the "Record  not found" error. The same variable
                // is later reused to hold the order's own LocationID.
                String extrafields = buildLocationFilter(request, userctx, dba);
                String sql = " select `porder_b`.*,`porder_b_cust`.* from `porder_b`,`porder_b_cust` " +
                        " where `porder_b`.`ID`=`porder_b_cust`.`__ID`" +
                        " and `ID`='" + ID + "' and `__ID`='" + ID + "'";
                if(isNotBlank(extrafields))
                     sql+=" and `LocationID`="+extrafields;
                dr = dba.executeQuery(sql);
                // Exceptions thrown inside this try reach the generic catch, which stores the
                // message as the user's error.
                if (!dr.next()) {
                    throw new Exception("Record  not found ");
                }

                String DateOfOrder = dr.getString("DateofOrder");
                String d = dr.getString("DateofOrder");
                toEpochMillis(userctx.timeZoneOffset,dr.getString("DateRegistered")+" "+dr.getString("DateRegistered_"));
                String transDate = dr.getString("DateRegistered")+" "+dr.getString("DateRegistered_");
                String userId = dr.getString("UserID");
                // From here on, extrafields holds the order's location id, so the office name,
                // address and contacts printed come from the order's location.
                extrafields = dr.getString("LocationID");
                String supplierId = dr.getString("SupplierID");
                // The numeric currency is turned into its word form. That word is appended to the
                // amount in words and passed to writeDocument.
                int currency=dr.getInt("Currency");
                String cur=userctx.getCurrencyWordById(currency);
                String notes= dr.getString("ANotes");
                String transactionLabel = "Purchase Order";

                // Each field definition's FieldName is read as a column of the header row in dr.
                // This is why dr is closed only after this loop. Concatenating with an empty
                // string turns each value into text, so a SQL NULL arrives as the text null before
                // trimming. DATETIME values are reformatted with the user's time zone offset.
                dr2 = dba.executeQuery("SELECT * FROM `porder_b_cust_fields` order by `DataType` asc");
                if (dr2.getRowCount() > 0) {
                    // profieldslist stays null when the definition table has no rows, and the
                    // custom-field block near the end is then skipped.
                    if(profieldslist==null)
                        profieldslist=new ArrayList<>();
                    while (dr2.next()) {
                        String tt=(dr.getString(dr2.getString("FieldName")) + "").trim();
                        if(equalsIgnoreCaseNullable(dr2.getString("DataType"), "DATETIME"))
                            tt = this.formatDateTimeAmPmValue(userctx.timeZoneOffset, tt);
                        profieldslist.add(new ColumnDef(dr2.getString("FieldName"), tt, dr2.getString("DataType"), dr2.getString("EditOnPrintPage"), dr2.getString("PrintableOnPrintPage"), dr2.getString("DisplayPosition"), dr2.getString("FieldLabel"), dr2.getString("ListValues"))); 
                    }
                }
                dr2.close();
                dr.close();

                new HashMap<>();

                // The user row gives the staff id, the staff row gives the salesperson's title and
                // first name, and users_cust gives the signature settings. The empty catch means a
                // failed lookup leaves any value not yet assigned at its initial state: empty
                // Salesperson, null Signature, showSignature 0.
                try {
                    dr2 = dba.executeQuery(" select `StaffID` from `users`  where  `UID`='" + userId + "'");
                    dr2.next();
                    dr = dba.executeQuery(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='" + dr2.getString("StaffID") + "'");
                    dr.next();
                    Salesperson = trimString(dr.getString("Title") + " " + dr.getString("FirstName"));
                    dr2 = dba.executeQuery(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='" + userId + "'");
                    dr2.next();
                    showSignature=dr2.getInt("ShowSignature");
                    Signature=dr2.getString("Signature");
                    dr2.close();
                } catch (Exception e_) {
                }
                dr = dba.executeQuery(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + extrafields + "'");
                dr.next();
                String ShopName = dr.getString("Name");
                String ShopAddress = dr.getString("Address");
                String ShopTel = dr.getString("PhoneNumber");
                String __email = dr.getString("OfficeEmail");
                String cln = dr.getString("OfficeWebsite");
                dr.close();

                // Supplier contact columns and all of its custom columns come from one joined row.
                // The custom-field loop below reads that row by field name.
                dr = dba.executeQuery(" select `ContactName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`, `suppliers_cust`.*  from `suppliers`,`suppliers_cust`   where  `ID`='"
                        + supplierId + "' and `suppliers`.`ID` = `suppliers_cust`.`__ID`");
                dr.next();
                String cname = dr.getString("ContactName");
                String customerCompany = dr.getString("CompanyName");
                String ctype = "";
                String customerTel;
                // The mobile number is preferred, and PhoneNumber is used only when the mobile
                // value fails isNotNullString.
                if (isNotNullString(dr.getString("MobileNumber"))) {
                    customerTel = dr.getString("MobileNumber");
                } else {
                    customerTel = dr.getString("PhoneNumber");
                }
                String customerAddress = dr.getString("Address") + " " + dr.getString("State_Region") + " " + dr.getString("Country");
                String draws = supplierId + "";
                // These request attributes carry the supplier email, a description and a display
                // name. Because ctype is empty, the name starts with a space: contact C with
                // company K becomes " C (K)", or " C" when the company is blank.
                request.setAttribute("__email", dr.getString("Email"));
                request.setAttribute("__trdesc", "Payment Voucher");
                request.setAttribute("__cname", ctype + " " + cname + (isNotBlank(customerCompany) ? " (" + customerCompany + ")" : ""));
                String supplierLabel = userctx.getSupplierLabel();
                String contactNameLabel = "Contact Name";
                String companyNameLabel = "Company Name";

                // Only fields marked ShowOnPrintOut are used, in DisplayOrder. Values that are
                // empty after trimming are skipped, and each kept value is stored under its label
                // rather than its field name.
                dr2 = dba.executeQuery("SELECT * FROM `suppliers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc");
                if (dr2.getRowCount() > 0) {
                    supplierfieldslist = new ArrayList<>();
                    while (dr2.next()){
                        String fieldLabel = dr2.getString("FieldLabel");
                        String fieldValue = (dr.getString(dr2.getString("FieldName")) + "").trim();
                        if (!fieldValue.isEmpty()) {
                            switch (dr2.getString("DataType")) {
                                case "DATETIME":
                                    fieldValue = this.formatTimeAmPmDateValue(userctx.timeZoneOffset, fieldValue);
                                    break;
                                // Here "0" prints as No and any other non-empty value as Yes.
                                case "BOOL":
                                    fieldValue = fieldValue.equals("0") ? "No" : "Yes";
                                    break;
                                // Here 1 maps to Completed, -1 to Not Yet, and any other value to
                                // In Progress.
                                case "THREESTATES":
                                    switch (fieldValue) {
                                        case "1":
                                            fieldValue = "Completed";
                                            break;
                                        case "-1":
                                            fieldValue = "Not Yet";
                                            break;
                                        default:
                                            fieldValue = "In Progress";
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            supplierfieldslist.add(new ColumnDef(fieldLabel, fieldValue));
                        }
                    }
                }
                dr2.close();

                // The layout starts from the user's setting, and getxmldata=1 forces 2. The XML
                // document is created only if the value is 2 at this point. A PL parameter then
                // overrides the layout, so getxmldata=1 with PL=1 builds the XML but later takes
                // the HTML path at the output step.
                withprint = userctx.getPrintLayout();
                if (getIntParam(request, "getxmldata") == 1) {
                   withprint = 2;
                }

                if (withprint == 2) {
                   xml = new XmlDocument();
                }
                if (isNotBlank(getParam(request, "PL"))) {
                 withprint = getIntParam(request, "PL");
                }

                int   css4pdfprint = (getParam(request, "css4pdfprint") != null?1:0);
                // html4mail depends only on the parameter being present, whatever its value. When
                // set, it adds inline styles to the container, the table and the row backgrounds.
                boolean html4mail = (getParam(request, "html4mail") != null);   
                writeDocument(newResponse, userctx, request, dba, transactionLabel, 
                        ShopName, ShopTel, ShopAddress, __email,cln,
                        Salesperson,cname,ctype,customerCompany,customerTel,customerAddress,
                        d, draws,supplierLabel,contactNameLabel,companyNameLabel,
                        customcurrencyrate, userId, cur,  
                        ID,  null, "Purchase Order", withprint,
                        currency,transDate,
                        supplierfieldslist,profieldslist,"porder_b", xml); 
                writeNothing(newResponse,d,userId);
                appendString(newResponse,"<div id=\"leftsidecontentifneeded\"></div>");
                appendString(newResponse,"<div id=\"subcontentdiv\" style=\""+(html4mail?"float:left;width:100%; clear:both;margin-top:10px;":"")+"\">");

                appendString(newResponse,"    <hr class=\"hrclear\" style=\"margin-top:0;margin-bottom:0\" />"
                    + "    <table id=\"SalesItems\" class=\"bold3 \"  style=\""+(html4mail?"border-collapse:separate;border-spacing:0; padding:0; margin:0 0 0 0; text-align:left;width:100%;":"")+"\"  >"
                    + "       \t<thead>"
                    + "<tr>"
                    + "<th class=\"left\" >S/N</th>"
                    + "<th>"+this.translateLabel(userctx, "Description")+"</th>"
                );   

                appendString(newResponse,
                      "<th>"+this.translateLabel(userctx, "Qty")+"</th>"
                      + "<th>"+ this.translateLabel(userctx, "Unit Price")+"</th>"
                      + "<th>"+this.translateLabel(userctx, "Amount")+"</th>"
                      + "</tr>"
                    + "       \t</thead>"
                            + "       \t<tbody>"
                );

                // Each item line adds one table row and, when the XML document exists, one Item
                // element.
                dr = dba.executeQuery("select * from `porder_items` where `POrderID`='" + ID + "'");

                int count = 0, rowcount = 0;
                double T_qty=0, Total=0;
                String[] st={"odd", "even"};
                String[] Sh={"", "background-color:#f9f9f9;"};
                String lbl,RL;
                while (dr.next()) {
                    // rowcount alternates 1, 0, 1, … starting at 1. The first line gets the "even"
                    // class and, with html4mail, the shaded background, and the second line gets
                    // "odd".
                    if (rowcount == 1) {
                        rowcount = 0;
                    } else {
                        rowcount = 1;
                    }
                    count++;
                    // The total quantity and total amount accumulate per line. For example, 3
                    // units at 2.50 add 3 to T_qty and 7.50 to Total.
                    T_qty+=dr.getDouble("Qty");
                    Total+=(dr.getDouble("UnitCostPrice") * dr.getDouble("Qty"));
                    lbl=dr.getString("Item");
                    RL=dr.getString("UOM");
                    // A positive ItemID replaces the stored item text and UOM with the catalogue
                    // name and measure: from rawmaterials for ItemType 2, otherwise from products.
                    // A line without an ItemID keeps its own text.
                    if (dr.getInt("ItemID") > 0) {
                        if (dr.getInt("ItemType") == 2) {
                            dr2 = dba.executeQuery("select `Name`,`Measure` from `rawmaterials` where `ID`=" + dr.getString("ItemID"));
                            dr2.next();
                            lbl = dr2.getString("Name");
                            RL = dr2.getString("Measure");
                            dr2.close();
                        } else {
                            dr2 = dba.executeQuery("select `Name`,`Measure` from `products` where `ID`=" + dr.getString("ItemID"));
                            dr2.next();
                            lbl = dr2.getString("Name");
                            RL = dr2.getString("Measure");
                            dr2.close();
                        }
                    }

                    appendString(newResponse,"<tr class=\"" + st[rowcount] + "\" style=\""+(html4mail?Sh[rowcount]:"")+"\">"
                        + "<td class=\"left\">" + count + "</td>"
                        + "<td class='name_desc'>" + lbl + "</td>"
                        + "<td class=\"qty\">" + formatNumber(dr.getDouble("Qty"), 2) + " "+RL+"</td>"
                        + "<td class=\"uprice\">" + formatNumber(dr.getDouble("UnitCostPrice"), 2) + "</td>"
                        + "<td class=\"lamount\">" + formatNumber(dr.getDouble("UnitCostPrice")*dr.getDouble("Qty"), 2) + "</td>"
                    + "</tr>");
                    // Each line becomes an Item element under "items", with its amounts formatted
                    // to two decimals as in the HTML.
                    if (xml != null) {
                        Element an = xml.createElement("Item");
                        xml.setAttribute(an, "SN", count + "");
                        xml.setAttribute(an, "Type", dr.getString("ItemType"));
                        xml.setAttribute(an, "ItemID", dr.getString("ItemID"));
                        xml.setAttribute(an, "Description", lbl);
                        xml.setAttribute(an, "Qty", formatNumber(dr.getDouble("Qty"), 2));
                        xml.setAttribute(an, "UM", RL);
                        xml.setAttribute(an, "Price", formatNumber(dr.getDouble("UnitCostPrice"), 2));
                        xml.setAttribute(an, "Amount", formatNumber((dr.getDouble("Qty")*dr.getDouble("UnitCostPrice")), 2));
                        xml.appendNode(xml.getOrCreateElement("items"), an);
                        an = null;
                    } 
                }

                dr.close();
                // The amount in words is built from the unformatted Total followed by the currency
                // word, and is used only in the XML transaction section.
                String tt=decimalToWords(doubleToString(Total)+"")+" "+cur;

                appendString(newResponse,"</tbody>" +
                    "</table>" +
                    "<div class=\"thankyou_totals \"  style=\"width:100%; \">" +
                    "    <div class=\" left\"  style=\"width:50%; float:left\">" +
                    notes.replace("\n","<br/>") +
                    "    </div>" 
                 +"    <div class=\" right\"  style=\"width:49%; float:right\">" 
                 +"     <label class=\"row\">"+this.translateLabel(userctx,"Total Qty:  ")+"<span  class=\"bold bold2\">"+formatNumber(T_qty,2)+"</span></label>" 
                 +"     <br/>"
                 +"<label class=\"row\">"+this.translateLabel(userctx,"Total Amount:  ")
                 +"<span  class=\"bold bold2\">"+formatNumber(Total, 2)+"</span></label>"
                 +"    </div>"
                 +"</div>"); 

                // The transaction section in the XML holds the order date, the notes, the
                // two-decimal total and the amount in words.
                if(xml!=null){
                    xml.appendNode(xml.getOrCreateElement("transaction"), xml.createElementWithText("DateofOrder", DateOfOrder+""));
                    xml.appendNode(xml.getOrCreateElement("transaction"), xml.createElementWithText("ANotes", notes+""));
                    xml.appendNode(xml.getOrCreateElement("transaction"), xml.createElementWithText("Amount", formatNumber(Total,2)));
                    xml.appendNode(xml.getOrCreateElement("transaction"), xml.createElementWithText("AmountinWords", tt));
                }    

                if(profieldslist!=null){
                    appendString(newResponse,"       <div id=\"transactioninfobottom\" style=\""+(html4mail?"margin-top:5px; margin-bottom: 5px;display:block;clear:both;float:left;width:100%;":"")+"\">");
                    // Custom fields are written as editable only for users holding access id 156.
                    writeCustomFields(userctx, newResponse, profieldslist, "porder_b", ID, "0", userctx.hasAccessId(156), html4mail);
                    appendString(newResponse,"</div>");
                }
                appendString(newResponse,"</div>");
                appendString(newResponse,"<div id=\"sidecontentifneeded\"></div>");
                writeFooter(newResponse, userctx, Salesperson, Signature, showSignature, cname, ctype, "", "", withprint, html4mail);
        } catch (SQLException e) {
           logSqlError(dba.getLastQuery(), e, userctx, this.getServletName());
        } catch (Exception e) {
            if (userctx.debugLogging) {
                System.out.println("Purchase Order Printer Exception:" + e.getMessage());
            }
            userctx.setError(e.getMessage());
        }
        // The XML is sent through handlePrintRequest with the purchase order stylesheet only when
        // the final layout is 2 and the document was created. Otherwise the HTML buffer is
        // written, which after an error may hold only part of the page.
        if (withprint == 2 && xml != null) {
            this.handlePrintRequest(request, response, dba, userctx, "PurchaseOrder_" + ID, "PurchaseOrder.xsl", xml);
        } else {
            this.writeResponse(request, response, dba, userctx, "PurchaseOrder_" + ID,
                    newResponse);
        }
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoicePrinter";
    }

}
