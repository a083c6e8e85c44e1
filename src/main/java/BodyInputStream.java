/*
 * Serves a request body already held in memory as a servlet input stream.
 */
import java.io.ByteArrayInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * The input stream BodyCachingRequest hands out: reads the stored body from memory.
 */
public class BodyInputStream extends ServletInputStream {

    private final ByteArrayInputStream in;

    public BodyInputStream(BodyCachingRequest request, ByteArrayInputStream in) {
        this.in = in;
    }

    @Override
    public int read() {
        return in.read();
    }

    @Override
    public boolean isFinished() {
        // Finished once every stored byte has been read.
        return in.available() == 0;
    }

    @Override
    public boolean isReady() {
        // Never blocks, since the bytes are already in memory.
        return true;
    }

    @Override
    public void setReadListener(ReadListener listener) {
        // Calls back at once and in order, since all the data is already present; an IOException
        // from the listener goes to onError.
        try {
            listener.onDataAvailable();
            listener.onAllDataRead();
        } catch (java.io.IOException e) {
            listener.onError(e);
        }
    }
}
