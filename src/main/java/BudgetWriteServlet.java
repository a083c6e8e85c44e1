/*
 * Serves a budget entry page and saves the budgets submitted from it. processRequest branches on
 * rpMode: the default branch writes an HTML form and inline JavaScript into a StringBuilder, and
 * rpMode 4 or 5 reads the posted fields and writes one company_budget row plus its
 * company_budgetitem rows inside one database transaction. The browser script keeps items as table
 * rows with running totals and, before submit, packs each row into four lines of the hidden
 * ItemsData field, which the save branch parses back in the same order. Every branch ends in
 * renderResponse.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this servlet, so requests to either the bare name or the .jsp name get
 * the same handling.
 */
@WebServlet(name = "Fin_BudgetWrite", urlPatterns = {"/Fin_BudgetWrite", "/Fin_BudgetWrite.jsp"})
public class BudgetWriteServlet extends BaseServlet {

    // Builds the whole reply for one request in sb and hands it to renderResponse at the end. Only
    // rpMode 4 and 5 touch the database for writing. Values 1, 2 and 3 leave sb empty, and any
    // other value, including a missing one, shows the entry form.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase WorkingDB, UserContext userctx) {
        // renderPage runs before the access check and before any branch, so it runs for every
        // rpMode.
        renderPage(request, response, userctx, WorkingDB);

        // The return value is not used here, so whatever this check does has to happen inside the
        // call itself; execution then continues into the switch.
        hasAnyModuleAccess(request, userctx, WorkingDB, "60,61", true);

        // scriptname is used as a prefix for every element id and for the pU.ps namespace in the
        // generated script. The form's ids, the Validate code and the server's field names all
        // depend on this one value.
        var scriptname = getScriptName(request);
        final var sb = new StringBuilder();
        var rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            // These modes deliberately produce no body, so renderResponse gets an empty sb.
            case 1, 2, 3 -> { }
            // Save branch. The form posts rpMode 4 (see writeDataEntryForm below). The header row,
            // item rows and submission log are written between begin and commit, and the reply is
            // a small XML fragment built in xml.
            case 4, 5 -> {
                var xml = new StringBuilder();
                try {
                    // loadConfiguration and enforceEntryLimit sit inside the try, so any exception
                    // they throw ends the branch before anything is inserted and its message
                    // becomes the user's error.
                    loadConfiguration(request, WorkingDB, userctx);
                    // The limit check is given the backquoted company_budget table name and the
                    // translated "Budget" label, and it runs before any request field is read.
                    enforceEntryLimit(WorkingDB, userctx, 5, "`company_budget`", translateLabel(userctx, "Budget"));
                    // A blank result means no location was chosen. For users with access id 60
                    // this is turned into LocationID "0" further down.
                    var LocationID = buildLocationFilter(request, userctx, WorkingDB, "60");
                    // The currency column is always written as "0" by this branch. No request
                    // parameter feeds it.
                    String CurrencyID = 0 + "";
                    var Description = getHtmlEscapedParam(request, "Description");
                    // The four targets come from the read-only summary fields that the browser
                    // script keeps in step. The server stores them as sent and does not total them
                    // from the item rows. Each double is turned into text by concatenation, so a
                    // value of 1500 is stored from the string "1500.0".
                    var TargetSales = getAbsDoubleValue(request, "TargetSales") + "";
                    var TargetIncome = getAbsDoubleValue(request, "TargetIncome") + "";
                    var TargetExpense = getAbsDoubleValue(request, "TargetExpense") + "";
                    var TargetPVoucher = getAbsDoubleValue(request, "TargetPVoucher") + "";
                    // The dates are used only as quoted text in the insert, and nothing here
                    // checks their format or order.
                    var startDate = getHtmlEscapedParam(request, "startDate");
                    var stopDate = getHtmlEscapedParam(request, "stopDate");
                    String Type;
                    // The parameter name ShowDashBaord matches the checkbox written by the form
                    // branch and the column name in the insert, so the spelling has to stay the
                    // same in all three places.
                    var ShowDashBaord = getAbsIntValue(request, "ShowDashBaord");
                    var Items = getHtmlEscapedParam(request, "Items");
                    // ItemsData is read without HTML escaping, unlike the other text fields. Each
                    // of its lines is escaped one at a time in the parse loop.
                    var ItemsData = trimString(getParamText(request, "ItemsData"));
                    // The two validation failures are thrown as plain Exceptions, so the generic
                    // catch below turns them into user errors and nothing is written. Items only
                    // has to be non-blank: the script sets it to the row count minus one, so "-1"
                    // still passes.
                    if (isBlank(Description)) {
                        throw new Exception(translateLabel(userctx, "Description") + " " + translateLabel(userctx, "not provided"));
                    } else if (isBlank(Items)) {
                        throw new Exception(translateLabel(userctx, "Budget") + " " + translateLabel(userctx, "contains") + " " + translateLabel(userctx, "no item"));
                    } else {
                        // Type rule: users without access id 60 always get Type 1. Users with it
                        // get Type 0 plus LocationID "0" when no location was chosen, and Type 1
                        // otherwise.
                        if (!userctx.hasAccessId(60)) {
                            Type = 1 + "";
                        } else {
                            if (isBlank(LocationID)) {
                                Type = 0 + "";
                                LocationID = 0 + "";
                            } else {
                                Type = 1 + "";
                            }
                        }
                        //work on items and calculate                 		
                        
                        // each item is sent as four lines: type, category id, subcategory id, amount
                        var list = splitString("\n", ItemsData);
                        // The item arrays are sized listlen/4, one slot per four-line group. For
                        // example, 8 lines from two rows give arrays of length 2.
                        var listlen = lengthOf(list);
                        var i = 0;
                        var j = -1;
                        // The names do not match the contents: categoryids receives each row's
                        // first line (the type), subcategoryidsint the second (category id),
                        // subcategoryids the third (subcategory id), and amounts the fourth.
                        String categoryids[] = new String [listlen/4];
                        int subcategoryidsint[] = new int [listlen/4];
                        var subcategoryids = new int[listlen/4];
                        var amounts = new double[listlen/4];
                        // i steps through the lines four at a time while j counts groups from 0.
                        // With 8 lines the loop runs for i = 0 and 4 and fills j = 0 and 1.
                        for(i=0;i<listlen;i+=4)
                        {
                            j++;
                            // The type line is the only item value kept as text, so it goes
                            // through htmlEscape and then sqlText before being quoted in the item
                            // insert. The other three lines are converted to numbers.
                            categoryids[j] = sqlText(htmlEscape(list[i]));
                            subcategoryidsint[j] = parseIntSafe(htmlEscape(list[i+1]));
                            subcategoryids[j] = parseIntSafe(htmlEscape(list[i+2]));
                            // The amount line comes from the script's filter() applied to the
                            // displayed amount cell.
                            amounts[j] = parseDoubleSafe(htmlEscape(list[i+3]));
                        }//endof for          
                        // Everything from here up to commit belongs to one transaction. The header
                        // and item inserts and logSubmission are meant to be committed together.
                        WorkingDB.begin();
                        // The ID column is given NULL so the database assigns the key. Text values
                        // go through sqlText, numeric values are concatenated directly, and
                        // LocationID is parsed to an int here.
                        WorkingDB.executeUpdate("INSERT INTO `company_budget` " +
                            "(`ID` ,`Type`      , `ShowDashBaord` " +
                            " ,`Currency` ,`Description` ,`StartDate`,`StopDate`,`TargetSales`,`TargetIncome` " +
                            ",`TargetExpense`,`TargetPVoucher`,`LocationID`,`UserID`" +

                            ")VALUES (NULL ,'" + Type + "','" + ShowDashBaord + "' ,'" + CurrencyID + "', '"
                            + sqlText(Description) + "', '" + sqlText(startDate) + "','" + sqlText(stopDate) + "', '" + TargetSales + "', '" + TargetIncome + "','" + TargetExpense
                            + "','" + TargetPVoucher + "'," + parseIntSafe(LocationID) + ",'" + userctx.getUserId() + "')");
                        // The new header key is read right after the header insert and before any
                        // item insert runs. It then becomes the BID of every item row and appears
                        // in the log, the notice and the XML reply.
                        int MaxID = WorkingDB.getLastInsertId();
                        	 	 	 	
                        //save Items                
                        j = lengthOf(categoryids);
                        // j is reused here as the item count. Each item row stores the parsed type
                        // line in Type, the second line in CategoryID and the third in
                        // SubCategoryID.
                        for (i = 0; i < j; i++) {
                            WorkingDB.executeUpdate(
                                "INSERT INTO `company_budgetitem` " +
                                "(`ID` ,`BID` ,`Type` ,`Amount` ,`CategoryID` ,`SubCategoryID` " +
                                ")VALUES " +
                                "(null , '" + MaxID + "', '" + categoryids[i] + "', '" + amounts[i] + "', '" + subcategoryidsint[i] + "', '" + subcategoryids[i] + "'" +
                                ")");
                        }
                        	  
                        // The submission log is written before commit, so it belongs to the same
                        // transaction as the budget rows.
                        logSubmission(request, WorkingDB, userctx);
                        // commit reports failure through its boolean result rather than an
                        // exception. On false, the database's last error text is copied into the
                        // user context as an error.
                        if (!WorkingDB.commit()) {
                            userctx.setError(WorkingDB.getLastError());
                        }
                        // The activity log and the notice both use the key read after the header
                        // insert, for example "ID:42" when the header got key 42.
                        logActivity(request, userctx, WorkingDB, translate2(userctx, "Wrote") + " " + translate2(userctx, "Budget") + " " + translate2(userctx, "with") + " ID:" + MaxID);
                        userctx.setNotice(translateLabel(userctx, "Budget") + " ID: " + MaxID + "  " + translateLabel(userctx, "Written"));
                        // The reply carries the new key in val and the Description as read from
                        // the request in tdesc.
                        xml.append("<TransactionID val=\"").append(MaxID).append("\" ").append("tdesc=\"").append(Description).append("\" ").append(" >");
                        xml.append("</TransactionID>");
                    }
                } catch (SQLException ex) {
                    // SQL errors are logged together with the last query the database object ran,
                    // which lets a failing insert be traced to its statement.
                    logSqlError(WorkingDB.getLastQuery(), ex, userctx, getServletName());
                } catch (Exception ex) {
                    // This catch covers the validation exceptions thrown above as well as any
                    // other runtime failure, and shows the message to the user.
                    userctx.setError(ex.getMessage());
                }
                // appendReply runs on success and on failure alike. After an error, xml is still
                // empty, so only what userctx holds accompanies it.
                appendReply(sb, userctx, xml.toString());
            }
            // Form branch. It writes the header inputs, an item picker, four read-only totals,
            // hidden Items and ItemsData fields, four item tables and the script that links them
            // together.
            default -> {
                writeDataEntryForm(sb, userctx, scriptname,
                        new String[]{
                                "rpMode", "4",
                                "onpostformreset", "pU.ps." + scriptname + ".resetform",
                                "validator", "pU.ps." + scriptname + ".Validate",
                                "printpophandler", "pU.ps." + scriptname + ".callprint"
                        }
                );

                // The form opens with writeDataEntryForm, which posts rpMode 4 and wires the
                // reset, validate and print handlers to the pU.ps functions defined in the script
                // below.
                renderIntegerInput(sb, userctx, "", "60", "");
                renderRequiredTextInput(sb, userctx, "Description", "", translateLabel(userctx, "Description"), 100);
                appendOfflineCacheScript(sb, userctx, true);
                // The checkbox sends "1" when ticked and "0" otherwise, and it starts unticked.
                // The save branch reads it as an int.
                renderCheckboxWithScript(sb, userctx, "ShowDashBaord", "1", "0", false,
                        "Show on DashBaord for all privileged " + userctx.getUserLabel(), null, new String[]{});
		     	   	 
                appendString(sb, "    <hr class=\"clear\" width=\"100%\" />"
                        + "<div  class=\"col-sm-6\">"
                        + "      \t<h3 class=\"name underline\">" + translateLabel(userctx, "Add a Budget Item") + "</h3>");

                // The option values are the item types the script and the save branch use: 2
                // sales, 1 receipts, 3 payment vouchers, 0 expenses. Choosing 2 hides the category
                // wrapper, because sales rows are stored with category and subcategory "0".
                writeFormGroupField(sb, userctx, translateLabel(userctx, "Type"),
                        "<select class=\"form-control\"  id=\"" + scriptname + "Type\""
                                + " onchange=\"if(this.value==2) $('#" + scriptname + "categorydiv').hide();"
                                + "else $('#" + scriptname + "categorydiv').show(); "
                                + "\">"
                                + "<option value=\"\" >" + translateLabel(userctx, "Select") + "</option>"
                                + "<option value=\"2\" >" + translateLabel(userctx, "Sales Made")
                                + "(" + translateLabel(userctx, userctx.getInvoiceLabel()) + ")"
                                + "</option>"
                                + "<option value=\"1\" >" + translateLabel(userctx, "Payments Received")
                                + "(" + translateLabel(userctx, "Receipts") + ")"
                                + "</option>"
                                + "<option value=\"3\" >" + translateLabel(userctx, "Payouts Made")
                                + "(" + translateLabel(userctx, "Payment Voucher") + ")"
                                + "</option>"
                                + "<option value=\"0\" >" + translateLabel(userctx, "Funds Spent") + " ("
                                + translateLabel(userctx, "Expenses") + ")"
                                + "</option>"
                                + "    </select>"
                );

                // The wrapper id ends in categorydiv so the Type onchange and editcartitem can
                // show or hide the fund picker inside it. addtocart reads the CategoryID and
                // SubCategoryID controls by id.
                appendString(sb, "<div id=\"" + scriptname + "categorydiv\">");
                writeFundPicker(sb, userctx, WorkingDB, scriptname, translateLabel(userctx, "Fund"), "", "", false);
                appendString(sb, "</div>");
                writeDatalistFormGroup(sb, userctx, "Amount", "", userctx.getCurrencyHtmlEntity(),
                        translateLabel(userctx, "Amount"), false, scriptname,
                        new String[]{"id", scriptname + "Amount"}
                );

                // The ADD ITEM button only calls addtocart in the browser. Nothing reaches the
                // server until the whole form is submitted.
                appendString(sb, "<div  ><input type=\"button\" class=\"btn btn-primary pull-right\" onclick=\"pU.ps." + scriptname
                        + ".addtocart()\"   value=\"ADD ITEM\"    />"
                        + "</div>" + "</div>"
                        + "<div  class=\"col-sm-6\">"
                        + "<h3 class=\"name underline\">" + translateLabel(userctx, "Budget Summary") + "</h3>");
                // The total fields are read-only and start empty. The script adds to them in
                // addtocart, subtracts in deletecartitem and sets them to "0" in resetform, and
                // their posted values become the header targets.
                writeDatalistFormGroup(sb, userctx, "TargetSales", "", userctx.getCurrencyHtmlEntity(),
                        translateLabel(userctx, "Target") + " " + translateLabel(userctx, "Sales"), true, scriptname,
                        new String[]{"id", scriptname + "TargetSales", "readonly", "readonly"}
                );
                writeDatalistFormGroup(sb, userctx, "TargetIncome", "", userctx.getCurrencyHtmlEntity(),
                        translateLabel(userctx, "Target") + " " + translateLabel(userctx, "Payment-Receipts"), true, scriptname,
                        new String[]{"id", scriptname + "TargetIncome", "readonly", "readonly"});
                writeDatalistFormGroup(sb, userctx, "TargetPVoucher", "", userctx.getCurrencyHtmlEntity(),
                        translateLabel(userctx, "Target") + " " + translateLabel(userctx, "Payment-Vouchers"), true, scriptname,
                        new String[]{"id", scriptname + "TargetPVoucher", "readonly", "readonly"});

                writeDatalistFormGroup(sb, userctx, "TargetExpense", "", userctx.getCurrencyHtmlEntity(),
                        translateLabel(userctx, "Target") + " " + translateLabel(userctx, "Expenditures"), true, scriptname,
                        new String[]{"id", scriptname + "TargetExpense", "readonly", "readonly"});

                appendString(sb,
                        "</div>"
                );

                // Both hidden fields start empty and are filled by Validate just before submit:
                // Items with the row count minus one, ItemsData with the packed rows.
                renderHiddenField(sb, userctx, "Items", "", new String[]{"id", scriptname + "Items"});
                renderHiddenField(sb, userctx, "ItemsData", "", new String[]{"id", scriptname + "ItemsData"});
                        
                // There are four tables, each with only a header row. addtocart appends rows of
                // class item to the table for their type, and Validate collects every tr.item
                // inside the BudgetItemsHolders div in page order: sales, receipts, vouchers,
                // expenses.
                appendString(sb, 
                        	"    <hr class=\"clear\" width=\"100%\" />" +
                        	"<div  class=\"scrolldiv\" id=\"" + scriptname + "BudgetItemsHolders\">" +
                        	"    <h3 class=\"name underline\">" + translateLabel(userctx, "TARGET SALES") + "</h3>" +
                        "     <table  class=\"table table-condensed table-striped\"  id=\"" + scriptname + "SalesBudgetItems\"   >" +
                        "     \t<tbody>" +
                        "<tr>" +
                        "<th>" + translateLabel(userctx, "S/N") + "</th>" +
                        "<th>" + translateLabel(userctx, "Category") + "</th>" +
                        "<th>" + translateLabel(userctx, "SubCategory") + "</th>  " +
                        "<th>" + translateLabel(userctx, "Amount") + "</th>" +
                        "<th colspan=\"2\"></th>" +
                        "</tr>" +
                        "</tbody>" +
                        "</table>" +
                        "    <hr class=\"clear\" width=\"100%\" />" +
                        "    <h3 class=\"name underline\">" + translateLabel(userctx, "TARGET PAYMENT-RECEIPTS") + "</h3>" +
                        "     <table  class=\"table table-condensed table-striped\"  id=\"" + scriptname + "IncomeBudgetItems\"   >" +
                        "     \t<tbody>" +
                        "<tr>" +
                        "<th>" + translateLabel(userctx, "S/N") + "</th>" +
                        "<th>" + translateLabel(userctx, "Category") + "</th>" +
                        "<th>" + translateLabel(userctx, "SubCategory") + "</th>  " +
                        "<th>" + translateLabel(userctx, "Amount") + "</th>" +
                        "<th colspan=\"2\"></th>" +
                        "</tr>" +
                        "</tbody>" +
                        "</table>" +
                        "    <hr class=\"clear\" width=\"100%\" />" +
                        "    <h3 class=\"name underline\">" + translateLabel(userctx, "TARGET PAYMENT-VOUCHERS") + "</h3>" +
                        "     <table  class=\"table table-condensed table-striped\"  id=\"" + scriptname + "PVoucherBudgetItems\"   >" +
                        "     \t<tbody>" +
                        "<tr>" +
                        "<th>" + translateLabel(userctx, "S/N") + "</th>" +
                        "<th>" + translateLabel(userctx, "Category") + "</th>" +
                        "<th>" + translateLabel(userctx, "SubCategory") + "</th>  " +
                        "<th>" + translateLabel(userctx, "Amount") + "</th>" +
                        "<th colspan=\"2\"></th>" +
                        "</tr>" +
                        "</tbody>" +
                        "</table>" +
                        "<hr class=\"clear\" width=\"100%\" />" +
                        "   \n" +
                        "    <h3 class=\"name underline\">" + translateLabel(userctx, "TARGET") + " " + translateLabel(userctx, "EXPENDITURES") + "</h3>" +
                        "     <table  class=\"table table-condensed table-striped\"  id=\"" + scriptname + "ExpenseBudgetItems\"  >" +
                        "     \t<tbody>" +
                        "<tr>" +
                        "<th>" + translateLabel(userctx, "S/N") + "</th>" +
                        "<th>" + translateLabel(userctx, "Category") + "</th>" +
                        "<th>" + translateLabel(userctx, "SubCategory") + "</th>  " +
                        "<th>" + translateLabel(userctx, "Amount") + "</th>" +
                        "<th colspan=\"2\"></th>" +
                        "</tr>" +
                        "</tbody>" +
                        "</table>" +
                        "</div>"
                );
                // Client script. Each item row has cells 0 S/N, 1 category label, 2 subcategory
                // label, 3 formatted amount, 4 edit link, 5 delete link, and hidden cells 6 type,
                // 7 category id and 8 subcategory id. Validate packs cells 6, 7, 8 and the
                // filtered cell 3, joined by newlines, so two rows give eight lines. A subcategory
                // cell carries class _s plus its id, and a match in the same table blocks adding
                // again. Sales rows all use id 0, so only one sales row fits. editcartitem fills
                // the form and then deletes the row.
                appendString(sb,
                        "<script type=\"text/javascript\"> pU.ps." + scriptname + ".callprint=function(nid,desc)\n" +
                                "{\n" +
                                " if(!pU.isbhtml) pU.load_atag_url(\"Fin_BudgetPrinter.jsp?_durl=1&ID=\"+nid,desc);\n" +
                                "}\n" +
                                " pU.ps." + scriptname + ".Validate=function()\n"
                        + "{\n"
                        + "\tif ($$$('" + scriptname + "Description')==\"\" ) {alert('" + translateLabel(userctx, "Enter Description") + "');return false;}\n"
                        + "  var items=$(\"tr.item\",$(\"#" + scriptname + "BudgetItemsHolders\"));\n"
                        + "\tvar len=items.length;\n"
                        + "\tvar itemsdata=\"\";\n"
                        + "\tvar i=1;\n"
                        + "\t\t\n"
                        + "\tfor(i=0;i<len;i++)\n"
                        + "\t{\n"
                        + "\t\tvar sitem=$(items[i]).children();\n"
                        + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                        + "\t\titemsdata+=\"\" + sitem[6].innerHTML+\"\\n\";//type\n"
                        + "\t\titemsdata+=\"\" + sitem[7].innerHTML +\"\\n\";//categoryid\n"
                        + "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";//subcategoryid\n"
                        + "\t    itemsdata+=\"\" + filter(sitem[3].innerHTML)+ \"\";//amount\n"
                        + "\t} \n"
                        + "$$('" + scriptname + "Items').value=(len-1);"
                        + "$$('" + scriptname + "ItemsData').value=itemsdata;"
                        + "if(itemsdata=='') {alert('" + translateLabel(userctx, "no item is in the budget") + "'); return false;}"
                        + " return true;"
                        + "}\n"
                        + " pU.ps." + scriptname + ".addtocart=function()\n"
                        + "{\n"
                        + "\t//confirm service selected and price entered\n"
                        + "\tif ($$$('" + scriptname + "Type')==\"\") {alert('" + translateLabel(userctx, "Select The Type") + "'); return;}\n"
                        + "    var  type=$$$('" + scriptname + "Type')*1;\n"
                        + "var CategoryID=$$$('" + scriptname + "CategoryID');"
                        + "var SubCategoryID=$$$('" + scriptname + "SubCategoryID');"
                        + "var Category='Others';"
                        + "var SubCategory='Others';"
                        + "   if (type==2){"
                        + "          CategoryID='0';"
                        + "          SubCategoryID='0';"
                        + "      }"
                        + "      else {"
                        + "\tif ($$$('" + scriptname + "CategoryID')==\"\") {alert('" + translateLabel(userctx, "Select Category") + "'); return;}\n"
                        + "      if ($$$('" + scriptname + "SubCategoryID')==\"\") {alert('" + translateLabel(userctx, "Select SubCategory") + "'); return;}\n"
                        + "          Category=getcombolabel($$('" + scriptname + "CategoryID'));"
                        + "          SubCategory=getcombolabel($$('" + scriptname + "SubCategoryID'));"
                        + "      }"
                        + "\tif ($$$('" + scriptname + "Amount')==\"\"  || $$$('" + scriptname + "Amount')==\"0\") {alert('" + translateLabel(userctx, "Enter the target amount") + "'); return;}\n"
                        + "      var holder='';\n"
                        + "\tif(type==1) holder='" + scriptname + "IncomeBudgetItems';\n"
                        + "\telse if(type==2) holder='" + scriptname + "SalesBudgetItems';\n"
                        + "\telse if(type==3) holder='" + scriptname + "PVoucherBudgetItems';\n"
                        + "      else holder='" + scriptname + "ExpenseBudgetItems';\n"
                        + "//check if subcategory is in list already\n"
                        + "if($(\"td._s\"+SubCategoryID,$(\"#\"+holder)).length>0)\n"
                        + "{\n"
                        + " var lis='';\n"
                        + "if(type==1) lis=\"" + translateLabel(userctx, "Payment-Receipts") + "\";\n"
                        + "else if(type==2) lis=\"Sales\";\n"
                        + "else if(type==3) lis=\"Payment-Vouchers\";\n"
                        + "else lis=\"" + translateLabel(userctx, "Expenditure") + "\";\n"
                        + "alert('" + translateLabel(userctx, "The specified SubCategory already exist") + " " + translateLabel(userctx, "in the") + " '+lis+' " + translateLabel(userctx, "list") + ". " + translateLabel(userctx, "Edit it instead") + " ');\n"
                        + "$(\"td._s\"+SubCategoryID,$(\"#\"+holder)).parent().addClass('highlighted');\n"
                        + "return false;\n"
                        + "}\n"
                        + "\t//get number of children in SaleItems\n"
                        + "var len=($(\"tr.item\",$(\"#\"+holder)).length+1)+\"\";\n"
                        + "var len2=len;\n"
                        + "//alert(len);\n"
                        + "\t\n"
                        + "\t//construct object\n"
                        + "var cartitem='<tr class=\"item\" id=\"" + scriptname + "item_'+len+'_'+type+'\">';\n"
                        + "cartitem +='<td>'+len+'</td>';//S/N\n"
                        + "cartitem +='<td>'+Category+'</td>';\n"
                        + "cartitem +='<td>'+SubCategory+'</td>';\n"
                        + "cartitem +='<td>'+formatcomma(filter($$$('" + scriptname + "Amount')))+'</td>';\n"
                        + "cartitem +='<td><a onclick=\"pU.ps." + scriptname + ".editcartitem('+len2+','+type+');return false;\"><i class=\"taskicon  fa fa-pencil \"  /></a></td>';\n"
                        + "cartitem +='<td><a onclick=\"pU.ps." + scriptname + ".deletecartitem('+len2+','+type+');return false;\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                        + "cartitem +='<td class=\"hide\">'+type+'</td>';\n"
                        + "cartitem +='<td class=\"hide\">'+CategoryID+'</td>';\n"
                        + "cartitem +='<td class=\"hide _s'+SubCategoryID+'\">'+SubCategoryID+'</td>';\n"
                        + "cartitem +='</tr>';\t\n"
                        + "\t$(\"#\"+holder).append(cartitem);\n"
                        + "\t    if(type==1)\t$$('" + scriptname + "TargetIncome').value= formatcomma(\n"
                        + "  \tfilter($$('" + scriptname + "TargetIncome').value) + filter($$$('" + scriptname + "Amount'))\n"
                        + "               );\n"
                        + "\t   else if(type==2)\t$$('" + scriptname + "TargetSales').value= formatcomma(\n"
                        + "  \tfilter($$('" + scriptname + "TargetSales').value) + filter($$$('" + scriptname + "Amount'))\n"
                        + "               );\n"
                        + "\t   else if(type==3)\t$$('" + scriptname + "TargetPVoucher').value= formatcomma(\n"
                        + "  \tfilter($$('" + scriptname + "TargetPVoucher').value) + filter($$$('" + scriptname + "Amount'))\n"
                        + "               );\n"
                        + "  else $$('" + scriptname + "TargetExpense').value= formatcomma(\n"
                        + "  \tfilter($$('" + scriptname + "TargetExpense').value) + filter($$$('" + scriptname + "Amount'))\n"
                        + "          );\n"
                        + "\tpU.ps." + scriptname + ".resetCartform();\n"
                        + "\tpU.ps." + scriptname + ".sortcartitem(type);\n"
                        + "}\n"
                        + " pU.ps." + scriptname + ".editcartitem=function(id,type)\n"
                        + "{\n"
                        + "\t//alert('edit called');\n"
                        + "\t//get object\n"
                        + "\tobj=$(\"#" + scriptname + "item_\"+id+\"_\"+type).children('td');\n"
                        + "\t\n"
                        + "\t//fill item editor form\n"
                        + "\t$$('" + scriptname + "Type').value=obj[6].innerHTML;\n"
                        + "\t$$('" + scriptname + "CategoryID').value=obj[7].innerHTML;\t\n"
                        + "  if(type==2) $('#" + scriptname + "categorydiv').hide();else $('#" + scriptname + "categorydiv').show(); \n"
                        + "//since subcategroy control mite conatin different thing from last use\n"
                        + "pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&selected='+obj[8].innerHTML+'&CategoryID='+obj[7].innerHTML,'" + scriptname + "SubCategoryID');\n"
                        + "\t$$('" + scriptname + "Amount').value=filter(obj[3].innerHTML);\n"
                        + "\t$$('" + scriptname + "Amount').scrollIntoView();\n"
                        + "\t\n"
                        + "\t//delete item from table  and subtract value from amount\n"
                        + "\tpU.ps." + scriptname + ".deletecartitem(id,type);\n"
                        + "\t}\n"
                        + " pU.ps." + scriptname + ".diff=function()\n"
                        + "{\n"
                        + "var diff=filter($$('" + scriptname + "TargetIncome').value) - filter($$('" + scriptname + "TargetPVoucher').value) - filter($$('" + scriptname + "TargetExpense').value);\n"
                        + "$$('" + scriptname + "Difference').value=formatcomma(diff);\n"
                        + "if(diff >= 0) $('#" + scriptname + "Difference').removeClass('red').addClass('green');\n"
                        + "else $('#" + scriptname + "Difference').removeClass('green').addClass('red');\n"
                        + "}\n"
                        + " pU.ps." + scriptname + ".deletecartitem=function(obj,type)\n"
                        + "{\n"
                        + "\t\n"
                        + "\tvar amm=$(\"#" + scriptname + "item_\"+obj+\"_\"+type).children()[3].innerHTML+\"\";\n"
                        + "\t\n"
                        + "  if(type==1)\t$$('" + scriptname + "TargetIncome').value= formatcomma(filter($$('" + scriptname + "TargetIncome').value) - filter(amm));\n"
                        + "  else if(type==2)\t$$('" + scriptname + "TargetSales').value= formatcomma(filter($$('" + scriptname + "TargetSales').value) - filter(amm));\n"
                        + "  else if(type==3)\t$$('" + scriptname + "TargetPVoucher').value= formatcomma(filter($$('" + scriptname + "TargetPVoucher').value) - filter(amm));\n"
                        + "  else $$('" + scriptname + "TargetExpense').value=formatcomma( filter($$('" + scriptname + "TargetExpense').value) - filter(amm));\n"
                        + "\t//delete item from table \n"
                        + "\t$(\"#" + scriptname + "item_\"+obj+\"_\"+type).remove();\n"
                        + "\t\n"
                        + "\tpU.ps." + scriptname + ".sortcartitem(type);\n"
                        + "\t\n"
                        + "};\n "
                        + "pU.ps." + scriptname + ".resetform=function()\n"
                        + "{\n"
                        + "\t//alert('called');\n"
                        + "\t$(\" .item\",$(\"#" + scriptname + "SalesBudgetItems\")).remove();\n"
                        + "\t$(\" .item\",$(\"#" + scriptname + "IncomeBudgetItems\")).remove();\n"
                        + "\t$(\" .item\",$(\"#" + scriptname + "ExpenseBudgetItems\")).remove();\n"
                        + "\t$(\" .item\",$(\"#" + scriptname + "PVoucherBudgetItems\")).remove();\n"
                        + "\t\n"
                        + "\t$('#" + scriptname + "TargetSales').val(\"0\");\n"
                        + "\t$('#" + scriptname + "TargetIncome').val(\"0\");\n"
                        + "\t$('#" + scriptname + "TargetExpense').val(\"0\");\n"
                        + "\t$('#" + scriptname + "TargetPVoucher').val(\"0\");\n"
                        + "\t\n"
                        + "\tpU.ps." + scriptname + ".resetCartform();\n"
                        + "};\n "
                        + "pU.ps." + scriptname + ".resetCartform=function()\n"
                        + "{\n"
                        + "\t$$('" + scriptname + "Type').value=\"\";\n"
                        + "\t$$('" + scriptname + "CategoryID').value=\"\";\t\n"
                        + "\t$$('" + scriptname + "SubCategoryID').value=\"\";\t\n"
                        + "\t$$('" + scriptname + "Amount').value=\"\";\t\n"
                        + "}\n "
                        + "pU.ps." + scriptname + ".sortcartitem=function(type)\n"
                        + "{\n"
                        + "//get number of children in SaleItems\n"
                        + " var holder='';\n"
                        + "if(type==1) holder='" + scriptname + "IncomeBudgetItems';\n"
                        + "else if(type==2) holder='" + scriptname + "SalesBudgetItems';\n"
                        + "else if(type==3) holder='" + scriptname + "PVoucherBudgetItems';\n"
                        + "else holder='" + scriptname + "ExpenseBudgetItems';\n"
                        + " var obj=$(\"tr.item\",$(\"#\"+holder));\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;$j=0;\n"
                        + "\tfor(i=0;i<len;i++)\n"
                        + "\t{\n"
                        + "\t\t$(obj[i]).children()[0].innerHTML=(i+1);\n"
                        + "\t}\n"
                        + "}\n"
                        + "</script>"
                        + "\t\t\t\t\t  \n"
                        + "\t\t\t\t\t\t\n"
                );
                        
                // Appends the form's standard closing controls after the script.
                writeDefaultFormControls(sb,userctx, scriptname);
            }
        }
        // Every rpMode reaches this call. The page title is the translated "Write Budget", and sb
        // holds the form, the save reply, or nothing for modes 1 to 3.
        renderResponse(request, response, WorkingDB, userctx, translateLabel(userctx, "Write") + " " + translateLabel(userctx, "Budget"), sb, rpMode);
    }

    // Backslashes are doubled first, then single quotes get a backslash. Reversing the order would
    // double the backslash added before each quote. For example, O'Neil becomes O\'Neil and a\b
    // becomes a\\b. A null value becomes an empty string.
    private static String sqlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Returns a fixed description that names the servlet's page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BudgetWrite";
    }
}
