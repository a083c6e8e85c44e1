/*
 * Maintains the account_mapping table, which records the account to debit and the account to
 * credit for each journal type. The default mode renders a form with one row per mapping; each row
 * has a hidden journal type and two account selects. The form posts back with rpMode 5 and sends
 * parallel JournalType[], Debit[] and Credit[] arrays. The save branch walks those arrays by
 * index, derives a debit mode and a credit mode from each chosen account type's BaseType, and
 * updates the mapping row for that journal type.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_Mapping", urlPatterns = {"/Account_Mapping", "/Account_Mapping.jsp"})
public class AccountMappingServlet extends AccountBasePage {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "509", true);
        String scriptName = getScriptName(request);
        StringBuilder content = new StringBuilder();

        // rpMode 1 and 2 add nothing, 4 and 5 save the posted mappings, and any other value
        // renders the form.
        int currentAction = getIntParam(request, "rpMode");
        switch (currentAction) {          
            case 1:
            case 2:
                break;
            case 4:
            case 5:
                try {
                    // Resubmission is checked before any update, and logSubmission runs only after
                    // the whole loop, so an exception part way through skips it.
                    checkResubmission(request, db, user);
                    String[] journalTypeArr = getParamValues(request, "JournalType[]");
                    String[] debitArr = getParamValues(request, "Debit[]");
                    String[] creditArr = getParamValues(request, "Credit[]");

                    // The three arrays are matched by index, so Debit[] and Credit[] must be at
                    // least as long as JournalType[]. A shorter array throws inside the try and
                    // comes back as the user's error message.
                    for (int i = 0; i < journalTypeArr.length; i++) {
                        int journalType = parseIntSafe(journalTypeArr[i]);
                        // A journal type of 0 stops the loop with an error; rows updated earlier
                        // in the loop have already been written.
                        if (journalType == 0) {
                            throw new Exception("Invalid Journal-type-id");
                        }
                        // 0 is the None/Ignore choice from the form, and it skips the BaseType
                        // lookup below.
                        int debit = parseIntSafe(debitArr[i]);
                        int credit = parseIntSafe(creditArr[i]);

                        //Determine the debit Mode from the BaseType of the debit account's type
                        int debitMode = 0;
                        int creditMode = 0;
                        int debitBaseType = 0;
                        // Reads the BaseType of the debit account's type through the join from
                        // accounts to accounttypes.
                        if (debit != 0) {
                            QueryResult debitTypeRS = db.query("SELECT `accounttypes`.`BaseType` FROM `accounts`,`accounttypes` "
                                    + "where `accounts`.`ID`=" + debit + " and `accounts`.`AccountType`=`accounttypes`.`TypeID`");
                            debitTypeRS.next();
                            debitBaseType = debitTypeRS.getInt("BaseType");
                            debitTypeRS.close();
                        }

                        //Determine the credit Mode from the BaseType of the credit account's type
                        int creditBaseType = 0;
                        if (credit != 0) {
                            QueryResult creditTypeRS = db.query("SELECT `accounttypes`.`BaseType` FROM `accounts`,`accounttypes` "
                                    + "where `accounts`.`ID`=" + credit + " and `accounts`.`AccountType`=`accounttypes`.`TypeID`");
                            creditTypeRS.next();
                            creditBaseType = creditTypeRS.getInt("BaseType");
                            creditTypeRS.close();
                        }

                        // The debit and credit modes are opposite for the same base type. Base
                        // types 1, 5 and 7 give debit mode 1 and credit mode 0; 2, 3, 4 and 6 give
                        // debit mode 0 and credit mode 1. Any other value, including 0 from an
                        // ignored account, leaves the mode at 0.
                        switch (debitBaseType) {
                            case 1:
                            case 5:
                            case 7:
                                debitMode = 1;
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                                debitMode = 0;
                                break;
                        }

                        switch (creditBaseType) {
                            case 1:
                            case 5:
                            case 7:
                                creditMode = 0;
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                                creditMode = 1;
                                break;
                        }

                        //preform the update
                        db.executeUpdate("update `account_mapping` set  `Debit`=" + debit + " ,`DebitMode`=" + debitMode + " ,`Credit`=" + credit + " ,`CreditMode`=" + creditMode + " where `JournalType`=" + journalType);

                    }//end loop
                    // The activity log and the notice are reached only after every posted row has
                    // been updated.
                    logSubmission(request, db, user);

                    logActivity(request, user, db, translate2(user, "Updated") + " " + translate2(user, "Account - Transaction Mapping"));
                    user.setNotice(translateLabel(user, "Account - Transaction Mapping") + " " + translateLabel(user, "updated"));
                } catch (SQLException sqle) {
                    // SQL failures go to logSqlError, and any other exception, including the
                    // invalid journal type, becomes the user's error message; either way the reply
                    // is appended below.
                    logSqlError(db.getLastError(), sqle, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }
                appendReply(content, user, null);
                break;
            default: //Load Form Data                
                // The form posts back with rpMode 5, which the save branch handles.
                writeDataEntryForm(content, user, scriptName, new String[] {"rpMode", "5" });
                //get active accounts
                QueryResult accountsRS = db.query("SELECT * FROM `accounts` where `Status`=1 ");
                //Fetch Mapping Records    
                appendString(content,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" ><thead><tr>" 
                                + "<th  st=\"0\">" + translateLabel(user, "No.") + "</th>"
                                + "<th  st=\"0\">" + translateLabel(user, "Transaction Type") + "</th>"
                                + "<th st=\"0\">" + translateLabel(user, "Account to Debit") + "</th>"
                                + "<th st=\"0\">" + translateLabel(user, "Account to Credit") + "</th>"
                                + "</tr>"
                                + "</thead>"
                                + "<tbody>"              
                                );
                // Mappings are listed by JournalType. Each row emits one hidden JournalType[]
                // input, one Debit[] select and one Credit[] select, which keeps the posted arrays
                // aligned by index.
                QueryResult mappingRS = db.query("SELECT * FROM `account_mapping` order by `JournalType`  asc");
                while (mappingRS.next()) {
                    appendString(content,"<tr><td>" + mappingRS.getString("JournalType") + "<input type='hidden' name='JournalType[]' value='" + mappingRS.getString("JournalType") + "'>" + "</td>"
                            + "<td>" + mappingRS.getString("TypeDescription") + "</td>"
                            + "<td>");
                    appendString(content, "<select class=\"form-control\"  name=\"Debit[]\" >");
                    appendString(content, "<option  value=\"0\" >" + translateLabel(user, "None/Ignore") + "</option>");
                    // The active-accounts result is read once and rewound before each select, so
                    // every select lists the same accounts; the option equal to the mapping's
                    // Debit column is marked selected.
                    accountsRS.beforeFirst();
                            while(accountsRS.next()){
                                appendString(content,"<option " + ((mappingRS.getInt("Debit")==accountsRS.getInt("ID"))?"selected":"") + " value=\""+accountsRS.getString("ID")+"\">"+accountsRS.getString("Name")+" - "+accountsRS.getString("Code")+"</option>");
                            }
                    appendString(content, "</select>");
                    appendString(content,"</td><td>");
                    appendString(content, "<select class=\"form-control\"  name=\"Credit[]\" >");
                    appendString(content, "<option  value=\"0\" >"+translateLabel(user, "None/Ignore")+"</option>");
                    // Rewound again for the credit select, where the selected option is matched
                    // against the mapping's Credit column.
                    accountsRS.beforeFirst();
                    while (accountsRS.next()) {
                        appendString(content, "<option " + ((mappingRS.getInt("Credit") == accountsRS.getInt("ID")) ? "selected" : "") + " value=\"" + accountsRS.getString("ID") + "\">" + accountsRS.getString("Name") + " - " + accountsRS.getString("Code") + "</option>");
                    }                    
                    appendString(content, "</select>");
                    appendString(content,"</td></tr>");
                }
                accountsRS.close();
                mappingRS.close();  
                writeDefaultFormControls(content, user, scriptName);
                break;
        }
        renderResponse(request, response, db, user, translateLabel(user, "Manage Account-Transaction Mapping"), content,currentAction, false);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Account_Mapping";
    }
}
