/*
 * Stand-in for the app's own servers (API, biz, ad and CDN hosts), for the start command and the tests.
 * It listens on 127.0.0.1 only and answers each route from the request it gets; the handlers live one
 * file per area (StartHandlers, ...). Paths are matched by their ending, since the app reaches the same
 * route as "/v1/x", "/x" or "/api/v1/x". Not part of the app: it is compiled with the tests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

    /** One request as the handlers see it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, List<String>> headers;
        public final byte[] body;
        public Matcher match;

        Request(HttpExchange ex, byte[] body) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            this.body = body;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The JSON body, or an empty object when the body is not a JSON object. */
        public JSONObject json() {
            try {
                return new JSONObject(text());
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        /** A value from the JSON body, else from the query. */
        public String param(String key) {
            String v = json().optString(key, "");
            return v.isEmpty() ? query.getOrDefault(key, "") : v;
        }

        public String group(int i) {
            return match.group(i);
        }
    }

    /** An answer: status, content type and bytes. */
    public static final class Response {
        final int status;
        final String type;
        final byte[] bytes;

        public Response(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        public static Response json(Object jsonObjectOrArray) {
            return new Response(200, "application/json; charset=utf-8", String.valueOf(jsonObjectOrArray).getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(String type, String text) {
            return new Response(200, type, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response status(int status, JSONObject body) {
            return new Response(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        /** Returns a Response, a JSONObject or a JSONArray. */
        Object handle(Request request) throws Exception;
    }

    private static final class Route {
        final Pattern pattern;
        final Handler handler;

        Route(Pattern pattern, Handler handler) {
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private static final List<Route> routes = new ArrayList<>();
    /** Every request seen, "METHOD path body", for tests that check what the app sent. */
    public static final List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static String baseUrl;

    private StandInServer() {
    }

    /** Registers a handler for paths that END with the given regex (e.g. "/token/device", "/doc/([^/]+)/status"). */
    public static synchronized void route(String pathEndRegex, Handler handler) {
        routes.add(new Route(Pattern.compile(".*?" + pathEndRegex + "/?"), handler));
    }

    /** Starts the server once, on a free port of 127.0.0.1, with every area's handlers; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        // The account handlers first: their user route knows the accounts made at sign-in (name, points, VIP).
        AccountHandlers.register();
        StartHandlers.register();
        VoiceHandlers.register();
        TextTranslationHandlers.register();
        DocumentHandlers.register();
        OcrHandlers.register();
        DictionaryHandlers.register();
        HistoryHandlers.register();
        WebPageHandlers.register();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", StandInServer::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public static String baseUrl() {
        return baseUrl;
    }

    private static void serve(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        Request request = new Request(ex, body);
        synchronized (StandInServer.class) {
            log.add(request.method + " " + ex.getRequestURI() + " " + request.text());
        }
        Response response;
        try {
            response = dispatch(request);
        } catch (Exception e) {
            response = new Response(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", response.type);
        ex.sendResponseHeaders(response.status, response.bytes.length == 0 ? -1 : response.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(response.bytes);
        }
    }

    private static Response dispatch(Request request) throws Exception {
        List<Route> snapshot;
        synchronized (StandInServer.class) {
            snapshot = new ArrayList<>(routes);
        }
        for (Route route : snapshot) {
            Matcher m = route.pattern.matcher(request.path);
            if (m.matches()) {
                request.match = m;
                Object answer = route.handler.handle(request);
                if (answer instanceof Response) {
                    return (Response) answer;
                }
                return Response.json(answer);
            }
        }
        return Response.status(404, new JSONObject().put("rc", "-1").put("message", "no route " + request.path));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A JSON array from values, for handlers. */
    public static JSONArray array(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) {
            a.put(v);
        }
        return a;
    }
}
