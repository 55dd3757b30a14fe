// Stand-in for the marketplace's backend API (and its image store): a small in-memory HTTP server on 127.0.0.1.
// The app reaches it through ApiClient.interceptor (see interceptor()), which sends every request, whatever host the
// code names, to this server. What one call stores, the next one reads. Port: system property yop.stub.port (0 = any free one).
package com.branobex.yop.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Turns each HTTP request into a Call and answers it from the first registered route whose method
 * and whole-path regex match and whose handler returns non-null. The Call holds the decoded query,
 * only the first value of each header under a lowercased name, and the body, gunzipped when
 * Content-Encoding is gzip. Routes are tried in registration order while holding the Store's lock.
 * No match gives 404, and any exception from a handler gives 400 naming the exception's class.
 * start() must run before port() or interceptor() is used, because both read the bound address.
 */
public class StubServer {

    /** One request as a route sees it. */
    public static class Call {
        public String method;
        public String path;
        public String host;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;
        public Matcher match;

        public String text() {
            return body == null ? "" : new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public String param(int group) {
            return match.group(group);
        }
    }

    /** The answer of a route: status, body and extra headers. */
    public static class Reply {
        public final int status;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body instanceof byte[] ? (byte[]) body
                    : (body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    public final Store store = new Store();
    private HttpServer server;

    public StubServer() {
        CoreRoutes.register(this);
        AccountRoutes.register(this);
        BrowseRoutes.register(this);
        ItemRoutes.register(this);
        SellRoutes.register(this);
        ChatRoutes.register(this);
        ProfileRoutes.register(this);
        PaymentRoutes.register(this);
    }

    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    public StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("yop.stub.port", 0)), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Sends every request to this server; the original host goes along in X-Stub-Host. */
    public Interceptor interceptor() {
        return chain -> {
            Request request = chain.request();
            HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port()).build();
            return chain.proceed(request.newBuilder().url(url).header("X-Stub-Host", request.url().host()).build());
        };
    }

    private void serve(HttpExchange ex) throws IOException {
        Call call = new Call();
        call.method = ex.getRequestMethod();
        call.path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String k = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                call.query.put(k, eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            call.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        call.host = call.header("X-Stub-Host");
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(call.header("Content-Encoding"))) in = new GZIPInputStream(in);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        call.body = buf.toByteArray();

        Reply reply = new Reply(404, "{\"error\":\"not_found\"}");
        try {
            synchronized (store) {
                for (Route r : routes) {
                    Matcher m = r.pattern.matcher(call.path);
                    if (r.method.equals(call.method) && m.matches()) {
                        call.match = m;
                        reply = r.handler.handle(call);
                        // A route that answers null leaves the call to the next matching route.
                        if (reply == null) {
                            reply = new Reply(404, "{\"error\":\"not_found\"}");
                            continue;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            reply = new Reply(400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
        byte[] out = reply.body;
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
