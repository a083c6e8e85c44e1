/*
 * Returns a JSON object that maps the hash code of each label flagged for_js to its text in the
 * user's translation language, falling back to English. The output is cached for a week unless
 * debug logging is on.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "lang_js",
        urlPatterns = {"/lang_js", "/lang_js.jsp"})

public class LangJsServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {
        setJsonHeaders(response);
        if (!user.debugLogging) {
            setCacheOneWeek(response);
        }
        StringBuilder content = new StringBuilder();
        // Starts with a placeholder " ":" " pair so each real entry can begin with a comma; with
        // no translation language set, the output is just that pair.
        appendString(content, "{ \" \":\" \"");
        if (user.translationLang != null) {
            // The user's language code is used as the name of the column selected beside en.
            QueryResult rTranslation = db.executeQuery("select `hashcode`,`en`,`" + user.translationLang + "` from `" + user.adminDbName + "`.`lang` where `for_js`=1");
            while (rTranslation.next()) {
                String translated = rTranslation.getString(user.translationLang);
                // A null or empty translation falls back to the English text.
                if (translated == null || translated.isEmpty()) {
                    translated = rTranslation.getString("en");
                }
                appendString(content, ",\"" + rTranslation.getInt("hashcode") + "\":\"" + escapeJsString(translated) + "\" ");
            }
            rTranslation.close();
        }

        appendString(content, "}");

        printObject(response.getWriter(), content);
    }

    @Override
    public String getServletInfo() {
        return "Main Page/Application Layout structure";
    }

}
