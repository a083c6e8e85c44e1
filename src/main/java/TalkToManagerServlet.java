/*
 * Servlet at /TalkToManager. It replaces the base request handling, so no page processing or base
 * license check runs. Instead it runs the application's license check against config.prop under
 * the web root. It prints either a running message or the license error to standard output and
 * writes nothing into the response body.
 */
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "TalkToManager", urlPatterns = {"/TalkToManager"})
public class TalkToManagerServlet extends BaseServlet{
    

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext c){
    }

    // Left empty so that the base class license check does not block this endpoint.
    @Override
    protected void checkLicense(HttpServletRequest request, HttpServletResponse response,MySqlDatabase db, UserContext c) {
     
    }    


   
    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
         ServletContext context = getContext();
         response.getWriter();
         
         LicenseStatus ly=AppStartupListener.checkLicense(context,context.getRealPath("/config.prop"));
         if (ly.isActivated()) {
           System.out.println("Manager Running and Communicated");

        } else {
           System.out.println(ly.getLicenseError());
            
        }
     
    }
    /**
     * Returns an artefact information
     *
     * @return String information
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page TalkToManager";
    }
}
