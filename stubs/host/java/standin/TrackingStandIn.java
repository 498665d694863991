/*
 * Stand-in for the Nanigans ad tracking server that FishingMainActivity.trackNanigansEvent calls
 * (GET https://api.nanigans.com/mobile.php?...). An HTTP server on loopback: it answers the GET
 * at /mobile.php, prints the parameters it got and keeps them; the setting
 * storyofsea.tracking.url = url() points the app at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackingStandIn {
    /** The parameters of each GET received, in order. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final HttpServer server;

    private TrackingStandIn(HttpServer server) {
        this.server = server;
    }

    public static TrackingStandIn start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final TrackingStandIn s = new TrackingStandIn(http);
        http.createContext("/mobile.php", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                s.handle(ex);
            }
        });
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base address to put in storyofsea.tracking.url. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/mobile.php?";
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        String reply;
        if (!"GET".equals(ex.getRequestMethod())) {
            status = 405;
            reply = "error: GET only";
        } else {
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            received.add(params);
            System.out.println("TrackingStandIn GET " + params);
            if (params.get("type") == null || params.get("name") == null) {
                status = 400;
                reply = "error: type and name required";
            } else {
                status = 200;
                reply = "ok " + params.get("type") + " " + params.get("name");
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
        return params;
    }
}
