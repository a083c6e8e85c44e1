/*
 * Serves the page for changing the company logo. With any unlisted rpMode it renders a multipart
 * upload form. Modes 4 and 5 save the uploaded image path to the companyinfo table and the user's
 * session, log the change, and refresh the logo images in the browser. Modes 1 to 3 add nothing.
 * Every branch ends by handing the built page to renderResponse.
 */
import java.sql.SQLException;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@MultipartConfig(fileSizeThreshold=1024*1024*2, // 2MB
                 maxFileSize=1024*1024*10,      // 10MB
                 maxRequestSize=1024*1024*50)   // 50MB
@WebServlet(name = "Admin_Sett_Logoc", urlPatterns = {"/Admin_Sett_Logoc", "/Admin_Sett_Logoc.jsp"})
public class AdminLogoSettingsServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
    MySqlDatabase db, UserContext user) 
    {

        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "31", true);

        String scriptName = getScriptName(request);

        StringBuilder page = new StringBuilder();
        // Picks the branch below; the form built in the default case submits 4 here.
        int rpMode = getIntParam(request, "rpMode");

        switch(rpMode) {

            case 1:
            case 2:
            case 3:
                break;
                
            case 4:
            case 5:
                try {

                    loadConfiguration(request, db, user);

                    String path = uploadPhoto(request, user, true);
                    // escape the stored path for the SQL string literal
                    String safePath = path == null ? null : path.replace("\\", "\\\\").replace("'", "\\'");
                    // With limit 1 at most one companyinfo row is changed.
                    db.executeUpdate("update `companyinfo`  set `LogoPath`='" + safePath +"' limit 1");
                    // The session keeps the unescaped path, while only the SQL literal gets the
                    // escaped copy.
                    user.setLogoPath( path);

                    setupRequestDefaults(request, db, user);

                    logActivity(request,user,db,translate2(user,"Changed") + " " + translate2(user,user.getCompanyLabel()) + " " + translate2(user,"Logo"));
                    user.setNotice("Logo Saved");

                    // Points three logo image elements at the new path, so the page shows the new
                    // logo without a reload.
                    user.appendNotice("<script> $$('companylogo1').src=\"getClientRes?ID=" + user.getLogoPath() + "\";" +
                    "$$('companylogo2').src=\"getClientRes?ID=" + user.getLogoPath() + "\";" +
                    "$$('companylogo3').src=\"getClientRes?ID=" + user.getLogoPath() + "\";" + "</script>");
                    
                    // Runs only when no step above threw, so a failed save leaves temp files in
                    // place.
                    deleteTempFiles(user);
                } catch (SQLException sqlEx) {
                    logSqlError(db.getLastQuery(), sqlEx, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }

                // Reached after success or either catch, so the notice or the error is always sent
                // back.
                appendReply(page, user, null);
                break;

            default:
                
                // Posts back with rpMode 4 and a multipart encoding, so the upload reaches the
                // save branch.
                writeDataEntryForm(page, user, scriptName, new String[] { "rpMode", "4", "enctype", "multipart/form-data" });
                renderImageUpload( page, user, "Photo",  "getClientRes?ID=" + user.getLogoPath(), translateLabel(user, "Logo Image") + " (.jpg, .gif, .png)", null, new String[0] );        
                writeDefaultFormControls(page, user, scriptName);

                break;
        }

        renderResponse(request, response, db, user, translateLabel(user, "Change") + " " + user.getCompanyLabel() + " " + translateLabel(user, "Logo"), page, rpMode);
    }


@Override
public String getServletInfo() {
    return "Servlet/Page Admin_Sett_Logoc";
}
}
