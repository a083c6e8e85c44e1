/*
 * Renders the bank-to-bank fund transfer view, and the rpMode request parameter chooses what is
 * produced. Modes 1 to 3 read filter parameters into a map, build SQL through
 * SqlQueries.bankTransfersQuery with a paging prefix and limit from createPageInfo, and then walk
 * the rows once. Mode 1 writes an HTML table and mode 2 an XML data document, each followed by a
 * record count and per-currency totals. Modes 4 and 5 add nothing, and any other value writes the
 * search form whose fields post back to this page. Every path ends in renderResponse with the
 * built StringBuilder and the mode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankTransferView", urlPatterns = {"/Fin_BankTransferView", "/Fin_BankTransferView.jsp"})
public class BankTransferViewServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user)
    {
        renderPage(request, response, user, db);

        hasModuleAccess(request, user, db, "119", true);

        String thisPageUrl_ = getScriptName(request);

        StringBuilder sb = new StringBuilder();
        int rpMode = getIntParam(request,("rpMode"));

        QueryResult rs = null;
        switch (rpMode)
        {
            // Modes 1, 2 and 3 share the query and the row loop, but output is appended only for 1
            // and 2. Mode 3 therefore executes the query and sums totals while adding nothing to
            // sb.
            case 1:
            case 2:
            case 3:


                QueryParts qp = null;

                String startdate = getStartDateFilter(request, user);
                String stopdate =  getStopDateFilter(request, user);
                // DateObject names the date column the range applies to and defaults to
                // DateTransfered; the form's radio buttons send DateTransfered, DateTime or -1.
                // With -1 both date bounds are cleared, yet DateObject "-1" still reaches the
                // filter map below.
                String dateobj="DateTransfered";
                if (isNotBlank(getParamString(request,("DateObject")))) dateobj= getSanitizedParam(request,("DateObject"));
                if (dateobj.equalsIgnoreCase("-1")) {
                    startdate=""; stopdate="";}

                String id="";
                // Each optional filter takes the sanitized parameter only when getParamString
                // yields a non-null string. Otherwise it stays empty, and the isNotBlank checks
                // below keep it out of the map.
                if (isNotNullString(getParamString(request,"ID"))) id= getSanitizedParam(request,"ID");

                String userid="";
                if (isNotNullString(getParamString(request,"UserID"))) userid= getSanitizedParam( request,"UserID");
                String currency="";
                if (isNotNullString(getParamString(request,"Currency"))) currency= getSanitizedParam( request,"Currency");
                String amount="";
                if (isNotNullString(getParamString(request,"Amount"))) amount= getSanitizedParam( request,"Amount");
                String notes="";
                if (isNotNullString(getParamString(request,"Notes"))) notes= getSanitizedParam( request,"Notes");
                String bankacc="";
                if (isNotNullString(getParamString(request,"BankAccID"))) bankacc= getSanitizedParam( request,"BankAccID");
                String refno="";
                if (isNotNullString(getParamString(request,"RefNo"))) refno= getSanitizedParam( request,"RefNo");
                String locationid="";
                if (isNotNullString(getParamString(request,"LocationID"))) locationid= getSanitizedParam( request,"LocationID");
                locationid = buildLocationFilter(request, user, db);

                // Only non-blank values become keys, so a filter the user left empty adds no entry
                // for the query builder.
                Map sqlfilted = new HashMap();
                if (isNotBlank(id))sqlfilted.put("ID", id);
                if (isNotBlank(bankacc))sqlfilted.put("BankAccID", bankacc);
                if (isNotBlank(locationid))sqlfilted.put("LocationID", locationid);
                if (isNotBlank(amount))sqlfilted.put("Amount", amount);
                if (isNotBlank(userid))sqlfilted.put("UserID", userid);
                if (isNotBlank(notes))sqlfilted.put("Notes", notes);
                if (isNotBlank(refno))sqlfilted.put("RefNo", refno);
                if (isNotBlank(currency))sqlfilted.put("Currency", currency+"");
                if (isNotBlank(startdate))sqlfilted.put("startDate",startdate);
                if (isNotBlank(stopdate))sqlfilted.put("stopDate", stopdate);
                if (isNotBlank(dateobj))sqlfilted.put("DateObject", dateobj);
                // This runs after the UserID parameter was added, so for users without access id
                // 244 it overwrites any requested UserID with their own. For example, user 9
                // asking for UserID 5 is queried as 9.
                if (!user.hasAccessId(244)) {
                    sqlfilted.put("UserID",user.getUserId()+""); // : 1 can Access other Users Transactions,
                }

                sqlfilted.put("orderby","1");

                String revertlimit = user.getSettingTextOrZero("BankTransRevertionLimit");
                qp = createPageInfo(request, user);
                // qp supplies the prefix inserted after SELECT and the limit clause appended at
                // the end. The same sql string is later passed to the pagination builders in both
                // modes.
                String sql = "SELECT "+qp.getSelectPrefix()+ SqlQueries.bankTransfersQuery(revertlimit, sqlfilted);
                sql += " " + qp.limitClause;

                rs = db.executeQuery(sql);

                int rs_count=0;
                int rowCss=0;
                // canRevert is the page-level flag sent in mode 2's CanRevertTransactions element;
                // each row also gets its own bCanRevert below.
                boolean bAllowReverting=user.hasAccessId(204);
				int canRevert=0;
				if(bAllowReverting)
						canRevert=1;

                if (rpMode==1)
                {
                    appendString(sb, ""+"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" >"+(("ID"))+"</th>"+"<th st=\"3\">"+translateLabel(user,"Date")+"</th>"+"<th st=\"0\">"+translateLabel(user,"Type")+"</th>"+"<th st=\"0\">"+translateLabel(user,"IN/OUT")+" ID</th>"
                            +"<th class=\"aggregateable\" st=\"2\">"+translateLabel(user,"Amount")+"</th>"
                            +"<th st=\"1\">"+translateLabel(user,"Bank Account")+" ID</th><th st=\"0\">"+translateLabel(user,"Bank Name")+"</th><th st=\"0\">"+translateLabel(user,"Account Number")+"</th> "
                            +"<th st=\"0\">"+translateLabel(user,"RefNo")+"</th>"
                            +"<th st=\"5\">"+translateLabel(user,user.getUserLabel())+" ID</th>"
                            +"<th st=\"4\">"+translateLabel( user,"Date/Time")+" "+translateLabel( user,"Registered")+"</th>"
                            +((user.getMultiOfficeLocation()==1)?"<th st=\"0\">"+translateLabel(user,  user.getOfficeLocationLabel())+" ID</th>": "")+"<th st=\"0\">"+translateLabel(user,"Notes")+"</th>"
                            +"</tr></thead><tbody>"+"");
                }
                if (rpMode==2)
                {
                    // The data root opened here stays open through all Result and Totals elements
                    // and is closed at the end of the mode 2 path.
                    appendString(sb, "<data>"+buildPaginationXml(
                            user, db,qp,sql) + "<CanRevertTransactions>"+(canRevert)+"</CanRevertTransactions>" +
									"<MO>"+user.getMultiOfficeLocation() +"</MO>");
                }
                float fConvVal=1.0F;
                Map<Integer,CurrencyTotals> currencytotals = new HashMap();
                while (rs.next())
                {
                    if (rowCss==1) rowCss=0; else rowCss=1;
                    rs_count++;

                    int bCanRevert=0;
                    // A row can be reverted only with access id 204 and an Editable value of 1,
                    // plus either a row LocationID equal to the user's location or a current user
                    // id of 1. For example, access 204, Editable 1, row location 3, user location
                    // 4 and user 9 gives 0.
                    if (bAllowReverting && (rs.getInt("LocationID")==user.getLocationId()||user.getUserId()==1) && rs.getInt("Editable")==1) bCanRevert=1;

                    int iCanEdit =0; // editable records written by the current user
                    // iCanEdit is sent only in mode 2's Editable attribute; the HTML table shows
                    // just the cancel link driven by bCanRevert.
                    if (rs.getInt("Editable")==1 && rs.getInt("UserID")==user.getUserId()) iCanEdit=1;

                    if (rpMode==1)
                    {
                        // Cells must follow the header order written above, including the location
                        // cell that both add only when getMultiOfficeLocation() is 1. The link to
                        // Fin_BankTransferDel.jsp is added to the ID cell only when bCanRevert is
                        // 1, Type 0 shows IN and any other value OUT, and text columns pass
                        // through escapeMarkup.
                        appendString(sb, "<tr><td>"+rs.getString("ID")+
                                ( bCanRevert==1?"<a href=\""+"Fin_BankTransferDel.jsp?_durl=1&ID="+rs.getString("ID")+"\" "
                                        + " title=\""+translateLabel(user,"Cancel")+" "+translateLabel(user,"this")+" "+translateLabel(user,"record")+"\" "
                                        +"            ><i class=\"taskicon red fa fa-times \"  /></a>"	 :"") +"</td>"
                                +"\t\t<td>"+formatDateWithFallback(user.timeZoneOffset, rs.getString("DateTransfered"),rs.getString("DateTime_"))+"</td>\t\n"
                                +"<td>"+((rs.getInt("Type")==0)?"IN":"OUT")+"</td>\t\n"
                                +"<td>"+rs.getString("INOUTID")+"</td>"

                                //Account Details
                                +"\t\t<td>"+formatDoubleWithPrefix(rs.getDouble("Amount"),user.getCurrencyEntityById(rs.getInt("Currency")))+"</td>"
                                +"\t\t<td>"+rs.getString("BankAccID")+" : "+escapeMarkup(rs.getString("AccName"))+"</td>"

                                +"<td>"+escapeMarkup(rs.getString("BankName"))+"</td>"
                                +"<td>"+escapeMarkup(rs.getString("AccNumber"))+"</td>"

                                //transaction
                                +"<td>"+escapeMarkup(rs.getString("RefNo"))+"</td>"

                                +"<td>"+rs.getString("UserID")+": "+escapeMarkup(user.getStaffTitleByIndex(rs.getInt("UserID")))+"</td>"
                                +"<td>"+convertTimeZone(user.timeZoneOffset,rs.getString("DateTime")+" "+rs.getString("DateTime_")) +"</td>"
                                +((user.getMultiOfficeLocation()==1)?"<td>"+rs.getString("LocationID")+"</td>": "")

                                +"<td>"+escapeMarkup(rs.getString("Notes"))+"</td>"

                                +"</tr>");

                    }

                    if (rpMode==2)
                    {
                        // Each row becomes one self-closing Result element whose SN is the running
                        // row count starting at 1. Text columns are escaped so an embedded quote
                        // cannot end an attribute early. Amount uses formatDouble without a
                        // currency prefix, because the currency has its own attribute.
                        appendString(sb, "<Result SN=\""+rs_count+"\" "

                                +"ID=\""+rs.getString("ID")+"\" "
                                +"DateTransfered=\""+formatDateWithFallback(user.timeZoneOffset,rs.getString("DateTransfered"),rs.getString("DateTime_")) +"\" "

                                +"DateTime=\""+convertTimeZone(user.timeZoneOffset,rs.getString("DateTime")+" "+rs.getString("DateTime_")) +"\" "
                                +"Currency=\""+user.getCurrencyEntityById(rs.getInt("Currency"))+"\" "
                                +"Amount=\""+formatDouble(rs.getDouble("Amount"))+"\" "

                                +"BankAccID=\""+rs.getString("BankAccID")+"\" "
                                +"BankName=\""+escapeMarkup(rs.getString("BankName"))+"\" "
                                +"AccName=\""+escapeMarkup(rs.getString("AccName"))+"\" "
                                +"AccNumber=\""+escapeMarkup(rs.getString("AccNumber"))+"\" "
                                +"AccType=\""+escapeMarkup(rs.getString("AccType"))+"\" "

                                +"RefNo=\""+escapeMarkup(rs.getString("RefNo"))+"\" "
                                +"Type=\""+((rs.getInt("Type")==0)?"IN":"OUT")+"\" "
                                +"INOUTID=\""+rs.getString("INOUTID")+"\" "

                                +"UserID=\""+rs.getString("UserID")+": "+escapeMarkup(user.getStaffTitleByIndex(rs.getInt("UserID")))+"\" "
                                +"LocationID=\""+rs.getString("LocationID")+"\" "
                                +"Notes=\""+escapeMarkup(rs.getString("Notes"))+"\" "

                                +"Editable=\""+(iCanEdit)+"\" "
                                +"CanRevert=\""+(bCanRevert)+"\" "
                                +"/>\t");
                    }
                    // Calculate All Currency TOTALS
                    fConvVal = 1.0F;
                    // Totals are kept per currency id: the first row of a currency creates its
                    // CurrencyTotals entry, and every row adds Amount times fConvVal, which is
                    // always 1.0, into slot 2. For example, rows (currency 1, 100), (1, 50) and
                    // (2, 30) give 150 for currency 1 and 30 for currency 2.
                    CurrencyTotals currencyTotal=currencytotals.get(rs.getInt("Currency"));
                    if (currencyTotal==null)
                    {
                        currencyTotal  = new CurrencyTotals(rs.getInt("Currency"));
                        currencytotals.put(rs.getInt("Currency"), currencyTotal);
                    }
                    currencyTotal.add(2,  rs.getDouble("Amount")*fConvVal);
                }
                rs.close();

                if (rpMode==1)
                {

                    // The table is closed before the navigation and record count are appended, so
                    // those sit below it rather than inside it.
                    appendString(sb, "</tbody></table></div>");
                    appendString(sb, buildPaginationNav(user, db,qp, sql));

                    appendString(sb, buildTotalsHtml(user, qp, ((translateLabel( user,"Total"))+" "+translateLabel( user,"Records")), formatDouble(rs_count)));
                }


                // In mode 2 the record count is a Totals element with an empty Currency, written
                // ahead of the per-currency Totals.
                if (rpMode==2) appendString(sb, "<Totals Currency=\"\" Name=\"Total Records\" Value=\""+formatDouble(rs_count)+"\"/>");


                // Writes one total per currency that appeared in the rows. HashMap iteration order
                // is not defined, so the order of currencies can vary between requests. Mode 1
                // adds the currency prefix, while mode 2 formats to two decimals with the currency
                // in its own attribute; each entry is reset after output.
                currencytotals.forEach((Integer currencyCode, CurrencyTotals ct) -> {
                    if (rpMode==1)
                    {
                        appendString(sb, buildTotalsHtml(user, translateLabel( user,"Total"),formatDoubleWithPrefix(ct.getTotal(2), user.getCurrencyEntityById(ct.getCurrencyId()))));
                    }
                    if (rpMode==2)
                    {
                        appendString(sb, "<Totals    Name=\"Total\"  Currency=\""+user.getCurrencyEntityById(ct.getCurrencyId())+"\" "
                                + " Value=\""+formatNumber(ct.getTotal(2),2)+"\"/> \n");
                    }

                    ct.reset();
                    ct=null;
                });

                currencytotals.clear();
                currencytotals=null;
                // Closes the root element opened before the rows, after every Result and Totals
                // element.
                if (rpMode==2) appendString(sb,"</data>");

                break;
            // Modes 4 and 5 build no content and pass an empty sb on to renderResponse.
            case 4:
            case 5:
                break;
            default: //new forms

                // The search form carries autosubmit as "1" when the request had a non-blank
                // autosubmit parameter, and as an empty string otherwise.
                writeSearchBox(sb, user, thisPageUrl_, new String[]{"autosubmit",  isNotBlank(getParamString(request,"autosubmit")) ? "1" : ""});

                renderBlankDateRange(sb, user);
                renderLocationSelect(sb, user);

                // The radio values must match those the query path checks: DateTransfered is
                // checked by default, DateTime selects the written date and -1 disables the date
                // range.
                writeFormGroupField(sb, user, ((translateLabel( user,"Date")+" "+translateLabel( user,"parameter")+" "+translateLabel( user,"to")+" "+translateLabel( user,"use")))

                        ,(
                                "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTransfered\"  checked    />"+translateLabel( user,"Value")+" "+translateLabel( user,"Date")+"  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  />"+translateLabel( user,"Date")+" "+translateLabel( user,"Written")+" \n"
                                        + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  />"+translateLabel( user,"None")+"/"+translateLabel( user,"Ignore")+" "+translateLabel( user,"Date")+""
                        ));

                // Each field is pre-filled with the sanitized request value, so a reloaded form
                // keeps the user's filters. The field names match the parameters read in modes 1
                // to 3.
                renderTextInput(sb, user, "ID", (isNotNullString(getParamString(request,"ID"))?getSanitizedParam( request,"ID") : ""),("ID") );
                renderOptionalCurrencySelect(sb, user, isNotNullString(getParamString(request,"Currency")) ? getSanitizedParam( request,"Currency") :"");
                renderTextInput(sb, user, "Amount", (isNotNullString(getParamString(request,"Amount"))?getSanitizedParam( request,"Amount") : ""),(translateLabel( user,"Amount")) );
                renderPopupPicker(sb, user, "bankaccountpicker", "BankAccID", (isNotNullString(getParamString(request,"BankAccID"))?getSanitizedParam( request,"BankAccID") : ""),((translateLabel( user,"Bank Account")))+"-ID",new String[]{});

                renderTextInput(sb, user, "RefNo", (isNotNullString(getParamString(request,"RefNo"))? getSanitizedParam( request,"RefNo") : ""),((translateLabel( user,"Ref No")) ));

                renderPopupPicker(sb, user, "userpicker", "UserID", (isNotNullString(getParamString(request,"UserID"))? getSanitizedParam( request,"UserID") : ""),( (translateLabel(user,user.getUserLabel()))+"-ID"),new String[]{});

                writeFetchDataForm(sb, user, thisPageUrl_);
                break;
        }

        // Every branch, including the empty modes 4 and 5, ends here with the translated title,
        // the built sb and rpMode.
        renderResponse(request, response, db, user, (translateLabel( user,"View")+" "+translateLabel( user,"Bank to Bank")+" "+translateLabel( user,"Fund")+" "+translateLabel( user,"Transfers")),sb, rpMode);
    }
    // Replaces the five characters &, <, >, " and ' with entities, so database text placed in HTML
    // cells or double-quoted XML attributes is not read as markup. Each character is handled once
    // in a single pass, so the ampersand of a produced entity is never encoded again; null is
    // returned as null. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
    private static String escapeMarkup(String s) {
        if (s == null) return null;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankTransferView";
    }

}
