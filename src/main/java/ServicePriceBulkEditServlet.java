/*
 * Bulk-edits service prices in two ways. The default mode renders a two-tab form: the first tab
 * picks a percentage or fixed-amount change, narrowed by category when product attributes are
 * enabled, and the second lists every active service with a blank New Price box that a browser
 * script can fill from a CSV file. Modes 4 and 5 apply a submission: when both PercentAction and
 * Percent are present, one UPDATE changes every service or only those in the chosen categories.
 * Otherwise the parallel `SUID[]` and `NewPrice[]` arrays are applied row by row inside a
 * transaction. Modes 1 to 3 do nothing, and the outcome is reported through `userContext` notices
 * and errors.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_ServPriceEditBulk", urlPatterns = {"/Admin_ServPriceEditBulk", "/Admin_ServPriceEditBulk.jsp"})
public class ServicePriceBulkEditServlet extends BankedCashServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase dbA, final UserContext userContext) {
        renderPage( request, response, userContext, dbA);

        //check module permissions
        hasModuleAccess(request, userContext, dbA, "1", true);
        // Module access is checked for both "1" and "2" before any mode runs, and the return
        // values are not used here.
        hasModuleAccess(request, userContext, dbA, "2", true);

        final String scriptName = getScriptName(request);
        // `UpdateQuery` is declared outside the try so the generic catch can debug-log the last
        // statement built.
        String UpdateQuery = "";
        final StringBuilder output = new StringBuilder();
        final int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {

            case 1:
            case 2:
            case 3:
                //Do nothing
                break;

            case 4:
            case 5:
                try {
                    // The configuration is loaded before `getSettingInt` is consulted below.
                    loadConfiguration(request, dbA, userContext);
                    // The branch depends on whether both fields are present. Clicking the second
                    // tab's label clears PercentAction in the browser, so a submit from that tab
                    // takes the per-row path.
                    if (isNotBlank(getParam(request, "PercentAction"))
                            && isNotBlank(getParam(request, "Percent"))) {
                        final int PercentAction = getAbsIntValue(request, "PercentAction");
                        final int Percent = getAbsIntValue(request, "Percent");

                        // If either the action or the amount is 0, an exception is thrown, and its
                        // message becomes the user-facing error in the catch below.
                        if (PercentAction == 0 || Percent == 0) {
                            throw new Exception("Percentage value/Fixed Amount not specified");
                        }

                        String CategoryID = "";
                        // CategoryID is read only when UseProductsAttributes is 1. Otherwise it
                        // stays "" and the update covers every row in `services`.
                        if (userContext.getSettingInt("UseProductsAttributes") == 1) {
                            CategoryID = getHtmlEscapedParam(request, "CategoryID");
                        }
                        // the category ids go unquoted into the SQL, so only digits and commas are accepted
                        if (CategoryID != null && !CategoryID.matches("[0-9,\\s]*")) {
                            throw new Exception("Invalid category");
                        }
                        String action = "";
                        String updateSql = "";
                        switch (PercentAction) {

                            case 1:
                                action = "Increased by " + Percent + "% ";
                                // MySQL `/` gives a decimal result, so 10/100 is 0.1 and not 0.
                                // For example, Percent 10 on a price of 50 gives 50 + 0.1*50 = 55,
                                // and action 2 gives 45.
                                updateSql = " `services`.`Price` = `services`.`Price` + ((" + Percent + "/100)*`services`.`Price`) ";
                                break;
                            case 2:
                                action = "Decreased by " + Percent + "% ";
                                updateSql = " `services`.`Price` = `services`.`Price` - ((" + Percent + "/100)*`services`.`Price`) ";
                                break;
                            case 3:
                                action = "Increased by " + Percent + " ";
                                // The fixed amounts add or subtract Percent directly, so 5 turns
                                // 50 into 55 (action 3) or 45 (action 4).
                                updateSql = " `services`.`Price` = `services`.`Price` + " + Percent + " ";
                                break;
                            case 4:
                                action = "Decreased by " + Percent + " ";
                                updateSql = " `services`.`Price` = `services`.`Price` - " + Percent + " ";
                                break;
                        }

                        if (isNotBlank(CategoryID)) {
                            // The category list is prefixed with 0 inside IN, so "3,7" becomes `in
                            // (0,3,7)`. Services match through the join on CategoryID.
                            UpdateQuery = "UPDATE `services`,`categories` SET " + updateSql
                                    + " WHERE `services`.`CategoryID` = `categories`.`CategoryID`" + " and `categories`.`CategoryID` in (0," + CategoryID + ")";
                            // This path issues a single statement with no `begin`/`commit`, unlike
                            // the per-row path.
                            dbA.executeUpdate(UpdateQuery);
                        } else {
                            UpdateQuery = "UPDATE `services` SET " + updateSql;
                            dbA.executeUpdate(UpdateQuery);
                        }
                        //message
                        logActivity(request, userContext, dbA, action + translate2(userContext, "Price") + " of all " + userContext.getServiceLabel());
                        // The same action text is logged and then shown to the user as the notice.
                        userContext.setNotice(translateLabel(userContext, "Price") + " of all " + userContext.getServiceLabel() + " " + action);
                    } else {
                        int serviceChanged = 0;
                        // The two arrays are paired by index. The form emits one hidden `SUID[]`
                        // and one `NewPrice[]` input per row, in the same order.
                        final String Ids[] = getParamValues(request, "SUID[]");
                        final String PArr[] = getParamValues(request, "NewPrice[]");
                        if (Ids != null && Ids.length > 0) {
                            // The transaction opens before the first update. Every exception
                            // thrown below bypasses the commit.
                            dbA.begin();
                            int maxRow = 0;
                            for (maxRow = 0; maxRow < Ids.length; maxRow++) {
                                // A blank price skips the row before parsing. After parsing, a row
                                // with ID 0 or a price of 0 or less is also skipped. For example,
                                // SUID "12" with NewPrice "19.5" gives `UPDATE services SET Price
                                // = 19.5 WHERE ID =12`.
                                final int ID = parseIntSafe(Ids[maxRow]);
                                //Only if price specified
                                if (isBlank(PArr[maxRow])) {
                                    continue;
                                }
                                final double Price = parseDoubleSafe(PArr[maxRow]);
                                if (ID != 0 && !(Price <= 0)) {
                                    UpdateQuery = "UPDATE `services` SET `Price` = "
                                            + Price + " " + " WHERE `ID` =" + ID + " ";
                                    dbA.executeUpdate(UpdateQuery);
                                    serviceChanged++;
                                    logActivity(request, userContext, dbA,
                                            translate2(userContext, "Changed") + " " + translate2(userContext, "Price")
                                            + " " + translate2(userContext, "of") + " " + userContext.getServiceLabel() + " ID: " + ID + " " + translate2(userContext, "to") + " :"
                                            + Price);
                                }
                            }
                            // If no row passed the checks, this throws before `logSubmission` and
                            // `commit` run.
                            if (serviceChanged == 0) {
                                throw new Exception("No price was changed check your entries");
                            }
                            logSubmission(request, dbA, userContext);
                            // When `commit` returns false, the database's last error is raised
                            // through `throwError`.
                            if (!dbA.commit()) {
                                throwError(dbA.getLastError());
                            }
                            userContext.setNotice("Bulk Price Change Done " );
                        } else {
                            throw new Exception("No record provided");
                        }
                    }
                } catch (SQLException e) {
                    // `SQLException` must be caught before the general `Exception`, because Java
                    // rejects a subclass catch placed after its superclass. This handler logs the
                    // failing query.
                    logSqlError( dbA.getLastQuery(),e, userContext, getServletName());
                } catch (Exception e) {
                    // Any other failure, including the validation messages above, is shown as the
                    // user error together with a debug log of the last statement.
                    userContext.setError(e.getMessage());
                    debugLog(userContext, (Object) UpdateQuery);
                }
                // The reply is appended whether the request succeeded or failed.
                appendReply(output, userContext,null);
                break;
            default:
                // The form posts with rpMode 4 and registers `resetform` to run after a form
                // reset.
                writeDataEntryForm(output, userContext, scriptName,
                        new String[]{"rpMode", "4", "onpostformreset",
                            "pU.ps." + scriptName + ".resetform"});

                // The first tab covers all services. The second tab's label clears the
                // PercentAction select, which routes its submit to the per-row branch.
                appendString(output, "<div id=\"" + scriptName + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul  class=\"nav nav-tabs\">"
                        + "<li  class=\"active\"><a href=\"#" + scriptName + "tab1\" data-toggle=\"tab\" "
                        + "aria-expanded=\"true\" class=\"noaclickevent\"><span>" + translateLabel(userContext, "All " + userContext.getServiceLabel() + "") + "</span></a></li> "
                        + "<li ><a href=\"#" + scriptName + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span onclick=\"$$('" + scriptName + "PercentAction').value=''\">" + translateLabel(userContext, "Specific ") + userContext.getServiceLabel() + "</span></a></li> "
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                        + "");

                appendString(output, "     <div id=\"" + scriptName + "tab1\" class=\"tab-pane active\">");

                // The option values 1 to 4 match the PercentAction cases. The blank "Select"
                // option leaves the field empty, which also leads to the per-row branch.
                writeFormGroupField(output, userContext, translateLabel(userContext, "Action"),
                        "<select class=\"form-control\"  name=\"PercentAction\" id=\"" + scriptName + "PercentAction\" >"
                        + "<option value=\"\" selected>" + translateLabel(userContext, "Select") + "</option>"
                        + "<option value=\"1\" >" + translateLabel(userContext, "Increase Price By Percentage") + "</option>"
                        + "<option value=\"2\">" + translateLabel(userContext, "Decrease Price By Percentage") + "</option>"
                        + "<option value=\"3\" >" + translateLabel(userContext, "Increase Price By Fixed Amount") + "</option>"
                        + "<option value=\"4\">" + translateLabel(userContext, "Decrease Price By Fixed Amount") + "</option>"
                        + "     </select>");
                renderIntegerInput(output, userContext, "Percent", "", "Percentage/Fixed Amount");

                if (userContext.getSettingInt("UseProductsAttributes") == 1) {
                    appendString(output, "<div class=\"callout callout-info\">"
                            + "<p>" + translateLabel(userContext, "You can narrow the items to be updated  by specifying ") + userContext.getCategoryLabel() + "</p>"
                            + "</div>"
                    );
                    // The category picker appears under the same UseProductsAttributes condition
                    // that governs reading CategoryID on submit.
                    writeProductCategoryPicker(output, scriptName, userContext, true, true);
                }

                appendString(output, "</div>"
                        + "<div id=\"" + scriptName + "tab2\" class=\"tab-pane\">"
                        + "<div id=\"" + scriptName + "records\"> "
                );

                // Every service with Status 1 is listed in one table, without paging.
                QueryResult rs = dbA.runQuery("SELECT * from `services` where `Status`=1");
                appendString(output, "<div class=\"callout callout-info\">"
                        + "<p>" + translateLabel(userContext, "Only enter new price for the records you want to change") + "</p>"
                        + "</div>"
                        + "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + translateLabel(userContext, userContext.getServiceLabel()) + " ID</th><th>" + translateLabel(userContext, "Name") + "</th>"
                        + "<th>" + translateLabel(userContext, "Price") + "</th><th>" + translateLabel(userContext, "New Price") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>"
                );

                for (; rs.next();) {
                    // The `serviceid<scriptName>='S<ID>'` attribute is the key the CSV loader uses
                    // to find a row's New Price box. Name is escaped, while ID is inserted as
                    // read.
                    appendString(output, "<tr>"
                            + "<td>" + rs.getString("ID")
                            + "<input name='SUID[]' value='" + rs.getString("ID") + "' type='hidden'>"
                            + "</td>"
                            + "<td>" + escapeMarkup(rs.getString("Name")) + "</td>"
                            + "<td>" + formatDoubleWithPrefix(rs.getDouble("Price"),userContext.getCurrencyHtmlEntity()) + "</td>"
                            + "<td><input serviceid" + scriptName + "='S" + rs.getString("ID") + "' name='NewPrice[]' class=\"inlineeditor inlineeditor2 priceentry\" ></td>"
                            + "</tr>"
                    );
                }
                appendString(output, "</tbody></table></div>");
                rs.close();

                // This script sits inside the second tab and shows the CSV upload block once the
                // table is emitted. `resetform` hides it again.
                appendString(output, "<script> $('#" + scriptName + "csvfileinputlabel').show();</script>"
                        + "</div>");

                appendString(output, "<div id=\"" + scriptName + "csvfileinputlabel\" class=\"p10 m10\" style=\"display:none;\">");
                appendString(output, "<div class=\"form-group no-margin-bottom\">"
                        + translateLabel(userContext, "Load Prices from a CSV( " + userContext.getServiceLabel() + "-ID, Price ) file") + ""
                        + "</div>");
                appendString(output, "<div class=\"form-group\">"
                        + "<input class=\"form-control\" type=\"file\" id=\"" + scriptName + "csvfileinput\" />"
                        + "</div>");
                appendString(output, "</div>");
                appendString(output, "</div></div></div>");

                // The script reads the first chosen file as text. Each non-empty line is split on
                // ',', and the first space and first double quote are removed from each of the
                // first two columns, since JavaScript `replace` with a string changes only the
                // first match. A row's box is filled only when the ID is above 0 and the price is
                // 0 or more. For example, the line `12, 19.50` puts 19.50 in box S12. Lines that
                // throw, such as those without a comma, are skipped by the empty catch. Browsers
                // without the File API get the upload block removed.
                appendString(output, "<script>  pU.ps." + scriptName + ".resetform=function()\n"
                        + "{\n"
                        + "\t$(\"#" + scriptName + "csvfileinputlabel\").hide();\n"
                        + "};\n"
                        + "   pU.ps." + scriptName + ".readSingleFile=function(evt) {\n"
                        + "    //Retrieve the first (and only!) File from the FileList object\n"
                        + "    var f = evt.target.files[0]; \n"
                        + "\tif (!f) {\n"
                        + "        alert(\"Failed to load file\");\n"
                        + "    } "
                        + "else \n"
                        + "   {\n"
                        + "      var r = new FileReader();\n"
                        + "      r.onload = function(e) { \n"
                        + "\t      var contents = e.target.result;\n"
                        + "pU.ps." + scriptName + ".loadstockfromserviceidcsv(contents);\n"
                        + "      }\n"
                        + "     r.readAsText(f);\n"
                        + "    } \n"
                        + "  };\n"
                        + " pU.ps." + scriptName + ".loadstockfromserviceidcsv=function(csvdata)"
                        + "{\n"
                        + "var   datarow=csvdata.split('\\n');\n"
                        + "var  tlen=datarow.length;\n"
                        + " var i=0;\n"
                        + "for(i=0;i<tlen;i++)\n"
                        + "{\n"
                        + "   try{\n"
                        + "if (datarow[i]=='') continue;"
                        + "      var datac=datarow[i].split(',');\n"
                        + "datac[0]=datac[0].replace(' ','');\n"
                        + "datac[0]=datac[0].replace('\"','');\n"
                        + "datac[1]=datac[1].replace(' ','');\n"
                        + "datac[1]=datac[1].replace('\"','');\n"
                        + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>=0)"
                        + "{"
                        + "var ele=$('input[serviceid" + scriptName + "=S'+datac[0]+']').eq(0)[0];"
                        + "if(ele){"
                        + "ele.value=datac[1];"
                        + "}"
                        + "}"
                        + "  }catch(exception){\n"
                        + "   }\n"
                        + "}\n"
                        + "};\n"
                        + "// Check for the various File API support.\n"
                        + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
                        + "\t    document.getElementById('" + scriptName + "csvfileinput').addEventListener('change', pU.ps." + scriptName + ".readSingleFile, false);\n"
                        + "} else {\n"
                        + "$('#" + scriptName + "csvfileinputlabel').remove();"
                        + "};\n"
                        + "</script>"
                        + "");

                // The default form controls are appended after the script.
                writeDefaultFormControls(output, userContext, scriptName);
                break;

        }

        //Before Rendering
        renderResponse(request, response, dbA, userContext,
                translateLabel(userContext, "Do Bulk " + userContext.getServiceLabel() + " Price Edit"),
                output, rpMode);
    }

    // A null value is returned as null. Otherwise &, <, >, " and ' become entities, so "O'Neil"
    // becomes "O&#39;Neil".
    private static String escapeMarkup(final String value) {
        if (value == null) {
            return value;
        }
        // The buffer starts at the input length and grows when entities lengthen the text.
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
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
        return "Servlet/Page Admin_ServPriceEditBulk";
    }
}
