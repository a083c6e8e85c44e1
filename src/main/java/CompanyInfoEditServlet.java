/*
 * Shows and saves the single companyinfo record. Any rpMode other than 1 to 5 reads the first
 * companyinfo row and renders an edit form whose hidden rpMode is 5, so submitting the form comes
 * back into the save branch. The save branch builds one UPDATE from the posted fields and redraws
 * the watermark image when an editable name changed. It then reloads the row into the UserContext
 * and, when getMultiOfficeLocation() is 0, copies the contact details into the off_locations row
 * with ID 1. The outcome reaches the user through the notice or error set on the UserContext,
 * which appendReply adds to the page built by renderResponse.
 */
import java.io.File;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Edits program's/Company Information
 */
@WebServlet(
    name = "Admin_Sett_CinfoEdit",
    urlPatterns = {"/Admin_Sett_CinfoEdit", "/Admin_Sett_CinfoEdit.jsp"}
)
public class CompanyInfoEditServlet extends BaseServlet {

        @Override
        public void processRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, MySqlDatabase maindb, UserContext userContext) {
            renderPage(httpRequest, httpResponse, userContext, maindb);
            
            //check if allowed to use module
            hasModuleAccess(httpRequest, userContext, maindb, "31", true);
            QueryResult rs, rs2;
            String sql, sql2;
            String scriptName = getScriptName(httpRequest);
            
            StringBuilder sb = new StringBuilder();
            // rpMode picks the branch: 1 to 3 produce no body, 4 and 5 share the save path, and
            // any other value renders the form.
            int rpMode = this.getIntParam(httpRequest, "rpMode");
            
            switch (rpMode) {
                case 1: { break; }
                case 2: { break; }
                case 3: { break;  }
                case 4:
                case 5: { 
                try {
                    // checkResubmission runs before any parameter is read or any row is written.
                    // Any exception it throws jumps to the catch blocks, so nothing is saved and
                    // logSubmission is never reached.
                    this.checkResubmission(httpRequest, maindb, userContext);
                    String CompanyName = null;
                    // CompanyName is read only when getEnabled() is false. In that case the form
                    // renders the name as a required input; otherwise it is read-only and the name
                    // column is left out of the UPDATE.
                    if (!userContext.getEnabled()) {
                        CompanyName = this.getQuoteEscapedParam(httpRequest, "CompanyName");
                    }
                    String CompanySlogan = this.getHtmlEscapedParam(httpRequest, "CompanySlogan");
                    String LegalRNo = this.getHtmlEscapedParam(httpRequest, "LegalRNo");
                    String Services = this.getHtmlEscapedParam(httpRequest, "Services");
                    String ContactName = getHtmlEscapedParam(httpRequest, "ContactName");
                    // Address is the one field read through getSafeHtmlParam instead of
                    // getHtmlEscapedParam, which pairs with the htmleditable text area the form
                    // renders for it.
                    String Address = this.getSafeHtmlParam(httpRequest, "Address");
                    String State_Region = this.getHtmlEscapedParam(httpRequest, "State_Region");
                    String Country = this.getHtmlEscapedParam(httpRequest, "Country");
                    String OfficePhone = this.getHtmlEscapedParam(httpRequest, "OfficePhone");
                    String MobilePhone = this.getHtmlEscapedParam(httpRequest, "MobilePhone");
                    String Fax = this.getHtmlEscapedParam(httpRequest, "Fax");
                    String Email = this.getHtmlEscapedParam(httpRequest, "Email");
                    String Website = this.getHtmlEscapedParam(httpRequest, "Website");
                    sql2 = "update `companyinfo`  set";
                    sql = "";
                    // These four columns are added only when their value is not blank, so an empty
                    // input keeps the stored value. The columns appended after the watermark step
                    // are always written, so clearing one of those inputs overwrites what is
                    // stored.
                    if (!userContext.getEnabled() && isNotBlank(CompanyName)) { sql += " `CompanyName`='" + CompanyName + "'" + ","; }
                    if (isNotBlank(Address)) { sql += " `Address`='" + Address + "'" + ","; } 
                    if (isNotBlank(State_Region)) { sql += " `State_Region`='" + State_Region + "'" + ","; } 
                    if (isNotBlank(Country)) { sql += "`Country`= '" + Country + "'" + ","; } 
                    // The watermark PNG under ClientResPath/ClientRes is redrawn only when the
                    // name is editable and differs, ignoring case, from the name the session
                    // holds. For example, renaming "abc" to "ABC" does not redraw it.
                    if (!userContext.getEnabled() && (!(CompanyName.equalsIgnoreCase(userContext.getCompanyName())))) {
                        //update watermark
                        File outputfile = new File(userContext.serverConfig.getProperty("ClientResPath") + "/ClientRes/" + "watermark.png");
                        userContext.renderTextImage(CompanyName, outputfile);
                    }
                    sql += " `CompanySlogan`='" + CompanySlogan + "'" + ",";
                    sql += " `LegalRNo`= '" + LegalRNo + "'" + ",";
                    sql += " `Services`= '" + Services + "'" + ",";
                    sql += "`ContactName`= '" + ContactName + "'" + ",";
                    sql += "`OfficePhone`='" + OfficePhone + "'" + ",";
                    sql += "`MobilePhone`='" + MobilePhone + "'" + ",";
                    // Fax is written only when the request carries a Fax parameter at all. The
                    // form below renders no Fax input, so a normal submit leaves the stored fax
                    // untouched.
                    if (httpRequest.getParameter("Fax") != null) { sql += "`Fax`='" + Fax + "'" + ","; }
                    sql += "`Email`='" + Email + "'" + ",";
                    sql += "`Website`='" + Website + "'";
                    if (isNotBlank(sql)) {
                        // Strips a trailing comma so that the SET list stays valid whichever
                        // clause ends it.
                        sql = this.removeTrailingChar(sql, ',');
                    }
                    if (isNotBlank(sql)) {
                        // The statement has no WHERE, so it writes every row of companyinfo, while
                        // the reads in this class take only the first row via limit 1.
                        sql = sql2 + " " + sql;
                        maindb.executeUpdate(sql);
                    }
                    sql2 = " select * from  `companyinfo` limit 1";
                    //load company information to session
                    rs2 = maindb.runQuery(sql2);
                    rs2.first();
                    userContext.loadCompany(rs2);
                    // Office row 1 mirrors the company details here. Address "12 Main St",
                    // State_Region "North" and Country "Chile" become the single Address "12 Main
                    // St North Chile", and phones "0801" and "0802" become "0801,0802".
                    if (userContext.getMultiOfficeLocation() == 0) {
                        sql2 = "UPDATE `off_locations` SET `Address` = '" + Address + " " + State_Region + " " + Country + "'"
                                + ",`PhoneNumber`='" + OfficePhone + "," + MobilePhone + "'" + ",`OfficeEmail`='" + Email + "'" + ",`OfficeWebsite`='" + Website + "'" + " where `ID` =1  ";
                        maindb.executeUpdate(sql2);
                    }
                    this.logSubmission(httpRequest, maindb, userContext);
                    this.logActivity(httpRequest, userContext, maindb, translate2(userContext, "Edited") + " " + translate2(userContext, userContext.getCompanyLabel()) + " " + translate2(userContext, "Information"));
                    userContext.setNotice("" + userContext.getCompanyLabel() + " Info Saved");
                } catch (SQLException e) {
                    this.logSqlError(maindb.getLastQuery(), e, userContext, getServletName());
                } catch (Exception ex) {
                    userContext.setError(ex.getMessage());
                }
                // appendReply runs after success and failure alike, so the reply carries whichever
                // notice or error was set above.
                this.appendReply(sb, userContext, null);
                break; 
                }
            
            default:{
                sql = "SELECT * FROM `companyinfo`  limit 1";
                String disabled_Txt = "";
                if (!(userContext.getEnabled())) {
                    disabled_Txt = "";
                } else {
                    disabled_Txt = "disabled=\"disabled\"";
                }
                rs = maindb.runQuery(sql);
                rs.next();
                this.writeDataEntryForm(sb, userContext, scriptName, new String[]{"rpMode", "5"});
                // This uses the same getEnabled() test as the save branch, so the name is editable
                // exactly when the save branch reads it.
                if (!(userContext.getEnabled())) {
                    this.renderRequiredTextInput(sb, userContext, "CompanyName", rs.getString("CompanyName"), 
                            translateLabel(userContext, userContext.getCompanyLabel()) + " " + translateLabel(userContext, "Name"));
                } else {
                    this.renderReadonlyInput(sb, userContext, "CompanyName", rs.getString("CompanyName"), 
                            translateLabel(userContext, userContext.getCompanyLabel()) + " " + translateLabel(userContext, "Name"), scriptName + "_CompanyName");
                }
                this.renderTextInput(sb, userContext, "CompanySlogan", rs.getString("CompanySlogan"), 
                        translateLabel(userContext, userContext.getCompanyLabel()) + " " + translateLabel(userContext, "Slogan"));
                this.renderTextInput(sb, userContext, "LegalRNo", rs.getString("LegalRNo"), 
                        translateLabel(userContext, "Legal Reg. No"));
                this.renderTextArea(sb, userContext, "Services", rs.getString("Services"), 
                        translateLabel(userContext, "Activities/Services"), null, false, "maxlength", "100", "rows", "2");
                this.renderTextInput(sb, userContext, "ContactName", rs.getString("ContactName"), 
                        translateLabel(userContext, "Contact Name"));
                this.renderTextArea(sb, userContext, "Address", rs.getString("Address"), 
                        translateLabel(userContext, "Address"), "htmleditable", false, "maxlength", "500", "rows", "2");
                this.renderTextInput(sb, userContext, "State_Region", rs.getString("State_Region"), 
                        translateLabel(userContext, "State/Region"));
                this.renderCountrySelect(sb, userContext, rs.getString("Country"));
                this.renderTextInput(sb, userContext, "OfficePhone", rs.getString("OfficePhone"), 
                        translateLabel(userContext, "Office Phone"));
                this.renderTextInput(sb, userContext, "MobilePhone", rs.getString("MobilePhone"), 
                        translateLabel(userContext, "Mobile Phone"));
                this.renderTextInput(sb, userContext, "Email", rs.getString("Email"), 
                        translateLabel(userContext, "Email"));
                this.renderTextInput(sb, userContext, "Website", rs.getString("Website"), 
                        translateLabel(userContext, "Website"));
                this.writeDefaultFormControls(sb, userContext, scriptName);
                rs.close();
                break;
            }
            }
            
            // Render the final response
            this.renderResponse(httpRequest, httpResponse, maindb, userContext, 
                    translateLabel(userContext, "Edit") + " " + translateLabel(userContext, userContext.getCompanyLabel()) 
                            + " " + translateLabel(userContext, "Information"), 
                    sb, rpMode, false);
        }
            
        @Override
        public String getServletInfo() {
            return "Servlet/Page Admin_Sett_CinfoEdit";
        }
}
