/*
 * Serves the daily work report entry page, which registers doctor-covered and PX/PMV-covered
 * records. Each request first goes through the shared page and access calls. It then branches on
 * rpMode: 4 or 5 reads the posted fields, inserts up to two rows and sets a notice or an error,
 * while most other values build a two-tab entry form. Both branches write into one buffer, and
 * renderResponse sends that buffer at the end.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach the same servlet, so the plain path and the .jsp path behave the same.
 */
@WebServlet(
        name = "WorkReportRegister",
        urlPatterns = {"/WorkReportRegister", "/WorkReportRegister.jsp"}
)
public class WorkReportRegisterServlet extends BaseServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext userContext) {

        renderPage(request, response, userContext, db);
        // Module codes 900 and 901 are checked for page access; code 900 on its own is tested
        // again below to let a user act for another staff member.
        hasAnyModuleAccess(request, userContext, db, "900,901", true);

        // The script name becomes the form id and the prefix of the tab ids, so tab links and
        // panes on the page stay paired.
        final String formId = getScriptName(request);

        final StringBuilder buffer = new StringBuilder();

        // rpMode 4 and 5 register the submitted report, any other unhandled value renders the form
        final int rpMode = getIntParam(request, "rpMode");

        // Modes 1 to 3 break at once, leaving the buffer empty for renderResponse.
        switch (rpMode) {
            case 1:
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
            case 5:
                String mySql = "";
                String mySqldoc = "";
                try {

                    // The resubmission check comes before any insert, so the save path always
                    // passes it first.
                    checkResubmission(request, db, userContext);

                    int myStaffID = userContext.getStaffId();
                    // Holders of access 900 get their staff ID from the StaffID parameter, which
                    // matches the staff picker that only they are shown; all other users are
                    // recorded as themselves.
                    if (userContext.hasAccessId(900)) {
                        myStaffID = getIntParam(request, "StaffID");
                    }

                    final String DateDone = getDateFilter(request, userContext, "DateDone");
                    final String Name_HCP = getHtmlEscapedParam(request, "Name_HCP");
                    final String Specialty = getHtmlEscapedParam(request, "Specialty");
                    final String Class = getHtmlEscapedParam(request, "Class");
                    final String SR = getHtmlEscapedParam(request, "SR");
                    final String Products = getHtmlEscapedParam(request, "Products");
                    final String Name_PXPMV = getHtmlEscapedParam(request, "Name_PXPMV");
                    // Money fields are read as doubles and concatenated in Java's form, so an
                    // input of 1500 is stored as '1500.0'.
                    final double Sales_N = getFloatParam(request, "Sales_N");
                    final String Inv_No = getHtmlEscapedParam(request, "Inv_No");
                    final double Recovery_N = getFloatParam(request, "Recovery_N");
                    final String Retrieved_No = getHtmlEscapedParam(request, "Retrieved_No");

                    // At least one of the two names must be given; if both are blank, the thrown
                    // message reaches the user through the general catch below.
                    if ( // validate data
                            isBlank(Name_PXPMV) && isBlank(Name_HCP)
                            ) {
                        throw new Exception("Name Info not provided");
                    }

                    // An ID of 0 means "no row inserted", and the log and notice logic below
                    // depends on that.
                    int lastID = 0;
                    if (isNotBlank(Name_HCP)) {
                        mySqldoc
                                = "INSERT INTO `c_doctors_covered` set"
                                + " `ID`=NULL,"
                                + "`StaffID`='" + myStaffID + "'"
                                + ",`DateDone`='" + DateDone + "'"
                                + ",`Name_HCP`='" + Name_HCP + "'"
                                + ",`Specialty`='" + Specialty + "'"
                                + ",`Class`='" + Class + "'"
                                + ",`SR`='" + SR + "'"
                                + ",`Products`='" + Products + "'"
                                + ",`UserID`='" + userContext.getUserId() + "'";

                        db.executeUpdate(mySqldoc);
                        // The last insert ID is read right after its own insert, before the PX/PMV
                        // insert can replace it.
                        lastID = db.getLastInsertId();
                    }

                    int pxCID = 0;
                    // Each table is written only when its own name field is filled, so one
                    // submission can create a doctor row, a PX/PMV row, or both.
                    if (isNotBlank(Name_PXPMV)) {
                        mySql
                                = "INSERT INTO `c_pxpmv_covered` set"
                                + " `ID`=NULL,"
                                + "`StaffID`='" + myStaffID + "'"
                                + ",`DateDone`='" + DateDone + "'"
                                + ",`Name_PXPMV`='" + Name_PXPMV + "'"
                                + ",`Sales_N`='" + Sales_N + "'"
                                + ",`Inv_No`='" + Inv_No + "'"
                                + ",`Recovery_N`='" + Recovery_N + "'"
                                + ",`Retrieved_No`='" + Retrieved_No + "'"
                                + ",`UserID`='" + userContext.getUserId() + "'";

                        db.executeUpdate(mySql);
                        pxCID = db.getLastInsertId();
                    }

                    // Logging and the notice happen only when at least one insert produced an ID.
                    if (pxCID > 0 || lastID > 0) {
                        logSubmission(request, db, userContext);
                        logActivity(
                                request,
                                userContext,
                                db,
                                translate2(userContext, "Registered") + " "
                                + translate2(userContext, "Daily Work Report") + " " + translate2(userContext, "with")
                                + " ID:" + lastID + ", " + pxCID);

                        // Both IDs always appear; for example, a doctor-only entry with new ID 12
                        // gives "Daily Work Report with ID:12 , 0 Registered".
                        userContext.setNotice("Daily Work Report with ID:" + lastID + " , " + pxCID + " Registered");
                    }

                } catch (SQLException sqex) {
                    // SQLException is caught before the general Exception, so database failures go
                    // to logSqlError with the last executed query, and the user message path is
                    // left for other errors.
                    logSqlError(db.getLastQuery(), sqex, userContext, getServletName());
                } catch (Exception ex) {
                    userContext.setError(ex.getMessage());
                }
                // The reply is appended after both success and failure, so the notice or the error
                // set above is shown.
                appendReply(buffer, userContext, null);
                break;

            default: // will return HTML form

                // The hidden rpMode=4 pair makes the submitted form enter the insert branch.
                writeDataEntryForm(
                        buffer,
                        userContext,
                        formId,
                        new String[]{
                            "rpMode",
                            "4"
                        }
                );

                // The staff picker is rendered only for access 900, matching the server-side
                // override that reads StaffID.
                if (userContext.hasAccessId(900)) {
                    renderPopupPickerWithoutValue(
                            buffer,
                            userContext,
                            "staffpicker",
                            "StaffID",
                            translateLabel(userContext, userContext.getStaffLabel()));
                }

                renderDateDropdown(buffer, userContext,
                        "DateDone",
                        translateLabel(userContext, "Date"));

                // Each tab href points at the id of a pane built below from the same formId, which
                // lets the tabs switch between the two field groups.
                appendString(
                        buffer,
                        "<div id=\"" + formId + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul  class=\"nav nav-tabs\">"
                        + "<li  class=\"active\"><a href=\"#" + formId + "tab1\" data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\">"
                        + "<span>" + translateLabel(userContext, "Doctor Covered") + "</span></a></li> "
                        + "<li ><a href=\"#" + formId + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\">"
                        + "<span>" + translateLabel(userContext, "PX/PMV Covered") + "</span></a></li> "
                        + "</ul> "
                        + "<div class=\"tab-content\">" + ""
                );
                //======================================================================
                // Begin tab 1
                //======================================================================
                appendString(buffer, "     <div id=\"" + formId + "tab1\" class=\"tab-pane active\">");
                // The input names here must match the parameter names read in the insert branch,
                // or those values arrive blank.
                renderTextInput(
                        buffer,
                        userContext,
                        "Name_HCP",
                        "",
                        translateLabel(userContext, "Name of HCP"),
                        25);
                renderTextInput(
                        buffer,
                        userContext,
                        "Specialty",
                        "",
                        translateLabel(userContext, "Specialty"),
                        15);
                renderTextInput(
                        buffer,
                        userContext,
                        "Class",
                        "",
                        translateLabel(userContext, "Class"),
                        1);
                renderTextInput(
                        buffer,
                        userContext,
                        "SR",
                        "",
                        translateLabel(userContext, "S/R"),
                        1);
                // The textarea carries a maxlength attribute of 100 for the Products field.
                renderTextArea(
                        buffer,
                        userContext,
                        "Products",
                        "",
                        translateLabel(userContext, "Products Detailed"),
                        null,
                        false,
                        new String[]{"rows", "2", "maxlength", "100"});

                //======================================================================
                // Begin tab 2
                //======================================================================
                appendString(buffer, "</div><div id=\"" + formId + "tab2\" class=\"tab-pane\">");

                // The PX/PMV fields live in the second pane; the leading close tag in the line
                // above ends the first pane.
                renderTextInput(
                        buffer,
                        userContext,
                        "Name_PXPMV",
                        "",
                        translateLabel(userContext, "Name of PX/PMVS"),
                        25);
                // The sales and recovery inputs use decimal fields, matching the getFloatParam
                // reads on submit.
                renderDecimalInput(
                        buffer,
                        userContext,
                        "Sales_N",
                        "",
                        translateLabel(userContext, "Sales(N)"),
                        false);
                renderTextInput(
                        buffer,
                        userContext,
                        "Inv_No",
                        "",
                        translateLabel(userContext, "Inv No"),
                        10);
                renderDecimalInput(
                        buffer,
                        userContext,
                        "Recovery_N",
                        "",
                        translateLabel(userContext, "Recovery(N)"),
                        false);
                renderTextInput(
                        buffer,
                        userContext,
                        "Retrieved_No",
                        "",
                        translateLabel(userContext, "Retrieved (#)"),
                        10);

                // The three closing tags end the second pane, the tab-content container and the
                // tab wrapper, in that order.
                appendString(buffer, "</div></div></div>");

                writeDefaultFormControls(buffer, userContext, formId);
                break;
        }

        // The mode is passed on with the buffer, so the response can differ between the form and
        // the save reply.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Register Daily Work Report"), buffer, rpMode);
    }

    @Override
    public java.lang.String getServletInfo() {
        return "Servlet/Page WorkReportRegister";
    }
}
