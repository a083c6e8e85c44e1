/*
 * Shows an edit form for one fixed-asset record and saves the posted changes back to the database.
 * Modes 4 and 5 read the posted fields and, in one transaction, update the `fixedassets` row
 * chosen by SUID and re-post its cost journal. They then reverse and delete the asset's old
 * depreciation rows and insert new ones from the DepreDate[]/DepAmount[] pairs when ApprDepr is 1.
 * The default mode loads the record and renders a three-tab multipart form that posts back with
 * rpMode 5. It also embeds a script that rebuilds the depreciation schedule in the browser. Modes
 * 1 to 3 add no content, and every mode ends in renderResponse.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers on both paths; uploads above 2 MB are buffered to disk, one file may be up
 * to 10 MB and a whole request up to 50 MB.
 */
@WebServlet(name = "Fin_FixedAssetsEdit", urlPatterns = {"/Fin_FixedAssetsEdit", "/Fin_FixedAssetsEdit.jsp"})
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, maxFileSize = 1024 * 1024 * 10, maxRequestSize = 1024 * 1024 * 50)
public class FixedAssetsEditServlet extends PlaceholderServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {

        // The page is rendered and module access 521 is checked before any mode runs.
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "521", true);
        // formId prefixes every element id and names the pU.ps.<formId> script object, and the
        // generated script finds its inputs through these prefixed ids.
        String formId = getScriptName(request);
        StringBuilder builder = new StringBuilder();
        // rpMode picks the branch; any value outside 1 to 5 renders the edit form, and that form
        // posts back with rpMode 5.
        int mode = getIntParam(request, "rpMode");

        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    loadConfiguration(request, db, user);
                    // Only users holding access id 35 may choose the location; all others are
                    // pinned to their own location id.
                    String locationId = user.hasAccessId(35) ? getParam(request, "LocationID") : user.getLocationId() + "";
                    // A blank posted location falls back to the user's own location, so the column
                    // is never written empty.
                    if (isBlank(locationId)) {
                        locationId = user.getLocationId() + "";
                    }
                    int SUID = getIntParam(request, "SUID");
                    String DeptID = getParam(request, "DeptID");
                    // A missing department defaults to the user's department in the same way.
                    if (isBlank(DeptID)) {
                        DeptID = user.getDeptId() + "";
                    }
                    String CatalogNo = getParam(request, "CatalogNo");
                    double amount = getFloatParam(request, "Amount");
                    double SalvageValue = getFloatParam(request, "SalvageValue");
                    String AssetClass = getParam(request, "AssetClass");
                    String MakeModel = getParam(request, "MakeModel");
                    String ManufacturerSN = getParam(request, "ManufacturerSN");
                    int UsefullLIfeSpanYears = getIntParam(request, "UsefullLIfeSpanYears");
                    int Frequency = getIntParam(request, "Frequency");
                    String Vendor = getParam(request, "Vendor");
                    String Remarks = getParam(request, "Remarks");
                    String DatePurchased = getZonedDateParam(request, user, "DatePurchased");
                    // A blank purchase date aborts the save; the catch below turns the message
                    // into the user's error.
                    if (isBlank(DatePurchased)) {
                        throw new Exception("DatePurchased not provided");
                    }
                    int ApprDepr = getIntParam(request, "ApprDepr");
                    int Method = getIntParam(request, "Method");
                    // With no depreciation the method is stored as -1, which the form lists as
                    // Manual Entry.
                    if (ApprDepr == 0) {
                        Method = -1;
                    }
                    // The photo is stored before validation; a blank result means no new file was
                    // sent, and then the Photo column is left untouched (see the optional clause
                    // below).
                    String Photo = uploadPhoto(request, user, false);

                    if (isBlankObject(amount)) {
                        throw new Exception("Cost not provided");
                    }
                    // A zero life span is stored as one year, so the client script never sees a
                    // zero life when the form is reopened.
                    if (UsefullLIfeSpanYears == 0) {
                        UsefullLIfeSpanYears = 1;
                    }

                    if (isBlankObject(SalvageValue)) {
                        throw new Exception("Estimated Salvage Value not provided");
                    }

                    // Everything from here to commit belongs to one transaction; an exception
                    // thrown earlier skips the commit.
                    db.begin();
                    String sql = "update `fixedassets` "
                            + " set";
                    // Each text value passes through escapeSqlText, while the numbers are
                    // concatenated as Java renders them.
                    sql += " `LocationID`='" + escapeSqlText(locationId) + "',";
                    sql += " `DeptID`= '" + escapeSqlText(DeptID) + "',";
                    sql += "`CatalogNo`= '" + escapeSqlText(CatalogNo) + "',";
                    sql += " `Vendor`='" + escapeSqlText(Vendor) + "',";
                    sql += "`Amount`= '" + amount + "',";
                    sql += " `SalvageValue`='" + SalvageValue + "',";
                    sql += " `AssetClass`='" + escapeSqlText(AssetClass) + "',";
                    sql += " `MakeModel`='" + escapeSqlText(MakeModel) + "',";
                    sql += " `ManufacturerSN`='" + escapeSqlText(ManufacturerSN) + "',";
                    sql += "`UsefullLIfeSpanYears`= '" + UsefullLIfeSpanYears + "',";
                    sql += "`Frequency`= '" + Frequency + "',";
                    sql += "`ApprDepr`='" + ApprDepr + "' , ";
                    sql += "`Remarks`='" + escapeSqlText(Remarks) + "', ";
                    sql += "`Method`='" + Method + "' , ";
                    sql += "`DatePurchased`='" + escapeSqlText(DatePurchased) + "'";
                    // The Photo assignment is appended only when a file was uploaded, so editing
                    // other fields keeps the existing picture.
                    if (isNotBlank(Photo)) {
                        sql += " ,`Photo`='" + escapeSqlText(Photo) + "' ";
                    }
                    sql += " where `ID`=" + SUID;
                    db.execute(sql);
                    // Re-posts the asset's cost journal with the new amount and purchase date.
                    AccountBasePage.updateJournal(db, user, SUID, 25, amount, DatePurchased);//updatecost accounts

                    /**
                     * reverse and remove the existing depreciation entries
                     */
                    QueryResult result = db.executeQuery("select * from `fixedassets_depre` where `AssetID`=" + SUID);
                    // Each stored JournalID must be reversed before the rows are deleted, because
                    // the delete below discards the only record of those journal ids.
                    while (result.next()) {
                        AccountBasePage.reverseJournal(db, user, result.getInt("JournalID"), SUID, 26);
                    }
                    result.close();
                    // Clearing all depreciation rows means the posted table fully replaces the old
                    // schedule rather than merging with it.
                    db.execute("delete from `fixedassets_depre` where `AssetID`=" + SUID);
                    /**
                     * prepare depreciation
                     */
                    if (ApprDepr == 1) {
                        // The two arrays pair up by index, one entry per table row rendered by the
                        // form or by its script.
                        String DepreDate[] = this.getParamValues(request, "DepreDate[]");
                        String DepAmount[] = this.getParamValues(request, "DepAmount[]");
                        if (DepreDate != null && DepreDate.length > 0) {
                            for (int i = 0; i < DepreDate.length; i++) {
                                String dateDepreciation = DepreDate[i];
                                double DepreciationAmount = parseDoubleSafe(DepAmount[i]);
                                // Rows with a blank date or a zero amount are skipped; for
                                // example, rows after the value reached zero post as 0 and create
                                // no journal.
                                if (isNotBlank(dateDepreciation) && DepreciationAmount != 0) {
                                    //contra write to journals
                                    int journalid = AccountBasePage.createJournal(db, user, SUID, 26, DepreciationAmount, dateDepreciation, translate2(user, "Depreciation") + " of " + translate2(user, "Asset") + " " + translate2(user, "with") + " ID:" + SUID);
                                    db.execute("insert into `fixedassets_depre` set `AssetID`=" + SUID
                                            + ",`DepreciationDate`='" + escapeSqlText(dateDepreciation) + "'"
                                            + ",`Amount`='" + DepreciationAmount + "'"
                                            + ",`JournalID`='" + journalid + "'");
                                }
                            }
                        }
                    }
                    logSubmission(request, db, user);
                    // A failed commit is passed to throwError with the database's last error
                    // message.
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }
                    // Logging and the success notice run only after a successful commit.
                    logActivity(request, user, db, translate2(user, "Updated") + " " + translate2(user, "Fixed") + " " + translate2(user, "Asset") + " " + translate2(user, "with") + " ID:" + SUID);
                    user.setNotice("Fixed Asset with ID: " + SUID + "  Updated ");

                    deleteTempFiles(user);

                } catch (SQLException ex) {
                    // SQL failures are logged together with the last query run; every other
                    // exception, including the validation messages above, becomes the user's
                    // error.
                    logSqlError(db.getLastQuery(), ex, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());

                }
                // The reply is appended whether the save succeeded or failed, carrying the notice
                // or the error set on the user.
                appendReply(builder, user, null);
                break;
            default: {
                // The record id comes from ID, or from SUID when ID is blank.
                String sManufacturerSN = this.getParamString(request, ("ID"));
                if (isBlank(sManufacturerSN)) {
                    sManufacturerSN = getParam(request, ("SUID"));
                }

                // The filter always selects by ID and, for users without access id 35, also by the
                // user's own location, so other locations' assets are not found.
                Map<String, String> filter = new HashMap();
                filter.put("ID", escapeSqlText(sManufacturerSN));
                if (!user.hasAccessId(35)) {
                    filter.put("LocationID", "" + user.getLocationId());
                }
                QueryResult result = db.executeQuery("SELECT " + SqlQueries.buildFixedAssetQuery(filter));
                result.next();
                // A missing row or one with Status 0 produces the not-found error.
                if (isBlank(result.getString("ID")) || result.getInt("Status") == 0) {
                    user.setError("Fixed Asset Record Not Found, Or you cannot edit this Fixed Assets Record");
                    appendMessages(builder, user);
                    result.close();
                    finishResponse(response, builder);
                }

                // The form posts rpMode 5 as multipart so that the Photo file can travel with the
                // fields.
                writeDataEntryForm(builder, user, formId, new String[]{
                    "rpMode", "5",
                    "enctype", "multipart/form-data"});
                appendString(builder, "<div id=\"" + formId + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul class=\"nav nav-tabs\" >"
                        + "<li class=\"active\"><a href=\"#" + formId + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + translateLabel(user, "Asset Information") + "</span></a></li> "
                        + "<li><a href=\"#" + formId + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + translateLabel(user, "Cost and Depreciation") + "</span></a></li> "
                        + "<li><a href=\"#" + formId + "tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + translateLabel(user, "Picture") + "</span></a></li> "
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                        + "");
                appendString(builder, "     <div id=\"" + formId + "tab1\" class=\"tab-pane active\">");
                renderReadonlyInput(builder, user, "SUID", result.getString("ID"), translateLabel(user, "Fixed Asset") + "-ID");
                renderLocationSelect(builder, user, result.getString("LocationID"));
                renderDeptSelect(builder, user, result.getString("DeptID"), null);
                renderTextInput(builder, user, "CatalogNo", result.getString("CatalogNo"), translateLabel(user, "Catalog No") + " (eg COY/LOCA/COMP/123)");
                renderTextInput(builder, user, "AssetClass", result.getString("AssetClass"), translateLabel(user, "Classification(eg Computers,Buildings)"));
                renderTextInput(builder, user, "MakeModel", result.getString("MakeModel"), translateLabel(user, "Make Model") + "(e.g LG Plasma TV L23456)");
                renderTextInput(builder, user, "ManufacturerSN", result.getString("ManufacturerSN"), translateLabel(user, "Manufacturer's Serial Number/Barcode"), formId + "ManufacturerSN");
                // Pressing Enter (key code 13) in the serial-number field, as a barcode scanner
                // does, is prevented from submitting the form.
                appendString(builder, "<script> $('#" + formId + "ManufacturerSN').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>");
                renderTextInput(builder, user, "Vendor", result.getString("Vendor"), translateLabel(user, "Vendor/Supplier"));
                renderTextArea(builder, user, "Remarks", result.getString("Remarks"), translateLabel(user, "Remarks"), null, false, new String[]{"rows", "2", "maxlength", "150"});
                appendString(builder, "       </div><div id=\"" + formId + "tab2\" class=\"tab-pane\">");
                String datepur = result.getString("DatePurchased");
                // A blank purchase date is replaced by "-1" before it reaches convertDateFromZone.
                if (isBlank(datepur)) {
                    datepur = "-1";
                }
                renderDateDropdown(builder, user, "DatePurchased", convertDateFromZone(user.timeZoneOffset, datepur, getTimePart(result.getString("DateTime"))), formatTimeWithPattern(user.timeZoneOffset, getTimePart(result.getString("DateTime"))), translateLabel(user, "Date Purchased"));

                // Changing the cost, salvage, life span, frequency or method calls createdates,
                // which rebuilds the whole schedule table.
                writeDatalistFormGroup(builder, user, "Amount", result.getDouble("Amount") + "", user.getCurrencyHtmlEntity(), translateLabel(user, "Acquisition Cost(Amount)"), true, formId, new String[]{
                    "id", formId + "Amount",
                    "onchange", "pU.ps." + formId + ".createdates()"});

                // Choosing No hides the depreciation section and Yes shows it again; the server
                // ignores the table rows when ApprDepr is 0.
                writeFormGroupField(builder, user, translateLabel(user, "Value Depreciates"),
                        "     <select class=\"form-control\" name=\"ApprDepr\" onchange=\"if(this.value==0)$('#" + formId + "depreciationinfo').hide();else $('#" + formId + "depreciationinfo').show();\">"
                        + "<option value=\"0\"" + (result.getInt("ApprDepr") == 0 ? " selected" : "") + " >" + translateLabel(user, "No") + "</option>"
                        + "<option value=\"1\" " + (result.getInt("ApprDepr") == 1 ? " selected" : "") + " >" + translateLabel(user, "Yes") + "</option>"
                        + "     </select>");
                // The section starts hidden for assets stored with ApprDepr 0.
                appendString(builder, "<div id=\"" + formId + "depreciationinfo\" style=\"" + (result.getInt("ApprDepr") == 0 ? "display:none;" : "") + "\">");
                writeDatalistFormGroup(builder, user, "SalvageValue", result.getDouble("SalvageValue") + "", user.getCurrencyHtmlEntity(), translateLabel(user, "Salvage Value"), true, formId, new String[]{
                    "id", formId + "SalvageValue",
                    "onchange", "pU.ps." + formId + ".createdates()"});
                renderLabeledInput(builder, user, false, translateLabel(user, "Usefull Life Span in years"), 2,
                        new String[]{
                            "name", "UsefullLIfeSpanYears",
                            "type", "number",
                            "value", result.getString("UsefullLIfeSpanYears"),
                            "id", formId + "UsefullLIfeSpanYears",
                            "onchange", "pU.ps." + formId + ".createdates()"
                        });
                // Frequency 1 is yearly and 12 is monthly; the script multiplies it by the life
                // span, so 5 years monthly gives 60 rows.
                writeFormGroupField(builder, user, translateLabel(user, "Depreciation Frequency"),
                        "     <select class=\"form-control\" name=\"Frequency\" id=\"" + formId + "Frequency\" onchange=\"pU.ps." + formId + ".createdates()\">"
                        + "<option value=\"1\" " + (result.getInt("Frequency") == 1 ? " selected" : "") + " >" + translateLabel(user, "Yearly") + "</option>"
                        + "<option value=\"12\" " + (result.getInt("Frequency") == 12 ? " selected" : "") + " >" + translateLabel(user, "Monthly") + "</option>"
                        + "     </select>");

                // Method values reach the script switch: 0 is straight line, 2 calls DDB with
                // factor 2 and 3 is sum-of-years digits. The DDB helper sets the rate to factor
                // divided by life, then repeats period times, taking rate times the remaining cost
                // and capping each step so the cost does not drop below salvage. For cost 1000,
                // salvage 100, life 5 and factor 2 the rate is 0.4, giving 400, 240 and then 144
                // for periods 1 to 3.
                writeFormGroupField(builder, user, translateLabel(user, "Depreciation Method"),
                        "     <select class=\"form-control\" name=\"Method\"  id=\"" + formId + "Method\" onchange=\"pU.ps." + formId + ".createdates()\" >"
                        + "<option value=\"-1\" " + (result.getInt("Method") == -1 ? " selected" : "") + " >" + translateLabel(user, "Manual Entry") + "</option>"
                        + "<option value=\"0\" " + (result.getInt("Method") == 0 ? " selected" : "") + " >SLN(Straight Line Depreciation)</option>"
                        + "<option value=\"2\" " + (result.getInt("Method") == 2 ? " selected" : "") + ">DDB (Double Declining Balance)</option>"
                        + "<option value=\"3\" " + (result.getInt("Method") == 3 ? " selected" : "") + ">SYD (Sum-of-years Digits Depreciation)</option>"
                        + "     </select>");
                appendString(builder, "<div class=\"callout callout-info\" ><p>" + translateLabel(user, "Below is the Depreciation Chart") + "<br/> You can make changes to the date or depreciation amount to match as needed</p>" + "</div>");
                appendString(builder, "<table id=\"" + formId + "table1\" class=\"table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + translateLabel(user, "SN") + "</th>"
                        + "<th>" + translateLabel(user, "Date") + "</th>"
                        + "<th>" + translateLabel(user, "Depreciation") + "</th>"
                        + "<th>" + translateLabel(user, "Value Left") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
                // Stored rows are shown in query order, with a running value left that starts at
                // the acquisition cost.
                QueryResult depres = db.executeQuery("select * from `fixedassets_depre` where `AssetID`=" + result.getString("ID"));
                int ser = 0;
                double valueLeft = result.getDouble("Amount");
                while (depres.next()) {
                    // For example, an Amount of 1000 with rows of 200 and 300 shows 800 and then
                    // 500 as value left.
                    valueLeft = valueLeft - depres.getDouble("Amount");
                    // Each amount input calls amountchange, which sets its row's value left to the
                    // previous row's value left (or to the cost for the first row) minus the new
                    // amount. It then recurses into the next row's amount input so that every
                    // later row is recomputed in turn.
                    appendString(builder, "<tr>"
                            + "<td>" + (++ser) + "</td>"
                            + "<td><input type='date' name='DepreDate[]' value='" + depres.getString("DepreciationDate") + "' /></td>"
                            + "<td><input type='number' name='DepAmount[]' value='" + depres.getString("Amount") + "' onchange='pU.ps." + formId + ".amountchange(this)' /></td>"
                            + "<td>" + formatDouble(valueLeft) + "</td>"
                            + "</tr>");
                }
                depres.close();
                // createdates stops when the cost or the life is zero. Otherwise it empties the
                // table and builds one row per period, dating each row from the purchase date plus
                // (period+1) months when monthly or years when yearly. Straight line spreads cost
                // minus salvage evenly: 1000 and 100 over 3 periods gives 300 each. Sum-of-years
                // gives 450, 300 and 150 for the same values. Once the remaining value is zero,
                // later rows get 0.
                appendString(builder, "</tbody></table><script type=\"text/javascript\"> "
                        + " pU.ps." + formId + ".createdates=function(){"
                        + " var method=$$$('" + formId + "Method')*1;"
                        + "if(method==-2) return;"
                        + " var $cost=filter($$$('" + formId + "Amount'))*1;"
                        + " var $salvage=filter($$$('" + formId + "SalvageValue'))*1;"
                        + " if($cost==0) return;"
                        + "var year=$$$('" + formId + "UsefullLIfeSpanYears')*1;"
                        + " if(year==0) return;"
                        + "var tabl=$('#" + formId + "table1 >tbody');"
                        + "tabl.empty();"
                        + "var months=$$$('" + formId + "Frequency')*1;"
                        + "var $life=year*months;"
                        + "var StartDate=$('#" + formId + "regeditform').find(\"input[datepicker='1']\").val();"
                        + " var $remain=$cost;"
                        + " var $per=0;"
                        + "for($per=0;$per<$life;$per++)"
                        + "{"
                        + "var depre=0;"
                        + "var ddate=StartDate;"
                        + "if(months==12) ddate=pU.moment(StartDate).add($per+1,'month').format('YYYY-MM-DD');"
                        + " else ddate=pU.moment(StartDate).add($per+1,'year').format('YYYY-MM-DD');"
                        + "switch(method){"
                        + "case 0:"
                        + "       depre = ($cost - $salvage) / $life;"
                        + " break;"
                        + "case 1:"
                        + "       depre = pU.ps." + formId + ".DDB($cost, $salvage, $life, $per+1,1);"
                        + " break;"
                        + "case 2:"
                        + "       depre = pU.ps." + formId + ".DDB($cost, $salvage, $life, $per+1,2);"
                        + " break;"
                        + "case 3:"
                        + "      depre = ( ($cost - $salvage) * ($life - ($per+1) + 1) * 2 ) / ($life * (1 + $life));"
                        + " break;"
                        + "case -1:"
                        + "default:"
                        + "break;"
                        + "}"
                        + "depre=todecimal(depre,0);"
                        + "if($remain==0) depre=0;"
                        + "$remain=$remain-depre;"
                        + "tabl.append(\"<tr><td>\"+($per+1)+\"</td><td><input type='date' name='DepreDate[]' value='\"+ddate+\"' /></td><td><input type='number' name='DepAmount[]' value='\"+depre+\"' onchange='pU.ps." + formId + ".amountchange(this)' /></td><td>\"+$remain+\"</td></tr>\");"
                        + "}"
                        + "};\n"
                        + "  pU.ps." + formId + ".amountchange=function(ele){"
                        + "         var val=filter($(ele).val());"
                        + "         var pare=$(ele).parent().parent();"
                        + "         var left=0;"
                        + "          if(pare.prev().length > 0) left=pare.prev().children().last().text()*1;"
                        + "          else left=filter($$$('" + formId + "Amount'))*1;                                    "
                        + "          pare.children().last().text(left-val);"
                        + "         if(pare.next().length > 0) pU.ps." + formId + ".amountchange(pare.next().children().eq(2).children().eq(0)[0]);"
                        + "};\n"
                        + "  pU.ps." + formId + ".DDB=function($cost, $salvage, $life, $period,$factor){"
                        + "      var $x = 0;"
                        + "      var $n = 0;"
                        + "      var $xs = 0;"
                        + "      var $percent = $factor * ( ($cost / $life)/$cost);"
                        + "          while ($period > $n) {"
                        + "              $x = $percent * $cost;"
                        + "              if (($cost - $x) < $salvage) $x = $cost- $salvage;"
                        + "              if ($x < 0) $x = 0;"
                        + "              $cost -= $x;"
                        + "              $xs+=$x;"
                        + "              $n++;"
                        + "          }"
                        + "      return $x;"
                        + "};"
                        + "</script> \n"
                        + "</div>");
                // The third tab holds the picture upload.
                appendString(builder, "</div><div id=\"" + formId + "tab3\" class=\"tab-pane\">");
                // An existing photo is previewed through getClientRes using the stored Photo id;
                // with no photo the preview is empty.
                renderImageUpload(builder, user, "Photo", (isNotBlank(result.getString("Photo")) ? "getClientRes?ID=" + result.getString("Photo") : ""), translateLabel(user, "Picture") + " (.jpg, .gif, .png)", null, new String[0]);
                appendString(builder, "</div></div></div>");
                writeDefaultFormControls(builder, user, formId);
                // The record cursor stays open until the whole form has been rendered, because
                // every tab reads from it.
                result.close();

                break;
            }
        }

        // Both the save reply and the form go out through renderResponse, which also receives the
        // mode.
        renderResponse(request, response, db, user, translateLabel(user, "Edit  Fixed Asset"), builder, mode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserEdit";
    }

    // Returns null for null input. Otherwise it doubles backslashes first and single quotes
    // second, so it's becomes it''s and one backslash becomes two. Reversing that order would
    // double the backslashes that were just added.
    private static String escapeSqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
