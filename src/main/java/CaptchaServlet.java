import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.captcha.Captcha;

@WebServlet(name = "captcha", urlPatterns = {"/captcha.jsp"})
public class CaptchaServlet extends BaseServlet {

    // The image is written as bytes, so the text-writing base processing is left out. The new
    // captcha goes into the session, where the login and the password-reset pages check it.
    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) {
        Captcha captcha = new Captcha();
        // Creates the session if there is none, so the first visit also gets a captcha to check.
        request.getSession(true).setAttribute("simpleCaptcha", captcha);
        setNoCacheHeaders(response);
        // Headers are set before the first image byte is written.
        response.setContentType("image/png");
        try {
            ImageIO.write(captcha.getImage(), "png", response.getOutputStream());
        } catch (IOException e) {
            // The failure is only logged, because the response may already hold part of the image.
            logException(e, null);
        }
    }

    @Override
    public String getServletInfo() {
        return "captcha image";
    }
}
