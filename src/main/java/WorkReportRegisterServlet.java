import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "WorkReportRegister",
        urlPatterns = {"/WorkReportRegister", "/WorkReportRegister.jsp"}
)
public class WorkReportRegisterServlet extends BaseServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext userContext) {

        renderPage(request, response, userContext, db);
        hasAnyModuleAccess(request, userContext, db, "900,901", true);

        final String formId = getScriptName(request);

        final StringBuilder buffer = new StringBuilder();

        // rpMode 4 and 5 register the submitted report, any other unhandled value renders the form
        final int rpMode = getSafeInt(request, "rpMode");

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

                    startTransaction(request, db, userContext);

                    int myStaffID = userContext.getStaffId();
                    if (userContext.hasAccessId(900)) {
                        myStaffID = getIntParameter(request, "StaffID");
                    }

                    final String DateDone = getDateFilter(request, userContext, "DateDone");
                    final String Name_HCP = getSafeString(request, "Name_HCP");
                    final String Specialty = getSafeString(request, "Specialty");
                    final String Class = getSafeString(request, "Class");
                    final String SR = getSafeString(request, "SR");
                    final String Products = getSafeString(request, "Products");
                    final String Name_PXPMV = getSafeString(request, "Name_PXPMV");
                    final double Sales_N = getSafeFloat(request, "Sales_N");
                    final String Inv_No = getSafeString(request, "Inv_No");
                    final double Recovery_N = getSafeFloat(request, "Recovery_N");
                    final String Retrieved_No = getSafeString(request, "Retrieved_No");

                    if ( // validate data
                            isBlank(Name_PXPMV) || isBlank(Name_HCP)
                            ) {
                        throw new Exception("Name Info not provided");
                    }

                    int lastID = 0;
                    if (hasValue(Name_HCP)) {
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
                        lastID = db.getLastInsertId();
                    }

                    int pxCID = 0;
                    if (hasValue(Name_PXPMV)) {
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

                    if (pxCID > 0 || lastID > 0) {
                        commitTransaction(request, db, userContext);
                        logActivity(
                                request,
                                userContext,
                                db,
                                translateText(userContext, "Registered") + " "
                                + translateText(userContext, "Daily Work Report") + " " + translateText(userContext, "with")
                                + " ID:" + lastID + ", " + pxCID);

                        userContext.setNotice("Daily Work Report with ID:" + lastID + " , " + pxCID + " Registered");
                    }

                } catch (SQLException sqex) {
                    handleSqlException(db.getLastQuery(), sqex, userContext, getServletName());
                } catch (Exception ex) {
                    userContext.setError(ex.getMessage());
                }
                appendReply(buffer, userContext, null);
                break;

            default: // will return HTML form

                openForm(
                        buffer,
                        userContext,
                        formId,
                        new String[]{
                            "rpMode",
                            "4"
                        }
                );

                if (userContext.hasAccessId(900)) {
                    renderPopupPickerWithoutValue(
                            buffer,
                            userContext,
                            "staffpicker",
                            "StaffID",
                            translate(userContext, userContext.getStaffLabel()));
                }

                renderDateDropdown(buffer, userContext,
                        "DateDone",
                        translate(userContext, "Date"));

                appendHtml(
                        buffer,
                        "<div id=\"" + formId + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul  class=\"nav nav-tabs\">"
                        + "<li  class=\"active\"><a href=\"#" + formId + "tab1\" data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\">"
                        + "<span>" + translate(userContext, "Doctor Covered") + "</span></a></li> "
                        + "<li ><a href=\"#" + formId + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\">"
                        + "<span>" + translate(userContext, "PX/PMV Covered") + "</span></a></li> "
                        + "</ul> "
                        + "<div class=\"tab-content\">" + ""
                );
                //======================================================================
                // Begin tab 1
                //======================================================================
                appendHtml(buffer, "     <div id=\"" + formId + "tab1\" class=\"tab-pane active\">");
                renderTextInput(
                        buffer,
                        userContext,
                        "Name_HCP",
                        "",
                        translate(userContext, "Name of HCP"),
                        25);
                renderTextInput(
                        buffer,
                        userContext,
                        "Specialty",
                        "",
                        translate(userContext, "Specialty"),
                        15);
                renderTextInput(
                        buffer,
                        userContext,
                        "Class",
                        "",
                        translate(userContext, "Class"),
                        1);
                renderTextInput(
                        buffer,
                        userContext,
                        "SR",
                        "",
                        translate(userContext, "S/R"),
                        1);
                renderTextArea(
                        buffer,
                        userContext,
                        "Products",
                        "",
                        translate(userContext, "Products Detailed"),
                        null,
                        false,
                        new String[]{"rows", "2", "maxlength", "100"});

                //======================================================================
                // Begin tab 2
                //======================================================================
                appendHtml(buffer, "</div><div id=\"" + formId + "tab2\" class=\"tab-pane\">");

                renderTextInput(
                        buffer,
                        userContext,
                        "Name_PXPMV",
                        "",
                        translate(userContext, "Name of PX/PMVS"),
                        25);
                renderDecimalInput(
                        buffer,
                        userContext,
                        "Sales_N",
                        "",
                        translate(userContext, "Sales(N)"),
                        false);
                renderTextInput(
                        buffer,
                        userContext,
                        "Inv_No",
                        "",
                        translate(userContext, "Inv No"),
                        10);
                renderDecimalInput(
                        buffer,
                        userContext,
                        "Recovery_N",
                        "",
                        translate(userContext, "Recovery(N)"),
                        false);
                renderTextInput(
                        buffer,
                        userContext,
                        "Retrieved_No",
                        "",
                        translate(userContext, "Retrieved (#)"),
                        10);

                appendHtml(buffer, "</div></div></div>");

                addRegisterButtons(buffer, userContext, formId);
                break;
        }

        renderResponse(request, response, db, userContext, translate(userContext, "Register Daily Work Report"), buffer, rpMode);
    }

    @Override
    public java.lang.String getServletInfo() {
        return "Servlet/Page WorkReportRegister";
    }
}
