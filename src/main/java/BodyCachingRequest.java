/*
 * Reads the whole body of the wrapped request once, in the constructor, and keeps it as a String.
 * Each later getInputStream or getReader call is then served from a fresh stream over that
 * string's bytes, so the body can be read more than once. Attributes live in a map owned by this
 * wrapper and are never passed to or read from the wrapped request.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class BodyCachingRequest extends HttpServletRequestWrapper {

    protected HashMap<String, Object> attributes;
    private String body;

    public BodyCachingRequest(HttpServletRequest request) {
        super(request);
        attributes = new HashMap<String, Object>();
        // The body is read one char at a time until -1. An IOException is rethrown unchecked, so
        // construction fails instead of keeping a partial body.
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = request.getReader();
            int c;
            while ((c = reader.read()) != -1) {
                sb.append((char) c);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        body = sb.toString();
    }

    @Override
    public ServletInputStream getInputStream() {
        ByteArrayInputStream bais;
        // Each call builds a new stream that starts at the first byte, so every reader sees the
        // whole body.
        bais = new ByteArrayInputStream(body.getBytes());

        return new BodyInputStream(this, bais);
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(this.getInputStream()));
    }

    @Override
    public Object getAttribute(String name) {
        if (attributes.containsKey(name)) {
            return attributes.get(name);

        } else {
            return null;
        }
    }

    @Override
    public void setAttribute(String name, Object o) {
        attributes.put(name, o);
    }

    @Override
    public void removeAttribute(String name) {
        if (attributes.containsKey(name)) {
            attributes.remove(name);
        }
    }
}
