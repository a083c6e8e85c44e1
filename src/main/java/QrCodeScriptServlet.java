import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The QR code library the 2FA set-up, barcode, QR code and invoice printer pages load as
 * res/js/qrcode.min.js: the file of the qrcodejs WebJar, handed on from /webjars/.
 */
@WebServlet(name = "qrcodescript", urlPatterns = {"/res/js/qrcode.min.js"})
public class QrCodeScriptServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A forward keeps the browser's URL. The folder after qrcodejs must match the WebJar on
        // the classpath, or the page gets no script.
        request.getRequestDispatcher("/webjars/qrcodejs/07f829d/qrcode.min.js").forward(request, response);
    }
}
