/*
 * Stand-in cloud: one small HTTP server on loopback for the app's cloud hosts (stubs/hosts maps every
 * *.example name to 127.0.0.1). Each area registers the actions it serves (path + "method"/"action"
 * query value); the state (accounts, houses, members, devices and their data) lives in memory.
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StandInCloud {

    /** One served action: reads the request, fills the response. */
    public interface Action {
        void handle(Request request, Response response) throws IOException;
    }

    /** A request: host, path, query and form parameters, raw body. */
    public static class Request {
        public String host;
        public String path;
        public String method;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public byte[] body = new byte[0];

        public String param(String name) {
            return params.get(name);
        }
    }

    /** A response: status code, headers (the app reads "status" and "auth"), body. */
    public static class Response {
        public int code = 200;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body = new byte[0];
        public String contentType = "application/json; charset=utf-8";

        public Response text(String s) {
            body = s.getBytes(StandardCharsets.UTF_8);
            return this;
        }

        public Response header(String name, Object value) {
            headers.put(name, String.valueOf(value));
            return this;
        }
    }

    /** Every request served, as "host path?query", in order. */
    public final List<String> log = new CopyOnWriteArrayList<String>();
    private final Map<String, Action> actions = new ConcurrentHashMap<String, Action>();
    private final List<java.io.Closeable> closeOnStop = new CopyOnWriteArrayList<java.io.Closeable>();
    private final int port;
    private HttpServer server;

    public StandInCloud(int port) {
        this.port = port;
    }

    public int port() {
        return server == null ? port : server.getAddress().getPort();
    }

    /**
     * Registers an action under a path and, when given, the value of its "method" or "action" query
     * parameter (e.g. on("/memberAction.do", "queryEqpt", ...)); a null key serves the whole path.
     */
    public StandInCloud on(String path, String key, Action action) {
        actions.put(path + "#" + key, action);
        return this;
    }

    public synchronized StandInCloud start() throws IOException {
        server = listen(port);
        return this;
    }

    /** Answers on one more port of this machine too (a host's test address); that listener stops with this server. */
    public StandInCloud alsoOn(int otherPort) throws IOException {
        final HttpServer other = listen(otherPort);
        closeOnStop(() -> other.stop(0));
        return this;
    }

    private HttpServer listen(int p) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        s.start();
        return s;
    }

    /** A listener of another cloud host that stops with this server. */
    public void closeOnStop(java.io.Closeable c) {
        closeOnStop.add(c);
    }

    public synchronized void stop() {
        for (java.io.Closeable c : closeOnStop) {
            try {
                c.close();
            } catch (IOException e) {
                // closing
            }
        }
        closeOnStop.clear();
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Request req = new Request();
        req.host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        req.path = ex.getRequestURI().getPath();
        req.method = ex.getRequestMethod();
        parse(ex.getRequestURI().getRawQuery(), req.params);
        req.body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(req.body, StandardCharsets.UTF_8), req.params);
        }
        log.add(req.host + " " + req.path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
        String key = req.params.containsKey("method") ? req.params.get("method") : req.params.get("action");
        Action action = actions.get(req.path + "#" + key);
        if (action == null) {
            action = actions.get(req.path + "#null");
        }
        Response res = new Response();
        if (action == null) {
            res.code = 404;
            res.text("{\"error\":\"no such action\"}");
        } else {
            try {
                action.handle(req, res);
            } catch (RuntimeException e) {
                res.code = 500;
                res.text("{\"error\":\"" + e + "\"}");
            }
        }
        for (Map.Entry<String, String> h : res.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", res.contentType);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(res.body);
        out.close();
    }

    static void parse(String query, Map<String, String> into) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the cloud alone: StandInCloud [port]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9999;
        new StandInCloud(port).start();
        System.out.println("stand-in cloud on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
