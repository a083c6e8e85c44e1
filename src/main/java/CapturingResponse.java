/*
 * Captures response output in an in-memory StringWriter instead of sending it, and getContent and
 * toString return that text. getWriter wraps the buffer directly and getOutputStream hands it to a
 * WriterServletOutputStream. setHeader, setContentType and setCharacterEncoding are dropped. The
 * no-argument constructor wraps a StubHttpServletResponse in place of a caller's response.
 */
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CapturingResponse extends HttpServletResponseWrapper {

    private StringWriter buffer = new StringWriter();

    public CapturingResponse() {
        super(new StubHttpServletResponse());
    }

    public CapturingResponse(final HttpServletResponse response) {
        super(response);
    }

    public String getContent() {
        return this.buffer.toString();
    }

    public void append(final String val) {
        this.buffer.append(val);
    }

    @Override
    public String toString() {
        return this.buffer.toString();
    }

    public void clearBuffer() {
        // A PrintWriter obtained from getWriter before this call keeps the old StringWriter, so
        // what it writes afterwards is not seen by getContent.
        this.buffer = new StringWriter();
    }

    @Override
    public void setHeader(final String name, final String value) {
        // Headers are ignored
    }

    @Override
    public PrintWriter getWriter() {
        return new PrintWriter(this.buffer);
    }

    @Override
    public void setContentType(final String type) {
        // Content type is ignored
    }

    @Override
    public void setCharacterEncoding(final String charset) {
        // Character encoding is ignored
    }

    @Override
    public javax.servlet.ServletOutputStream getOutputStream() {
        return new WriterServletOutputStream(
            this.buffer);
    }

}
