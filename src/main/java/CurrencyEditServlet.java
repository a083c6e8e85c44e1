/*
 * Adds or edits one row of the currency table. A request without rpMode 1 to 5 renders a form,
 * filled from the row named by the ID parameter when one is given, that posts back with rpMode 5.
 * The save branch inserts when an add parameter is present and otherwise updates the row with that
 * ID. Add mode survives the round trip because the form re-emits add as a hidden field, and the ID
 * travels in a hidden field as well.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Edits system Currency
 */
@WebServlet(
    name = "Admin_Sett_CurrencyEdit",
    urlPatterns = {"/Admin_Sett_CurrencyEdit", "/Admin_Sett_CurrencyEdit.jsp"}
)
public class CurrencyEditServlet extends BaseServlet {

        @Override
        public void processRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, MySqlDatabase maindb, UserContext userContext) {
            renderPage(httpRequest, httpResponse, userContext, maindb);
            
            //check if allowed to use module
            hasModuleAccess(httpRequest, userContext, maindb, "77", true);
            QueryResult rs;
            String sql;
            String scriptName = getScriptName(httpRequest);
            
            StringBuilder sb = new StringBuilder();
            int rpMode = getIntParam(httpRequest, "rpMode");
            boolean addMode = false;
            // Any non-null add parameter switches both the form and the save to add mode. An
            // example is the list page's link with add=1.
            if (isNotNullString(this.getParamText(httpRequest, "add"))) { addMode = true; };
            String ID = "";
            String Name = "";
            String Word = "";
            String HtmlEntity = "";
            String Country = "";
            // These defaults stand when the form opens without an ID, giving blank fields and a
            // rate of 1.
            float ToGCRate = 1;
            switch (rpMode) {
                case 1: { break; }
                case 2: { break;  }
                case 3: { break;  }
                case 4:
                case 5: { 
                    try {
                    checkResubmission(httpRequest, maindb, userContext);
                    ID = this.getHtmlEscapedParam(httpRequest, "ID");
                    Name = this.getHtmlEscapedParam(httpRequest, "Name");
                    Word = this.getHtmlEscapedParam(httpRequest, "Word");
                    HtmlEntity = this.getHtmlEscapedParam(httpRequest, "HtmlEntity");
                    Country = this.getHtmlEscapedParam(httpRequest, "Country");
                    ToGCRate = 1.0F;
                    // The currency whose ID is "0" is saved with a rate of 1.0, and ToGCRate is
                    // never read for it. The form likewise renders no rate input for that ID.
                    if (!(equalsIgnoreCaseNullable(ID, "0"))) {
                        ToGCRate = this.getAbsFloatValue(httpRequest, "ToGCRate");
                    }
                    if (addMode) {
                        sql = "insert into `currency`  set"
                                + "`Name`='" + Name + "'"
                                + " ,`Word`='" + Word + "'"
                                + " ,`HtmlEntity`='" + HtmlEntity + "'"
                                + " ,`Country`='" + Country + "'"
                                + " ,`ToGCRate`='" + ToGCRate + "'"
                                + " ";
                        maindb.executeUpdate(sql);
                        // After an insert, ID becomes the generated key, so the log entry and the
                        // notice name the new record instead of the posted ID value.
                        ID = maindb.getLastInsertId() + "";
                    } else {
                        sql = "update `currency`  set"
                                + "`Name`='" + Name + "'"
                                + " ,`Word`='" + Word + "'"
                                + " ,`HtmlEntity`='" + HtmlEntity + "'"
                                + " ,`Country`='" + Country + "'"
                                + " ,`ToGCRate`='" + ToGCRate + "' "
                                + " where `ID`=" + Long.parseLong(ID.trim()) + "";
                        maindb.executeUpdate(sql);
                        // Only the update path runs this, not the insert. With no WHERE, it sets
                        // Widerelogin to 1 on every row of the session table.
                        sql = "update `session` set `Widerelogin`=1 ";
                        maindb.executeUpdate(sql);
                }
                this.logSubmission(httpRequest, maindb, userContext);
                // The same addMode flag chooses "Registered" or "Updated" here and "saved" or
                // "updated" in the notice.
                this.logActivity(httpRequest, userContext, maindb, ((addMode ? translate2(userContext, "Registered") : translate2(userContext, "Updated")) + " " + translate2(userContext, "Currency") + " " + translate2(userContext, "Record") + " " + translate2(userContext, "with") + " ID:" + ID));
                userContext.setNotice(translateLabel(userContext, "Currency") + " " + translateLabel(userContext, "Record") + " " + translateLabel(userContext, "with") + " ID:" + ID + " " + (addMode ? translateLabel(userContext, "saved") : translateLabel(userContext, "updated")));
                } catch (SQLException e) {
                     this.logSqlError(maindb.getLastQuery(), e, userContext, getServletName());
                } catch (Exception ex) {
                    userContext.setError(ex.getMessage());
                }
                this.appendReply(sb, userContext, null);
                break; 
                }
                default:{
                    // A missing or empty ID keeps the defaults and gives a blank add form. Any
                    // other value must parse as a long and selects the row to edit.
                    ID = this.getSanitizedParam(httpRequest, "ID");
                    if (ID != null && !ID.isEmpty()) {
                        sql = "SELECT * FROM `currency` where  `ID`=" + Long.parseLong(ID.trim());
                        rs = maindb.runQuery(sql);
                        rs.next();
                        Name = rs.getString("Name");
                        Word = rs.getString("Word");
                        HtmlEntity = rs.getString("HtmlEntity");
                        Country = rs.getString("Country");
                        ToGCRate = rs.getFloat("ToGCRate");
                        rs.close();
                    }
                    this.writeDataEntryForm(sb, userContext, scriptName, new String[]{"rpMode", "5"});
                    this.renderHiddenField(sb, userContext, "ID", ID);
                    // Name is capped at three characters. On blur it is copied into the span with
                    // id scriptName plus "Curname" in the rate row, so typing "USD" makes that row
                    // read "1 USD = ...".
                    this.renderLabeledInput(sb, userContext, true, 
                            "ISO-" + translateLabel(userContext, "Name") + " ( " + translateLabel(userContext, "e.g.") + " NGN )", 
                            "name", "Name", "value", Name, "maxlength", "3", "onblur", 
                            "$('#" + scriptName + "Curname').text(this.value)");
                    this.renderRequiredTextInput(sb, userContext, "Word", Word, 
                            translateLabel(userContext, "Word") + " ( " + translateLabel(userContext, "e.g.") + " " + translateLabel(userContext, "Naira") + " )");
                    this.renderRequiredTextInput(sb, userContext, "HtmlEntity", HtmlEntity, 
                            translateLabel(userContext, "Symbol") + "( " + translateLabel(userContext, "e.g.") + " N )");
                    this.renderRequiredTextInput(sb, userContext, "Country", Country, 
                            translateLabel(userContext, "Country") + "( " + translateLabel(userContext, "e.g.") + " Nigeria )");
                    if (!(equalsIgnoreCaseNullable(ID, "0"))) {
                        this.writeFormGroupField(sb, userContext, 
                                translateLabel(userContext, "Conversion") + " " + translateLabel(userContext, "Rate"), 
                                "1  <span id=\"" + scriptName + "Curname\">" + Name + "</span> = <input name=\"ToGCRate\" required=\"required\"  type=\"text\"  value=\"" + formatNumber((double) ToGCRate, 6) + "\"  />  " + userContext.getCurrencyName());
                    }
                    // Re-emits add=1 in add mode so that the posted form takes the insert path.
                    this.appendString(sb, "" + (addMode ? "<input type='hidden' name='add' value='1'/>" : ""));
                    this.writeDefaultFormControls(sb, userContext, scriptName);
                    break;
                }
            }
            
            // Render the final response
            this.renderResponse(httpRequest, httpResponse, maindb, userContext, 
                    ((addMode ? translateLabel(userContext, "Register") : translateLabel(userContext, "Edit")) + " " + translateLabel(userContext, "Currency") + " " 
                            + translateLabel(userContext, "and") + " " + translateLabel(userContext, "Conversion") + " " + translateLabel(userContext, "Rate")), 
                    sb, rpMode, false);
        }
            
        @Override
        public String getServletInfo() {
            return "Servlet/Page Admin_Sett_CurrencyEdit";
        }
}
