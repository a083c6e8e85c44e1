import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// a memo's attached file (ID=<code>|<name>, kept by IMail_compose as ClientRes/<code>/<name>), under its own name
@WebServlet(
        name = "download",
        urlPatterns = {"/download", "/download.jsp"})
public class DownloadServlet extends ClientResServlet {

    @Override
    protected String clientResKey(HttpServletRequest request, HttpServletResponse response) {
        // Takes the text before the first "|" as the folder code and the text after it as the
        // stored file name.
        String[] id = (getParamString(request, "ID") + "|").split("\\|");
        String name = safeName(id[1]);
        // the stored name is <user>_<time>_<name as uploaded>
        response.setHeader("Content-Disposition", "attachment; filename=\"" + name.replaceFirst("^\\d+_\\d+_", "") + "\"");
        // Any ".." in the code becomes "-". The key is <code>/<name>, both parts passed through
        // safeName.
        return safeName(id[0]).replace("..", "-") + "/" + name;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page download";
    }
}
