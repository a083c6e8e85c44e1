import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for an SMS gateway (no real one can be had here). It answers the HTTP API whose URL template the
 * company settings hold (SMSAPIURL with [MOBILE], [SENDER] and [MESSAGE]), on 127.0.0.1, and records each
 * message it receives: the request's fields from its query and its form body, one message a line
 * ("mobile=..&sender=..&message=..", URL-encoded as received) in a file, and in memory for a caller in the
 * same program. It sends nothing anywhere. Start: java -cp target/classes SmsGateway PORT [FILE]
 */
public class SmsGateway {

    private final HttpServer server;
    private final Path file;
    private final List<Map<String, String>> received = new ArrayList<>();

    public SmsGateway(int port, Path file) throws IOException {
        this.file = file;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String fields = (query == null ? "" : query) + (query != null && !body.isEmpty() ? "&" : "") + body;
            record(fields);
            byte[] reply = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    private synchronized void record(String fields) throws IOException {
        Map<String, String> message = new LinkedHashMap<>();
        for (String pair : fields.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                message.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        received.add(message);
        if (file != null) {
            Files.writeString(file, fields + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    /** The messages received so far, each its fields by name. */
    public synchronized List<Map<String, String>> received() {
        return new ArrayList<>(received);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SmsGateway gateway = new SmsGateway(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("SMS gateway stand-in on 127.0.0.1:" + gateway.port());
    }
}
