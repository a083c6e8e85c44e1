/*
 * Serves the page that sends SMS messages and picks its work from the rpMode parameter. Modes 4
 * and 5 resolve the recipients, then either send at once through sendSmsMultiple or insert a row
 * into smsschedules for a one-time or repeating send. Any mode other than 1 to 5 renders the
 * compose form, whose script posts back with rpMode 4. Recipients come from the To field, either
 * as a keyword that selects mobile numbers from customers, walk-in customers, users or staff, or
 * as a typed list. Send-path errors are stored on the user context with setError before
 * appendReply, and the built page then goes to renderResponse.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers at both /User_SMS and /User_SMS.jsp, so the form's post to User_SMS.jsp reaches this
 * servlet.
 */
@WebServlet(name = "User_SMS", urlPatterns = {"/User_SMS", "/User_SMS.jsp"})
public class UserSmsServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,  MySqlDatabase db,  UserContext user) {

        renderPage(request, response, user, db);
        // This access check for the listed module ids runs before any mode, and each recipient
        // branch below repeats a narrower check for its own ids.
        hasAnyModuleAccess(request, user, db,"211,212,214,215,217,219", true);
        getScriptName(request);
        String sql = "";
        final StringBuilder htmlBuilder = new StringBuilder();
        int reportMode = 0;

        boolean debug = false;
        // rpMode 1 to 3 add nothing to the page, 4 and 5 take the send path, and any other value
        // shows the form.
        reportMode = getIntParam(request, "rpMode");

        // Any non-blank debug value turns on debug mode, which skips the resubmission check and
        // the logging after an immediate send, and renders as mode 5.
        debug = isNotBlank(getParam(request, "debug"));
        switch (reportMode) {
            case 1:
            case 2:
            case 3:
                break;

            //<editor-fold defaultstate="collapsed" desc="reportMode=4 (SEND)">
            case 4:
            case 5:

                try {
                    if (!debug) {
                        checkResubmission(request, db, user);
                    }
                    // DisplayToEmail keeps the To text as entered for the activity log, while uid
                    // is replaced below by the resolved comma-separated numbers.
                    String DisplayToEmail = getHtmlEscapedParam(request, "To");
                    String uid = DisplayToEmail;
                    String sfrom = user.getSettingText("SMSSender");//fromEmail;
                    String toEmail = "";
                    // With no SMSSender setting, the sender becomes the company name with spaces
                    // removed, cut by substringRange(…, 0, 11).
                    if (sfrom.isEmpty()) {
                        sfrom = substringRange(user.getCompanyName().replace(" ", ""), 0, 11);
                    }
                    // toEmail holds the message body after stripNonAscii; it is checked for blank
                    // only after the recipients are resolved.
                    toEmail = stripNonAscii(getParamText(request, "body"));

                    // The customer keywords ALLCUSTOMERSGLOBALLY, ALLCUSTOMERS and
                    // SELECTEDCUSTOMERS all read customers with CanReceiveSMS=1, and each first
                    // checks access to modules 211 or 214.
                    if (equalsIgnoreCaseNullable(uid, "ALLCUSTOMERSGLOBALLY") || equalsIgnoreCaseNullable(uid, "ALLCUSTOMERS") || equalsIgnoreCaseNullable(uid, "SELECTEDCUSTOMERS")) {
                        hasAnyModuleAccess(request, user, db, "211,214", true);

                        // toIdList turns the IDS field into a list of whole numbers; a part that
                        // is not a whole number throws NumberFormatException, which the general
                        // catch turns into the user's error message.
                        String selectedIDS_ = toIdList(getHtmlEscapedParam(request, "IDS"));
                        // The SELECTED keywords need at least one id, while for the ALL keywords
                        // any ids given still narrow the query.
                        if (equalsIgnoreCaseNullable(uid, "SELECTEDCUSTOMERS") && isBlank(selectedIDS_)) {
                            throw new Exception("No records was specified");
                        }
                        sql = "select distinct `MobileNumber` from `customers` where `CanReceiveSMS`=1";
                        if (isNotBlank(selectedIDS_)) {
                            sql = sql + " and `ID` in (" + selectedIDS_ + ")";
                        }
                        // Location filter: ALLCUSTOMERS always limits to the user's location,
                        // ALLCUSTOMERSGLOBALLY does so only when the user lacks access id 211, and
                        // SELECTEDCUSTOMERS never does.
                        if (equalsIgnoreCaseNullable(uid, "ALLCUSTOMERS") || (equalsIgnoreCaseNullable(uid, "ALLCUSTOMERSGLOBALLY") && !user.hasAccessId(211))) {
                            sql = sql + " and `LocationID`=" + user.getLocationId();
                        }
                        QueryResult rs = db.executeQuery(sql);
                        String ccc = "";
                        // Rows with a blank number are skipped and the rest are joined by commas,
                        // e.g. rows "0711", "" and "0722" give "0711,0722"; the same loop recurs
                        // in each branch below.
                        while (rs.next()) {
                            if (isBlank(rs.getString("MobileNumber"))) {
                                continue;
                            }
                            if (ccc.isEmpty()) {
                                ccc = rs.getString("MobileNumber");
                            } else {
                                ccc = ccc + "," + rs.getString("MobileNumber");
                            }
                        }
                        rs.close();
                        uid = removeTrailingChar(ccc, ',');
                    } else if (!equalsIgnoreCaseNullable(uid, "ALLWALKIN") && !equalsIgnoreCaseNullable(uid, "SELECTED-WALKIN-CUSTOMERS")) {
                        // Outside the customer and walk-in keywords, To is a user keyword, a staff
                        // keyword or a typed list.
                        if (equalsIgnoreCaseNullable(uid, "ALLUSERS") || equalsIgnoreCaseNullable(uid, "SELECTEDUSERS")) {
                            hasModuleAccess(request, user, db,"217", true);
                            String selectedIDS = toIdList(getHtmlEscapedParam(request, "IDS"));

                            if (equalsIgnoreCaseNullable(uid, "SELECTEDUSERS") && isBlank(selectedIDS)) {
                                throw new Exception("No records was specified");
                            }
                            // Users are matched through their StaffID to staff numbers. The
                            // subquery's bracket stays open so the UID filter can go inside it,
                            // and executeQuery closes it, e.g. IDS "3,7" gives "… `Enabled`=1 and
                            // `UID` in (3,7))".
                            sql = "select distinct `MobileNumber` from `staff` where `ID` in ( select `StaffID` from `users` where `Enabled`=1";
                            if (isNotBlank(selectedIDS)) {
                                sql = sql + " and `UID` in (" + selectedIDS + ")";
                            }
                            QueryResult rs = db.executeQuery(sql + ")");
                            String ccc = "";
                            while (rs.next()) {
                                if (isBlank(rs.getString("MobileNumber"))) {
                                    continue;
                                }
                                if (ccc.isEmpty()) {
                                    ccc = rs.getString("MobileNumber");
                                } else {
                                    ccc = ccc + "," + rs.getString("MobileNumber");
                                }
                            }
                            rs.close();
                            uid = removeTrailingChar(ccc, ',');
                        } else if (equalsIgnoreCaseNullable(uid, "ALLSTAFF") || equalsIgnoreCaseNullable(uid, "SELECTEDSTAFF")) {
                            // Staff keywords read staff with Status=1, filtered by staff ID when
                            // ids are given, after a check on module 219.
                            hasModuleAccess(request, user, db,"219", true);
                            
                            String selectedIDS = toIdList(getHtmlEscapedParam(request, "IDS"));
                            if (equalsIgnoreCaseNullable(uid, "SELECTEDSTAFF") && isBlank(selectedIDS)) {
                                throw new Exception("No records was specified");
                            }
                            sql = "select distinct `MobileNumber` from `staff` where `Status`=1 ";
                            if (isNotBlank(selectedIDS)) {
                                sql = sql + " and `ID` in (" + selectedIDS + ")";
                            }
                            QueryResult rs = db.executeQuery(sql);
                            String ccc = "";
                            while (rs.next()) {
                                if (isBlank(rs.getString("MobileNumber"))) {
                                    continue;
                                }
                                if (ccc.isEmpty()) {
                                    ccc = rs.getString("MobileNumber");
                                } else {
                                    ccc = ccc + "," + rs.getString("MobileNumber");
                                }
                            }
                            rs.close();
                            uid = removeTrailingChar(ccc, ',');
                        } else {
                            // For a typed list, newlines become commas, doubled commas are
                            // collapsed in two passes, and trimChar strips commas at the ends,
                            // e.g. "0711\n\n\n0722" gives "0711,,,0722", then "0711,,0722", then
                            // "0711,0722".
                            uid = trimChar(uid.replace('\n', ',').replace(",,", ",").replace(",,", ","), ',');
                        }
                    } else {
                        // Walk-in keywords read the Mobile column of customers1 after a check on
                        // module 215; ALLWALKIN is limited to the user's location only when the
                        // CustomerAttachedToLocation setting is 1.
                        hasModuleAccess(request, user, db, "215", true);
                        String selectedIDS = toIdList(getHtmlEscapedParam(request, "IDS"));
                        if (equalsIgnoreCaseNullable(uid, "SELECTED-WALKIN-CUSTOMERS") && isBlank(selectedIDS)) {
                            throw new Exception("No records was specified");
                        }
                        // The "where 1" lets every later filter start with " and".
                        sql = "select distinct `Mobile` from `customers1` where 1 ";
                        if (isNotBlank(selectedIDS)) {
                            sql = sql + " and `ID` in (" + selectedIDS + ")";
                        }
                        if (equalsIgnoreCaseNullable(uid, "ALLWALKIN")) {
                            if (user.getSettingInt("CustomerAttachedToLocation") == 1) {
                                sql = sql + " and `LocationID`=" + user.getLocationId();
                            }
                        }
                        QueryResult rs = db.executeQuery(sql);
                        String ccc = "";
                        while (rs.next()) {
                            if (isBlank(rs.getString("Mobile"))) {
                                continue;
                            }
                            if (ccc.isEmpty()) {
                                ccc = rs.getString("Mobile");
                            } else {
                                ccc = ccc + "," + rs.getString("Mobile");
                            }
                        }
                        rs.close();
                        uid = removeTrailingChar(ccc, ',');
                    }

                    // Both checks come after recipient resolution, so a keyword's query has
                    // already run by the time a blank body is rejected.
                    if (isBlank(uid)) {
                        throw new Exception("Mobile Numbers not provided");
                    }
                    if (isBlank(toEmail)) {
                        throw new Exception("Message Body not provided");
                    }
                    // scheduled 0 sends now, 1 stores a one-time send and any other value stores a
                    // repeating one; when SMSScheduleEnabled is 0, every choice sends now.
                    int scheduled = getAbsIntValue(request, "scheduled");
                    if (scheduled == 0 || user.getSettingInt("SMSScheduleEnabled") == 0) {
                        // The resolved list is split on commas, one entry per number passed to
                        // sendSmsMultiple.
                        String[] tomails = uid.split(",");

                        // A false result from sendSmsMultiple is raised through throwException
                        // with a hint about connectivity and credentials.
                        if (!sendSmsMultiple(user, tomails, sfrom, toEmail, true, debug, htmlBuilder)) {
                            throwException("Error Sending SMS! " + "Please ensure your Internet Connection or SMS Server is reachable and  SMS Login Credentials valid");
                        }

                        // The submission log, the notice and the activity entry happen only
                        // outside debug mode; the activity entry names the recipients as typed,
                        // not the resolved numbers.
                        if (!debug) {
                            logSubmission(request, db, user);
                            user.setNotice("SMS sent");
                            logActivity(request, user, db, translate2(user, "sent") + " " + translate2(user, "SMS") + " " + translate2(user, "to") + " " + DisplayToEmail);
                        }
                    } else {
                        // Each column value defaults to the text NULL, which the insert writes
                        // unquoted, so any column the chosen schedule type does not use becomes
                        // SQL NULL.
                        String nameOfSchedule = "";
                        String stringResult = "";
                        String dateschanged = "NULL";
                        String min_ = "NULL";
                        String hou_ = "NULL";
                        String day_ = "NULL";
                        String wed_ = "NULL";
                        String mon_ = "NULL";
                        String to = uid;

                        // A one-time send needs a non-blank ScheduleDateTime value, stored as
                        // TimeStamp('…') in the ScheduleDateTime column while the five frequency
                        // columns stay NULL.
                        if ((scheduled) == (1)) {
                            nameOfSchedule = getHtmlEscapedParam(request, "ST_Description");
                            stringResult = getZonedDateTimeParam(request, user, "ScheduleDateTime");
                            if (isBlank(stringResult)) {
                                throw new Exception("Schedule Date/Time not specified");
                            }
                            dateschanged = " TimeStamp('" + stringResult + "') ";
                        } else {
                            // For a repeating send, each of the five multi-selects is joined with
                            // commas and HTML-escaped into one column value, and ScheduleDateTime
                            // stays NULL.
                            nameOfSchedule = getHtmlEscapedParam(request, "SF_Description");
                            stringResult = "";
                            String[] stringArrHou = null;
                            String[] stringArrMin = null;
                            String[] stringArrDay = null;
                            String[] stringArrWeD = null;
                            String[] stringArrMon = null;

                            stringArrMin = getParamValues(request, "Minute[]");
                            stringResult = htmlEscape(joinArray(",", stringArrMin));// for Minute column(min_)
                            // All five columns follow the same three cases: nothing chosen gives
                            // '*', a lone "*" is kept, and "*" chosen with other values is
                            // dropped. For example, Hour[] "*" and "0,6,12,18" join to
                            // "*,0,6,12,18" and are stored as '0,6,12,18'.
                            if (isBlank(stringResult)) {
                                min_ = "'*'";
                            } else if (!stringResult.equals("*") && stringResult.contains("*")) {
                                min_ = "'" + stringResult.replace("*,", "") + "'";
                            } else {
                                min_ = "'" + stringResult + "'";
                            }

                            stringArrHou = getParamValues(request, "Hour[]");
                            stringResult = htmlEscape(joinArray(",", stringArrHou));// for Hour column(hou_)   
                            if (isBlank(stringResult)) {
                                hou_ = "'*'";
                            } else if (!stringResult.equals("*") && stringResult.contains("*")) {
                                hou_ = "'" + stringResult.replace("*,", "") + "'";
                            } else {
                                hou_ = "'" + stringResult + "'";
                            }
                            stringArrDay = getParamValues(request, "Day[]");
                            stringResult = htmlEscape(joinArray(",", stringArrDay));// for Day column(day_)
                            if (isBlank(stringResult)) {
                                day_ = "'*'";
                            } else if (!stringResult.equals("*") && stringResult.contains("*")) {
                                day_ = "'" + stringResult.replace("*,", "") + "'";
                            } else {
                                day_ = "'" + stringResult + "'";
                            }

                            stringArrWeD = getParamValues(request, "Weekday[]");
                            stringResult = htmlEscape(joinArray(",", stringArrWeD));// for Weekday column(wed_)
                            if (isBlank(stringResult)) {
                                wed_ = "'*'";
                            } else if (!stringResult.equals("*") && stringResult.contains("*")) {
                                wed_ = "'" + stringResult.replace("*,", "") + "'";
                            } else {
                                wed_ = "'" + stringResult + "'";
                            }

                            stringArrMon = getParamValues(request, "Month[]");
                            stringResult = htmlEscape(joinArray(",", stringArrMon));// for Month column(mon_)
                            if (isBlank(stringResult)) {
                                mon_ = "'*'";
                            } else if (!stringResult.equals("*") && stringResult.contains("*")) {
                                mon_ = "'" + stringResult.replace("*,", "") + "'";
                            } else {
                                mon_ = "'" + stringResult + "'";
                            }

                        }
                        // One row per scheduled send: To holds the resolved comma-separated
                        // numbers, Message holds the HTML-escaped body, and UserID holds the
                        // owner's user id.
                        db.executeUpdate("insert into `smsschedules` set  `ID`=null  "
                                + "," + "`UserID`=" + (user.getUserId()) + "  "
                                + ",`Description`='" + (nameOfSchedule) + "'"
                                + "  ," + "`ScheduleDateTime`=" + (dateschanged) + "  ,"
                                + "`Min`=" + (min_) + "  ,`Hou`=" + (hou_) + "  ,`Day`=" + (day_) + "  "
                                + ",`WeD`=" + (wed_) + "  ,`Mon`=" + mon_ + "  ,`To`='" + (to) + "'"
                                + "  ," + "`Message`='" + htmlEscape(toEmail) + "'");
                        logSubmission(request, db, user);

                        user.setNotice("SMS Scheduled");
                    }
                } catch (SQLException t) {
                    // SQLException is caught before the general Exception, as Java requires for a
                    // subclass. It goes to logSqlError with the last query, while any other
                    // failure's message becomes the user's error.
                    logSqlError(db.getLastQuery(), t, user, getServletName());
                } catch (Exception t) {
                    user.setError(t.getMessage());
                }
                // Runs after success and failure alike, with the notice or error that was just set
                // on user.
                appendReply(htmlBuilder, user, null);

                break;
            //</editor-fold>
            default: {
                // Before the form, the SMSEnabled and SMSAPIURL settings are checked; each one
                // that is unset adds an error message and calls finishResponse.
                if (user.getSettingInt("SMSEnabled") == 0) {
                    user.setError("SMS sending not enabled");
                    appendMessages(htmlBuilder,user);
                    finishResponse(response, htmlBuilder);

                }

                if (user.getSettingText("SMSAPIURL").isEmpty()) {
                    user.setError("SMS API not PROVIDED");
                    appendMessages(htmlBuilder,user);
                    finishResponse(response, htmlBuilder);
                }
                // siteRef prefixes the element ids and names the pU.ps script object, so the
                // form's ids and handlers belong to this script name. The form posts rpMode 4 to
                // User_SMS.jsp, and its reset hook names the resetform function defined in the
                // closing script.
                String siteRef = getScriptName(request);
                // The connectivity warning appears only when isWeb is false.
                appendString(htmlBuilder, "" + (isWeb ?
                                "" : "<p  class=\"redcolor center\">" + translateLabel(user, "Ensure your Server is connected to the internet  before sending sms ") + "</p>"));

                //<editor-fold defaultstate="collapsed" desc="Display form">
                writeDataEntryForm(htmlBuilder, user, siteRef, new String[]{"rpMode", "4", "action", "User_SMS.jsp", "onpostformreset", "pU.ps." + siteRef + ".resetform"});

                writeFormGroupField(htmlBuilder, user,translateLabel(user, "Sender"), "<span >" + user.getSettingText("SMSSender") + "</span>");
                renderTextArea(htmlBuilder, user,"To", isNotBlank(getParamString(request, "To")) ? getSanitizedParam(request, "To") : "", translateLabel(user, "To(separated by comma or each on its own line)"), null, true, new String[]{"rows", "2"});
                // The hidden IDS field carries the request's IDS value back through the post,
                // where toIdList reads it for the SELECTED keywords.
                appendString(htmlBuilder, " \n<input  name=\"IDS\" type=\"hidden\" value=\"" + (isNotBlank(getParamString(request, "IDS")) ? getSanitizedParam(request, "IDS") : "") + "\" /> ");
                // The textarea's name is body, which the send path reads. checkrem runs on each
                // key press with alt false, counting the key being typed, and on blur with alt
                // true.
                writeFormGroupField(htmlBuilder,user, translateLabel(user, "Message"), "<textarea required class=\"form-control\" onblur=\"pU.ps." + siteRef + ".checkrem(true)\" onkeypress=\"pU.ps." + siteRef + ".checkrem(false)\"  id=\"" + siteRef + "Message\" name=\"body\"  rows=\"4\" ></textarea><br/><span class=\"rem\">(Characters used : <span id=\"" + siteRef + "remch\" class=\"name\">0</span>,  Messages : <span id=\"" + siteRef + "remmsg\" class=\"name\">0</span>)</span>");

                // The schedule controls are hidden when SMSScheduleEnabled is 0, matching the send
                // path, which then sends at once whatever scheduled holds.
                appendString(htmlBuilder, "<div style=\"" + (user.getSettingInt("SMSScheduleEnabled") == 0 ? "display:none" : "") + "\">");
                // Choosing 1 shows the date/time block and 2 shows the frequency block, while 0
                // hides both, mirroring the values the send path reads from scheduled.
                writeFormGroupField(htmlBuilder, user,translateLabel(user, "Schedule Option"), "<select  class=\"form-control\" name=\"scheduled\"  onchange=\"if(this.value==1){$('#" + siteRef + "schedulediv').show();$('#" + siteRef + "scheduledivfre').hide();}else if(this.value==2){$('#" + siteRef + "schedulediv').hide();$('#" + siteRef + "scheduledivfre').show();}else{$('#" + siteRef + "schedulediv').hide();$('#" + siteRef + "scheduledivfre').hide();}\">"
                        + "<option value='0'>" + translateLabel(user, "Send Immediately") + "</option>"
                        + "<option value='1'>" + translateLabel(user, "Send at a scheduled time") + "</option>"
                        + "<option value='2'>" + translateLabel(user, "Send at a scheduled frequency") + "</option>"
                        + "</select>");
                appendString(htmlBuilder, "</div><div id=\"" + siteRef + "schedulediv\" style=\" display:none;\">");
                renderTextInput(htmlBuilder, user,"ST_Description", translateLabel(user, "Schedule Task Description"));
                renderDateTime(htmlBuilder, user,"ScheduleDateTime", "", "Date/Time", false);
                appendString(htmlBuilder, "</div><div id=\"" + siteRef + "scheduledivfre\" style=\"display:none;\">");
                renderTextInput(htmlBuilder, user,"SF_Description", translateLabel(user, "Schedule Task Description"));
                // Each option value is a ready comma list that the send path joins and stores as
                // it is. The preselected defaults are minutes 0,15,30,45, hours 0,6,12,18, and *
                // for day, weekday and month.
                writeFormGroupField(htmlBuilder, user,translateLabel(user, "Minute(s)"), "<select  class=\"select2\" name=\"Minute[]\" size=\"12\" multiple=\"multiple\" ><option value=\"0,15,30,45\" selected> Every Fifteen Minutes</option><option  value=\"0,20,40\"> Every Twenty Minutes</option><option  value=\"0\"> 0\n</option><option  value=\"5\"> 5\n</option><option  value=\"10\"> 10\n</option><option  value=\"15\"> 15\n</option><option  value=\"20\"> 20\n</option><option  value=\"25\"> 25\n</option><option  value=\"30\"> 30\n</option><option  value=\"35\"> 35\n</option><option  value=\"40\"> 40\n</option><option  value=\"45\"> 45\n</option><option  value=\"50\"> 50\n</option><option  value=\"55\"> 55</option></select> \n");
                writeFormGroupField(htmlBuilder, user,translateLabel(user, "Hour(s)"), "    <select  class=\"select2\" name=\"Hour[]\" size=\"23\" multiple=\"multiple\" ><option  value=\"*\" > Every Hour      \n</option><option  value=\"0,2,4,6,8,10,12,14,16,18,20,22\"> Every Two Hours\n</option><option  value=\"0,4,8,12,16,20\"> Every Four Hours\n</option><option  value=\"0,6,12,18\" selected> Every Six Hours\n</option><option  value=\"0,12\"> Every Twelve Hours\n</option><option  value=\"0\"> 12 AM/Midnight\n</option><option  value=\"1\"> 1 AM\n</option><option  value=\"2\"> 2 AM\n</option><option  value=\"3\"> 3 AM\n</option><option  value=\"4\"> 4 AM\n</option><option  value=\"5\"> 5 AM\n</option><option  value=\"6\"> 6 AM\n</option><option  value=\"7\"> 7 AM\n</option><option  value=\"8\"> 8 AM\n</option><option  value=\"9\"> 9 AM\n</option><option  value=\"10\">10 AM\n</option><option  value=\"11\">11 AM\n</option><option  value=\"12\">12 PM/Noon\n</option><option  value=\"13\">1 PM\n</option><option  value=\"14\">2 PM\n</option><option  value=\"15\">3 PM\n</option><option  value=\"16\">4 PM\n</option><option  value=\"17\">5 PM\n</option><option  value=\"18\">6 PM\n</option><option  value=\"19\">7 PM\n</option><option  value=\"20\">8 PM\n</option><option  value=\"21\">9 PM\n</option><option  value=\"22\">10 PM\n</option><option  value=\"23\">11 PM\n</option></select>");
                writeFormGroupField(htmlBuilder, user,translateLabel(user, "Day(s)"), "<select  class=\"select2\" name=\"Day[]\" size=\"23\" multiple=\"multiple\" ><option  value=\"*\" selected>  Every Day</option><option  value=\"1\"> 1\n</option><option  value=\"2\"> 2\n</option><option  value=\"3\"> 3\n</option><option  value=\"4\"> 4\n</option><option  value=\"5\"> 5\n</option><option  value=\"6\"> 6\n</option><option  value=\"7\"> 7\n</option><option  value=\"8\"> 8\n</option><option  value=\"9\"> 9\n</option><option  value=\"10\"> 10\n</option><option  value=\"11\"> 11\n</option><option  value=\"12\"> 12\n</option><option  value=\"13\"> 13\n</option><option  value=\"14\"> 14\n</option><option  value=\"15\"> 15\n</option><option  value=\"16\"> 16\n</option><option  value=\"17\"> 17\n</option><option  value=\"18\"> 18\n</option><option  value=\"19\"> 19\n</option><option  value=\"20\"> 20\n</option><option  value=\"21\"> 21\n</option><option  value=\"22\"> 22\n</option><option  value=\"23\"> 23\n</option><option  value=\"24\"> 24\n</option><option  value=\"25\"> 25\n</option><option  value=\"26\"> 26\n</option><option  value=\"27\"> 27\n</option><option  value=\"28\"> 28\n</option><option  value=\"29\"> 29\n</option><option  value=\"30\"> 30\n</option><option  value=\"31\"> 31\n</option></select>");
                writeFormGroupField(htmlBuilder, user,translateLabel(user, "Weekday(s)"), "<select class=\"select2\" name=\"Weekday[]\" size=\"8\" multiple=\"multiple\" ><option   value=\"*\" selected> Every Week Day\n</option><option  value=\"Sun\"> Sunday\n</option><option  value=\"Mon\"> Monday\n</option><option  value=\"Tue\"> Tuesday\n</option><option  value=\"Wed\"> Wednesday\n</option><option  value=\"Thu\"> Thursday\n</option><option  value=\"Fri\"> Friday\n</option><option  value=\"Sat\"> Saturday\n</option></select>");
                writeFormGroupField(htmlBuilder, user,translateLabel(user, "Months(s)"), "<select  class=\"select2\" name=\"Month[]\" size=\"13\" multiple=\"multiple\" ><option  value=\"*\" selected > Every Month\n</option><option  value=\"Jan\"> January\n</option><option  value=\"Feb\"> February\n</option><option  value=\"Mar\"> March\n</option><option  value=\"Apr\"> April\n</option><option  value=\"May\"> May\n</option><option  value=\"Jun\"> June\n</option><option  value=\"Jul\"> July\n</option><option  value=\"Aug\"> August\n</option><option  value=\"Sep\"> September\n</option><option  value=\"Oct\"> October\n</option><option  value=\"Nov\"> November\n</option><option  value=\"Dec\"> December\n</option></select>");
                appendString(htmlBuilder, "</div>");
                writeDefaultFormControls(htmlBuilder, user,siteRef, translateLabel(user, "Cancel/Reset"), translateLabel(user, "Send"));
                // checkrem counts characters, adding one for a key about to be typed. Up to 160
                // characters make one message, and above that the count is split into parts of
                // 150, e.g. 161 characters give ceil(161/150) = 2 and 301 give 3. resetform clears
                // the message and hides both schedule blocks.
                appendString(htmlBuilder, "" + "<script>"
                        + "          if(!pU.ps." + siteRef + ") pU.ps." + siteRef + "={};"
                        + " pU.ps." + siteRef + ".checkrem=function(alt)"
                        + "{"
                        + "var chr=159;//number of charcter allowed in message\n"
                        + "var $CPlain=150;"
                        + "var $Plain=160;"
                        + "chr=$Plain;"
                        + "\tvar data=new String($$$('" + siteRef + "Message'));"
                        + "data=data.length;"
                        + "if(alt==false) data=data+1;"
                        + "var msg=1;"
                        + "if(data>chr)"
                        + "    {"
                        + "  chr=$CPlain;"
                        + "msg=Math.ceil(data/chr);"
                        + "    }"
                        + "$$('" + siteRef + "remch').innerHTML= new String(data);"
                        + "$$('" + siteRef + "remmsg').innerHTML= new String(msg);"
                        + "};\n"
                        + " pU.ps." + siteRef + ".resetform=function()\n"
                        + "{\n"
                        + " $$('" + siteRef + "Message').value='';"
                        + "$('#" + siteRef + "scheduledivfre').hide();"
                        + "$('#" + siteRef + "schedulediv').hide();"
                        + "};\n"
                        + "\t</script>");
                break;
                //</editor-fold>
            }

        }

        // Debug always renders as mode 5, whatever rpMode was.
        if (debug) {
            reportMode = 5;
        }
        renderResponse(request, response, db, user, translateLabel(user, "Send SMS"), htmlBuilder, reportMode);

    }

    // Splits on commas, trims, skips empty parts and rejoins each parsed long, e.g. " 4, ,12 "
    // gives "4,12", and null gives "". The output holds only Long.toString text and commas, which
    // is what the IN clauses concatenate. A non-numeric part throws NumberFormatException.
    private static String toIdList(String ids) {
        if (ids == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : ids.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Long.parseLong(s));
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page IMail_compose";
    }
}
