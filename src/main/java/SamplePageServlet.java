/*
 * Renders a fixed demo page inside the standard layout. It has a collapsible Search box holding
 * email, password and free-text fields with a submit button, followed by a link, a button and a
 * header button that all open one hidden panel with a further text field. Every visible label goes
 * through translateLabel, so it follows the user's language. Nothing is read from the request or
 * the database; db and user are only handed to the translation and layout calls.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "samplepage",
        urlPatterns = {"/samplepage", "/samplepage.jsp"})
public class SamplePageServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        StringBuilder content = new StringBuilder();

        // The first box collapses through data-widget="collapse" on its header button. The later
        // link's href and the two buttons' data-target must all match the id collapseExample of
        // the final hidden div, or they stop toggling it. The form inputs carry no name attribute,
        // so a submit sends none of their values. Each label's for attribute matches an input id,
        // so clicking the label focuses that field.
        appendString(content, "" + "    <div class=\"box box-info \">"
                + "<div class=\"box-header with-border\">"
                + "<i class=\"fa fa-calendar\"></i>  \n"
                + "<h3 class=\"box-title\">" + translateLabel(user, "Search ") + "</h3>"
                + "<div class=\"box-tools pull-right\">"
                + "<button data-widget=\"collapse\" class=\"btn btn-box-tool\" type=\"button\"><i class=\"fa fa-minus\"></i>"
                + "</button>" + "</div>" + "<!-- /.box-tools -->" + "</div>" + "<!-- /.box-header -->"
                + "<div class=\"box-body\" >" + "       "
                + "<form role=\"form\" class=\"horizontal\" >"
                + " " + "<div class=\"form-group\">"
                + "<label for=\"exampleInputEmail1\">" + translateLabel(user, "Email address")
                + "</label>"
                + "<input type=\"email\" placeholder=\"Enter email\" id=\"exampleInputEmail1\" class=\"form-control\">" + "</div>"
                + "<div class=\"form-group\">" + "<label for=\"exampleInputPassword1\">" + translateLabel(user, "Password")
                + "</label>"
                + "<input type=\"password\" placeholder=\"Password\" id=\"exampleInputPassword1\" class=\"form-control\">" + "</div>"
                + "<div class=\"form-group\">" + "<label>" + translateLabel(user, "Text")
                + "</label>"
                + "<input type=\"text\" placeholder=\"Enter ...\" class=\"form-control\">" + "</div>"
                + "<div class=\"box-footer\">   "
                + "<button class=\"btn btn-primary pull-right\" type=\"submit\">" + translateLabel(user, "Fetch Data") + "</button>" + "</div>   \n" + "   "
                + "</form>" + "   " + "            \n"
                + "</div>" + "            \n" + "          </div>" + "           \n" + "          \n"
                + "            \n" + "      \n" + "      \n"
                + "<a class=\"btn btn-primary\" role=\"button\" data-toggle=\"collapse\" href=\"#collapseExample\" aria-expanded=\"false\" aria-controls=\"collapseExample\">" + "        Link with href\n"
                + "</a>"
                + "<button class=\"btn btn-primary\" type=\"button\" data-toggle=\"collapse\" data-target=\"#collapseExample\" aria-expanded=\"false\" aria-controls=\"collapseExample\">" + "  Button with data-target\n"
                + "</button>" + "      \n"
                + "<div class=\"box-header with-border\">" + "<i class=\"fa fa-calendar\"></i>  \n"
                + "<h3 class=\"box-title\">" + translateLabel(user, "Collapsable")
                + "</h3>" + "<div class=\"box-tools pull-right\">"
                + "<button data-toggle=\"collapse\" data-target=\"#collapseExample\" class=\"btn btn-box-tool\" type=\"button\"><i class=\"fa fa-minus\"></i>"
                + "</button>" + "</div>" + "<!-- /.box-tools -->" + "</div>" + "      \n"
                + "<div class=\"collapse\" id=\"collapseExample\">"
                + "<div class=\"well\">"
                + "    <div class=\"form-group\">"
                + "<label>" + translateLabel(user, "Text")
                + "</label>"
                + "<input type=\"text\" placeholder=\"Enter ...\" class=\"form-control\">" + "</div>" + "</div>"
                + "</div>" + "");

        // The translated "Sample Page" becomes the page title, and the built markup becomes the
        // body of the layout.
        renderPageContent(request, response, db, user, translateLabel(user, "Sample Page"), content);
    }

    @Override
    public String getServletInfo() {
        return "Main Page/Application Layout structure";
    }
}
