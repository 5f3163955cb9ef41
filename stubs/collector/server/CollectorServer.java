// Stand-in for the collector ingestion server: a small HTTP server on 127.0.0.1 that takes gzipped
// JSON on POST /v1/events (batches) and /v1/event (one priority event). It answers 401 without an
// X-Api-Key, 400 for a body it cannot gunzip or parse, else 200, and prints each body it accepts.
// Start: mvn -q compile exec:java -Dexec.mainClass=collector.server.CollectorServer -Dexec.args=PORT
package collector.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class CollectorServer {

    /** One accepted request. */
    public static final class Received {
        public final String path;
        public final Headers headers;
        public final JSONObject body;

        Received(String path, Headers headers, JSONObject body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Starts on the given port of 127.0.0.1; 0 takes a free one. */
    public CollectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/events", this::handle);
        server.createContext("/v1/event", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String key = exchange.getRequestHeaders().getFirst("X-Api-Key");
        if (key == null || key.isEmpty()) {
            status = 401;
        } else {
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                received.add(new Received(path, exchange.getRequestHeaders(), body));
                System.out.println("Collector server got " + path + ": " + body);
            } catch (IOException | JSONException e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        CollectorServer server = new CollectorServer(Integer.parseInt(args[0]));
        System.out.println("Collector server on http://127.0.0.1:" + server.port());
    }
}
