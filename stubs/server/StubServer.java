/*
 * Stand-in for the SDK's backend, which can't be had here: a JDK-only HTTP server on loopback with
 * the endpoints that ApiService calls. It issues anonymous tokens bound to the posted installation
 * key, serves its config, checks report batches (bearer token and ECDSA signature against the
 * registered key) and answers with the accepted observation ids, and decodes data-logging batches
 * (wire format 5, LoggingWireCodec's layout). It prints one line per request.
 *
 *   java stubs/server/StubServer.java PORT [--dedup-window-ms N] [--flush-interval-ms N]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
    private final Map<String, PublicKey> keysByToken = new ConcurrentHashMap<>();
    private final AtomicInteger tokenCount = new AtomicInteger();
    private final long dedupWindowMs;
    private final long flushIntervalMs;

    StubServer(long dedupWindowMs, long flushIntervalMs) {
        this.dedupWindowMs = dedupWindowMs;
        this.flushIntervalMs = flushIntervalMs;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java StubServer.java PORT [--dedup-window-ms N] [--flush-interval-ms N]");
            System.exit(2);
        }
        long dedup = 60_000, flush = 1_000;
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--dedup-window-ms")) dedup = Long.parseLong(args[i + 1]);
            else if (args[i].equals("--flush-interval-ms")) flush = Long.parseLong(args[i + 1]);
            else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        StubServer stub = new StubServer(dedup, flush);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        http.createContext("/", stub::handle);
        http.start();
        System.out.println("stub server on http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        try {
            switch (path) {
                case "/v1/config" -> config(exchange);
                case "/v1/auth/anonymous" -> token(exchange, body);
                case "/v1/reports/batch" -> reports(exchange, body);
                case "/v1/logging/batch", "/v1/logging/sealed-batch" -> logging(exchange, body, path.endsWith("sealed-batch"));
                default -> reply(exchange, 404, "unknown path " + path, null);
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, path + " malformed: " + e, null);
        }
    }

    private void config(HttpExchange exchange) throws IOException {
        String json = "{\"config\":{\"dedup_window_ms\":" + dedupWindowMs + ",\"flush_interval_ms\":" + flushIntervalMs + "}}";
        reply(exchange, 200, "config -> " + json, json);
    }

    private void token(HttpExchange exchange, byte[] body) throws IOException {
        Map<?, ?> request = (Map<?, ?>) Json.parse(new String(body, StandardCharsets.UTF_8));
        PublicKey key = publicKey((String) request.get("public_key"));
        String token = "tok-" + tokenCount.incrementAndGet();
        keysByToken.put(token, key);
        reply(exchange, 200, "token key_id=" + request.get("key_id") + " -> " + token, "{\"token\":\"" + token + "\"}");
    }

    private void reports(HttpExchange exchange, byte[] body) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        PublicKey key = keysByToken.get(auth.replaceFirst("^Bearer ", ""));
        if (key == null) {
            reply(exchange, 401, "reports: unknown token " + auth, null);
            return;
        }
        Map<?, ?> request = (Map<?, ?>) Json.parse(new String(body, StandardCharsets.UTF_8));
        String batchId = (String) request.get("batch_id");
        String signedAt = exchange.getRequestHeaders().getFirst("X-Signed-At");
        String signed = batchId + "\n" + signedAt + "\n" + HexFormat.of().formatHex(sha256(body));
        boolean valid = verify(key, signed, exchange.getRequestHeaders().getFirst("X-Signature"));
        if (!valid) {
            reply(exchange, 401, "reports batch=" + batchId + ": bad signature", null);
            return;
        }
        List<String> ids = new ArrayList<>();
        List<String> eids = new ArrayList<>();
        for (Object item : (List<?>) request.get("reports")) {
            ids.add("\"" + ((Map<?, ?>) item).get("observation_id") + "\"");
            eids.add(((String) ((Map<?, ?>) item).get("eid")).substring(0, 8));
        }
        reply(exchange, 200, "reports batch=" + batchId + " sealed=" + request.get("sealed") + " signature=ok accepted="
                + ids.size() + " eids=" + eids, "{\"accepted_observation_ids\":" + ids + "}");
    }

    private void logging(HttpExchange exchange, byte[] body, boolean sealedEndpoint) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(body);
        String summary;
        try {
            int version = buf.get() & 0xff;
            if (version != 5) throw new IllegalArgumentException("wire format " + version);
            int flags = buf.get() & 0xff;
            buf.position(buf.position() + 16); // session nonce
            long seq = buf.getInt() & 0xffffffffL;
            long anchor = buf.getLong();
            long upload = buf.getLong();
            int count = buf.getShort() & 0xffff;
            if (count < 1 || count > 256) throw new IllegalArgumentException("count " + count);
            String location = "none";
            if ((flags & 1) != 0) {
                location = buf.getDouble() + "," + buf.getDouble() + " ±" + buf.getDouble() + "m source=" + buf.get()
                        + ((flags & 2) != 0 ? " mock" : "");
            }
            List<String> packets = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                byte[] payload = new byte[23];
                buf.get(payload);
                if ((payload[0] == 2) != sealedEndpoint) throw new IllegalArgumentException("frame type on wrong endpoint");
                int rssi = buf.get();
                packets.add("+" + (buf.getInt() & 0xffffffffL) + "ms/" + rssi + "dBm");
            }
            if (buf.hasRemaining()) throw new IllegalArgumentException(buf.remaining() + " trailing bytes");
            summary = "logging " + (sealedEndpoint ? "sealed" : "open") + " seq=" + seq + " count=" + count + " anchor=" + anchor
                    + " upload=" + upload + " location=" + location + " packets=" + packets;
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            reply(exchange, 400, "logging malformed: " + e, null);
            return;
        }
        reply(exchange, 202, summary, null);
    }

    private static PublicKey publicKey(String base64) {
        try {
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (Exception e) {
            throw new IllegalArgumentException("public key: " + e);
        }
    }

    private static boolean verify(PublicKey key, String signed, String signatureBase64) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(signed.getBytes(StandardCharsets.UTF_8));
            return signatureBase64 != null && verifier.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String line, String json) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status + " " + line);
        byte[] out = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Just enough JSON: objects, arrays, strings (with escapes), numbers, true/false/null. */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.pos != text.length()) throw new IllegalArgumentException("trailing JSON at " + json.pos);
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) throw new IllegalArgumentException("JSON ends early");
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (peek('}')) return map;
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (peek(']')) return list;
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            if (start == pos) throw new IllegalArgumentException("unexpected JSON at " + pos);
            return Double.parseDouble(text.substring(start, pos));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) throw new IllegalArgumentException("unterminated JSON string");
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    default -> out.append(e);
                }
            }
        }

        private boolean peek(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw new IllegalArgumentException("expected '" + c + "' at " + pos);
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }
    }
}
