/*
 * HttpServletResponse that keeps no state at all. Most methods throw
 * UnsupportedOperationException. The content length, content type and buffer-size setters,
 * flushBuffer, resetBuffer, reset and setLocale are silent no-ops, and getLocale returns null.
 * Code given this object can call only those no-op members. Reading the writer, output stream,
 * status, headers or commit state throws.
 */
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

class StubHttpServletResponse implements HttpServletResponse {

    @Override
    public void addCookie(Cookie cookie) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean containsHeader(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String encodeURL(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String encodeRedirectURL(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The deprecated encoding variants throw in the same way as the current ones.
     */
    @Override
    public String encodeUrl(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String encodeRedirectUrl(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sendError(int i, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sendError(int i) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sendRedirect(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDateHeader(String string, long l) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addDateHeader(String string, long l) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setHeader(String string, String string1) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addHeader(String string, String string1) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setIntHeader(String string, int i) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addIntHeader(String string, int i) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Setting or reading the status throws, so code that sets an error status cannot be handed
     * this response.
     */
    @Override
    public void setStatus(int i) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setStatus(int i, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getStatus() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getHeader(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<String> getHeaders(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<String> getHeaderNames() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getCharacterEncoding() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getContentType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * No output stream or writer is available, so any body output must be captured by other means.
     */
    @Override
    public ServletOutputStream getOutputStream() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PrintWriter getWriter() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Unlike setContentType, setting the character encoding throws.
     */
    @Override
    public void setCharacterEncoding(String string) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The content length is ignored, and nothing records it.
     */
    @Override
    public void setContentLength(int i) {
     }

    @Override
    public void setContentLengthLong(long l) {
      }

    /**
     * The content type is ignored, and getContentType throws instead of returning it.
     */
    @Override
    public void setContentType(String string) {
     }

    @Override
    public void setBufferSize(int i) {
      }

    @Override
    public int getBufferSize() {
       throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * There is no buffer, so flushing and resetting do nothing.
     */
    @Override
    public void flushBuffer() {
      }

    @Override
    public void resetBuffer() {
     }

    /**
     * Callers that check the commit state before writing or redirecting fail here.
     */
    @Override
    public boolean isCommitted() {
       throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void reset() {
     }

    @Override
    public void setLocale(Locale locale) {
       }

    /**
     * Callers must handle a null locale.
     */
    @Override
    public Locale getLocale() {
       return null;
    }
    
    
}
