/*
 * Serves a support-request page and, when a message is submitted, emails it to the administrator.
 * processRequest builds the whole HTML document in one StringBuilder through BaseServlet helpers:
 * head, branding, an optional mail-and-confirmation step, then the form and closing scripts. Mail
 * is sent only when the message parameter is not blank. The form is always rendered afterwards,
 * prefilled with the user's stored email and mobile. Headers are set before the buffered page is
 * written to the response in a single step at the end.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path map to this servlet, so either URL reaches processRequest.
 */
@WebServlet(name="OnlineSupport", value ={"/OnlineSupport","/OnlineSupport.jsp"} )
public class OnlineSupportServlet extends BaseServlet {

    // Receives an open database connection and the current user's context; cnx is used here only
    // for sending mail.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,MySqlDatabase cnx,UserContext userContext) {
        
        renderPage(request, response, userContext, cnx);
        StringBuilder pageSB = new StringBuilder();
        String title = "Online Support Request";
        String message = "";

        writeDoctype(pageSB, userContext);
        writeTitle(pageSB, userContext,title);
        writeMetaTags(pageSB, userContext);
        writeBootstrapCss(pageSB, userContext);
        writeHeadEnd(pageSB, userContext);
        appendString(pageSB,"<body class=\"hold-transition login-page\"><div class=\"login-box\">");
        appendString(pageSB,"<div class=\"login-box-body\">    <p class=\"login-box-msg\">"
                + userContext.serverConfig.getProperty("OrgName") + "</p>");

        // On a first visit the message parameter is blank, so no mail is sent and only the form is
        // shown.
        message = getParam(request, "message");
        
        String email = getParam(request, "email");        
        String mobile = getParam(request, "mobile");
        if (isNotBlank(message)) {
           
            // The mail body is HTML. Email, mobile and message pass through escapeHtmlNumeric, and
            // newlines in the message become <br/> only after escaping, so the inserted tags
            // survive. The other lines come from the user's context and server-side request data.
            message = "<br/>Client-ID: " + userContext.getClientId() + "<br/>Company Name: " + userContext.getCompanyName()
                    + "<br/>Office-Location: " + userContext.getLocationId() + "/" + userContext.getOfficeLocation()
                    + "<br/>Dept: " + userContext.getDeptName()
                    + "<br/>User-id: " + userContext.getUserId()
                    + "<br/>Name: " + userContext.getFullTitledName()
                    + "<br/>Email: " + escapeHtmlNumeric(email)
                     + "<br/>Mobile: " + escapeHtmlNumeric(mobile)
                    + "<br/>Designation: " + userContext.getDesignation()
                    + "<br/>System: " + userContext.timestamp + "-" + userContext.deviceName
                    + "<br/>Location-area: " + userContext.latLon + " - " + userContext.geoAddress
                    + "<br/>IP: " + userContext.ipAddress
                    + "<br/><br/>Message: " + escapeHtmlNumeric(message).replace("\n", "<br/>");
            // Sends to the adminemail address from server config under a fixed subject; pageSB is
            // passed along with the mail.
            sendMailFull(cnx, userContext, 0, userContext.serverConfig.getProperty("adminemail"), "Online Support/Enquiry/Request", message, null, true, false, 5, pageSB);            
            // The success alert is appended only after sendMailFull returns, and it appears above
            // the form.
            appendString(pageSB,"<div class=\"alert alert-success alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-check\"></i>Your enquiry/request has been received. One of our representatives will reply you soon</div>");
        }

        
        // The form has no action attribute, so it posts back to the current URL and returns to
        // processRequest. All three fields are marked required for browser-side validation.
        appendString(pageSB, new StringBuilder()
        .append("    <h3 class='center'>").append(translateLabel(userContext,"Online Support/Request")).append("</h3>")
        .append("    <form   method=\"post\" >")
        
        .append("<div class=\"form-group has-feedback\">")
        .append("   <input  name=\"email\"  type=\"email\" value=\"").append(userContext.getExMail()).append("\" class=\"form-control\" placeholder=\"").append(translateLabel(userContext,"Enter your email address")).append("\"  required />")
        .append("</div>")
        .append("<div class=\"form-group has-feedback\">")
        .append("   <input  name=\"mobile\"  value=\"").append(userContext.getMobileNumber()).append("\" class=\"form-control\" placeholder=\"").append(translateLabel(userContext,"Enter your mobile number")).append("\"  required />")
        .append("</div>")
        .append("<div class=\"form-group has-feedback\">")
        .append("   <textarea  autofocus name=\"message\"  rows=\"10\"  class=\"form-control\" placeholder=\"").append(translateLabel(userContext,"Enter your message/request/enquiry")).append("\"  required ></textarea>")
        .append("</div>")
        
        .append("<div class=\"row\">")
                .append("<div class=\"col-xs-8\">")
                .append("</div>")
                .append("<div class=\"col-xs-4\">")
                .append("          <button id=\"submitbuton\"  type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">").append(translateLabel(userContext,"Send")).append("</button>")
                .append("</div>")
                .append("</div>")
        .append("    </form>")
        .append("</div>")
        .append("").toString());
        appendString(pageSB, "</div><!-- /.login-box -->");

        writeJQuery(pageSB, userContext);
        appendString(pageSB,"<script type=\"text/javascript\" language=\"JavaScript\"></script>");
        writeBodyEnd(pageSB, userContext);

        // Headers are set before the writer is obtained, so they take effect before any body
        // output.
        setHtmlHeaders(response);
        setCacheThirtyMinutes(response);
        
        // Any IOException from getting the writer or printing is caught and ignored, so a failed
        // write raises no error to the caller.
        PrintWriter out = null;
        try {
            out = response.getWriter();
            printObject(out,pageSB);
        } catch (IOException ex) {
        }
    }

    @Override
    public String getServletInfo() {
        return "login form";
    }
}
