// Replacement for the keepalive endpoint that app.keepalive.KeepaliveClient reports to (a server that can't be had
// here): an HTTP server on 127.0.0.1. It takes POSTs on any path, checks "Authorization: Bearer <token>" and the
// X-Auth-AppId / X-Auth-Timestamp / X-Auth-Nonce / X-Auth-Sign headers (hex HMAC-SHA256 with the app secret over
// "POST\n<path>\n<sorted decoded query>\n<hex SHA-256 of the body>\n<timestamp>\n<nonce>"), records every report,
// and answers 200 with the reply set by setReply (default "{}"), or 401 for a wrong token or signature.
// Port from the system property "keepalive.port" (0: a free port). Start on its own (prints its URL, then one line per
// report: status, path, body): java -Dkeepalive.port=8089 -cp target/classes keepaliveserver.KeepaliveServer <token>
// <app id> <app secret> [reply JSON], the fourth the answer to each accepted report (as setReply), e.g.
// '{"posture":{"updated":true,"version":"7"}}'
package keepaliveserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class KeepaliveServer implements Closeable {

    /** One report as received. */
    public static final class Report {
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;
        public final boolean accepted;

        Report(String path, Map<String, List<String>> headers, String body, boolean accepted) {
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.accepted = accepted;
        }
    }

    public final List<Report> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final String token;
    private final String appId;
    private final String appSecret;
    private volatile String reply = "{}";
    private volatile int failStatus;
    private volatile int failCount;

    public KeepaliveServer(String token, String appId, String appSecret) throws IOException {
        this.token = token;
        this.appId = appId;
        this.appSecret = appSecret;
        int port = Integer.getInteger("keepalive.port", 0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL of the given path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The JSON body of the next 200 answers. */
    public void setReply(String json) {
        reply = json;
    }

    /** Answers the next {@code count} valid reports with {@code status} instead of 200, as a failing server would. */
    public void failNext(int status, int count) {
        failStatus = status;
        failCount = count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        URI uri = exchange.getRequestURI();
        boolean accepted = "POST".equals(exchange.getRequestMethod())
                && ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                && appId.equals(exchange.getRequestHeaders().getFirst("X-Auth-AppId"))
                && signatureValid(exchange, uri, body);
        reports.add(new Report(uri.getPath(), Map.copyOf(exchange.getRequestHeaders()),
                new String(body, StandardCharsets.UTF_8), accepted));
        int status = 200;
        String answer = reply;
        if (!accepted) {
            status = 401;
            answer = "{\"error\":\"unauthorized\"}";
        } else if (failCount > 0) {
            failCount--;
            status = failStatus;
            answer = "{\"error\":\"unavailable\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private boolean signatureValid(HttpExchange exchange, URI uri, byte[] body) {
        String timestamp = exchange.getRequestHeaders().getFirst("X-Auth-Timestamp");
        String nonce = exchange.getRequestHeaders().getFirst("X-Auth-Nonce");
        String sign = exchange.getRequestHeaders().getFirst("X-Auth-Sign");
        if (timestamp == null || nonce == null || sign == null) {
            return false;
        }
        try {
            TreeMap<String, String> query = new TreeMap<>();
            String raw = uri.getRawQuery();
            if (raw != null && !raw.isEmpty()) {
                for (String part : raw.split("&")) {
                    int eq = part.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
                    String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8");
                    query.putIfAbsent(key, value);
                }
            }
            StringBuilder canonicalQuery = new StringBuilder();
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (canonicalQuery.length() > 0) canonicalQuery.append('&');
                canonicalQuery.append(e.getKey()).append('=').append(e.getValue());
            }
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            String canonical = String.join("\n", "POST", path, canonicalQuery,
                    hex(MessageDigest.getInstance("SHA-256").digest(body)), timestamp, nonce);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8))).equals(sign);
        } catch (Exception e) {
            return false;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the replacement on its own: {@code KeepaliveServer <token> <app id> <app secret> [reply]}; prints each report. */
    public static void main(String[] args) throws Exception {
        KeepaliveServer s = new KeepaliveServer(args[0], args[1], args[2]);
        if (args.length > 3) s.setReply(args[3]);
        System.out.println("keepalive endpoint at " + s.url("/keepalive"));
        int seen = 0;
        while (true) {
            Thread.sleep(200);
            for (; seen < s.reports.size(); seen++) {
                Report r = s.reports.get(seen);
                System.out.println((r.accepted ? "200 " : "401 ") + r.path + " " + r.body);
            }
        }
    }
}
