// Stand-in for the app's own servers (account, feed, letters, videos): a small HTTP server on this machine that the
// start command and the tests run. ServerAddressUtils reads its address from the system property shorts.server.url,
// which start() sets. Each group of routes (the *Routes classes beside this file) answers the requests that a job
// sends, in the form its parser reads, from what the requests send and what earlier requests stored in Store.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    /** One request as the routes see it: path, query and form parameters, body. */
    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body;

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String defValue) {
            String value = params.get(name);
            return value != null ? value : defValue;
        }
    }

    /** Answers one path; returns the body to send (a String, or bytes), or null for 404. */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    public final Store store = new Store();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private HttpServer server;

    public StandInServer() {
        // each group of routes registers here
        AccountRoutes.register(this);
        FeedRoutes.register(this);
        LetterRoutes.register(this);
        CoreRoutes.register(this);
        PagesRoutes.register(this);
        LiveRoutes.register(this);
        ShellRoutes.register(this);
        GamesRoutes.register(this);
        MediaRoutes.register(this);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /**
     * The address a share of one item goes out with: this server's own (start() sets it) /share/<kind>?id=<id>, and
     * the further query parameters (name, value pairs) the app reads from it; the route /share/<kind> of the item's
     * group answers it with a page naming the item (sharePage).
     */
    static String shareUrl(String kind, String id, String... params) {
        StringBuilder url = new StringBuilder(System.getProperty("shorts.server.url")).append("/share/").append(kind)
                .append("?id=").append(URLEncoder.encode(id, StandardCharsets.UTF_8));
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return url.toString();
    }

    /** A shared item's page: its name and what it is. */
    static String sharePage(String name, String about) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>" + name
                + "</h1><p>" + about + "</p></body></html>";
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) and points the app's addresses at it. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("shorts.server.url", base);
        return base;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.body = exchange.getRequestBody().readAllBytes();
        exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
        parseParams(exchange.getRequestURI().getRawQuery(), request.params);
        String type = request.headers.get("content-type");
        if (type == null || type.contains("x-www-form-urlencoded")) {
            parseParams(new String(request.body, StandardCharsets.UTF_8), request.params);
        }
        Route route = routes.get(request.path);
        Object answer;
        try {
            answer = route != null ? route.handle(request) : null;
        } catch (Exception e) {
            answer = null;
            e.printStackTrace();
        }
        System.out.println("[server] " + request.method + " " + request.path + " " + request.params.keySet() + " -> "
                + (answer == null ? "404" : "200"));
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer
                : answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", answer instanceof byte[] ? "application/octet-stream"
                : answer != null && answer.toString().startsWith("<") ? "text/html; charset=UTF-8" : "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void parseParams(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty() || raw.startsWith("{") || raw.startsWith("[")) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Runs the server alone: `java standin.server.StandInServer [port]`. */
    public static void main(String[] args) throws IOException {
        String base = new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server at " + base);
    }
}
