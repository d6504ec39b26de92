/*
 * Stand-in for the devotional server, which can't be reached from here; not part of the app. It
 * answers GET /api/push/latest?date=YYYY-MM-DD from a JSON data file that maps each date to the
 * devotional served for it ({"date","id","title","body"}; a string is served as written): 200 with
 * that entry for a date the file holds, 404 for one it doesn't. The file is read on each request.
 * Run: DevotionalServer <data file> <port>
 */
package devotional;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;

public final class DevotionalServer {
    private DevotionalServer() {
    }

    /** Starts serving the data file on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(Path data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/push/latest", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            Object entry;
            try {
                entry = query != null && query.startsWith("date=")
                    ? new JSONObject(Files.readString(data)).opt(query.substring(5)) : null;
            } catch (JSONException e) {
                throw new IOException("Bad data file " + data, e);
            }
            byte[] body = entry == null ? new byte[0] : entry.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(entry == null ? 404 : 200, entry == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort()
            + "/api/push/latest?date=YYYY-MM-DD");
    }
}
