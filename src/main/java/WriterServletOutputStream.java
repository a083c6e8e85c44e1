/*
 * ServletOutputStream that writes each value passed to write into a StringWriter as one char, with
 * no charset decoding. It always reports itself ready and ignores write listeners.
 */
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

class WriterServletOutputStream extends ServletOutputStream {

    private StringWriter writer;

    public WriterServletOutputStream(StringWriter writer) {
        this.writer = writer;
    }

    @Override
    public void write(int c) {
        writer.write(c);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setWriteListener(WriteListener wl) {
    }

}
