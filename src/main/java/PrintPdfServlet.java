/*
 * Turns posted HTML into a downloadable file after checking access to module 33. It builds a file
 * name from the title and the current time, and wraps the HTML in the print layout when option is
 * 1. The result goes through cleanHtmlToFile into a temporary .pdf path, is streamed with download
 * headers and is then deleted. Nothing is written when html is empty or the conversion reports
 * failure.
 */
import java.io.File;
import java.io.InputStream;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "printpdf",
        urlPatterns = {"/printpdf", "/printpdf.jsp"})
public class PrintPdfServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "33", true);
        if (isNotNullString(getParamString(request, "html"))) {

            File file = null;
            // The absolute value of option is used, so option=-1 also selects the print layout.
            int print = getAbsIntValue(request, "option");
            String t2 = getHtmlEscapedParam(request, "title");
            // A title of "undefined", in any letter case, is replaced by "data".
            if (equalsIgnoreCaseNullable(t2, "undefined")) {
                t2 = "data";
            }
            t2 = t2 + ("_" + formatDateTimeAmPm(user.timeZoneOffset));
            // Punctuation and line breaks become underscores so the name fits the header; for
            // example, "Sales (Q1)" becomes "Sales__Q1_" before the time part.
            t2 = replaceEach(new String[]{":", "-", "=", "&", "+", " ", ",", "(", ")", "\r", "\n", "\r\n"}, "_", t2);
            String doc = getParamString(request, "html");
            // The footer is added before wrapping, so in print mode it sits inside the layout
            // body.
            if (user.isLoaded()) {
                doc += getPoweredByFooter();
            }

            StringBuilder wbuffer = new StringBuilder();
            appendString(wbuffer, "<!DOCTYPE html>");
            if (print == 1) {
                appendPrintHeader(doc, wbuffer, user);
            } else {

                wbuffer.append(doc);
            }

            // The temporary name holds the user ID and a random number from 0 to 1000000, for
            // example "_15_48213.pdf" under tmp/.
            String w = getRealPathOrSlash(getContext(), "tmp/") + "/_" + user.getUserId() + "_" + Math.round(Math.random() * 1000000) + ".pdf";
            if (cleanHtmlToFile(wbuffer, w)) {
                file = new File(w);
            }

            if (file != null && file.isFile()) {
                setHeaderFromLine(response, "Pragma: public");
                setHeaderFromLine(response, "Expires: 0");
                setHeaderFromLine(response, "Cache-Control: must-revalidate, post-check=0, pre-check=0");
                setHeaderFromLine(response, "Content-Length: " + file.length());
                setHeaderFromLine(response, "Content-Type: application/force-download");
                setHeaderFromLine(response, "Content-Disposition: attachment; filename=" + t2 + ".pdf");
                setHeaderFromLine(response, "Filename: " + t2 + ".pdf");
                setHeaderFromLine(response, "Content-Description: File Transfer");
                // The file is removed only after it has been fully copied to the response.
                copyFileToWriter(response.getWriter(), file);
                file.delete();
            }

        }

    }

    public void appendPrintBody(String doc, StringBuilder wbuffer, UserContext user) {
        doc = replaceIn("getClientRes?ID=", "file:///" + user.serverConfig.getProperty("ClientResPath") + "\\ClientRes\\", doc);
        doc = replaceIn("res/img/items/", "file:///" + user.serverConfig.getProperty("ClientResPath") + "\\products\\", doc);
        doc = replaceIn("res/img/", "file:///" + getRealPathOrSlash(getContext(), "res/img/") + "\\", doc);
        appendString(wbuffer, "<body><div id=\"Container\"><div id=\"Wrapper\"><h1 style=\"margin:0; padding:0;text-align:center;\" >" + user.getCompanyName() + "</h1>");
        if (isNotBlank(user.getCompanySlogan())) {
            appendString(wbuffer, "<h3 style=\"margin:0; padding:0;text-align:center;\"><em>(" + user.getCompanySlogan() + ")</em></h3> ");

        }

        appendString(wbuffer, doc);
        appendString(wbuffer, "</div></div></body></html>");
    }

    // Inlines printpdf.css into the head, then delegates to appendPrintBody, which closes the html
    // element this method opens.
    public void appendPrintHeader(String doc, StringBuilder wbuffer, UserContext user) {
        appendString(wbuffer, "<html><head>");
        appendString(wbuffer, "<style  type=\"text/css\" >");
        appendFileContent(wbuffer, "res/css/printpdf.css", true);
        appendString(wbuffer, "</style>");
        appendString(wbuffer, "</head>");
        appendPrintBody(doc, wbuffer, user);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
