/*
 * Serves product images stored in the products folder under ClientResPath. The part of the URL
 * after /res/img/items/ is flattened into one file name with the same cleanup as client resources.
 * Existing files are sent with a seven-day cache, and anything else gets a 404.
 */
import java.io.File;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "getItemImageStatic",
        urlPatterns = {"/res/img/items/*"})

public class ItemImageServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

        // Trims '/' from the path info, drops "../" and "..\", then turns separators into dashes;
        // for example, "a/b.jpg" becomes "a-b.jpg".
        String key = trimChar(request.getPathInfo(), '/')
                .replace("../", "")
                .replace("..\\", "")
                .replace('/', '-')
                .replace('\\', '-');

        File pPath = new File(user.serverConfig.getProperty("ClientResPath") + "/products/");
        // mkdir creates only the last folder, so this depends on ClientResPath itself existing.
        if (!pPath.exists()) {
            pPath.mkdir();
        }

        File imageFile = new File(user.serverConfig.getProperty("ClientResPath") + "/products/" + key);

        if (imageFile.isFile()) {
            setCacheHeaders(response, 7, 24, 60);
            copyFileToWriter(response.getWriter(), imageFile);
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page getItemImageStatic";
    }
}
