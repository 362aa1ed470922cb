// Local stand-in for the Supabase auth and storage server, used by runs and tests; it is NOT the real service. Sign-in codes are written to a mailbox log file instead of being mailed.
package supabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves /auth/v1/otp, /verify, /user, /logout and /storage/v1/object/{bucket}/... in memory. */
public final class SupabaseStub {
    private record User(String id, String email, String createdAt) {}
    private record StoredObject(String id, String owner, String contentType, byte[] bytes, String createdAt) {}

    private static final String BUCKET = "note-photos";
    /**
     * expires_in is reported, but the sessions map never drops a token, so an access token here
     * works until logout or restart. Supabase access tokens stop being accepted once they expire.
     */
    private static final int EXPIRES_IN = 3600;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Path mailbox;
    private final Map<String, User> usersByEmail = new ConcurrentHashMap<>();
    private final Map<String, String> pendingCodes = new ConcurrentHashMap<>(); // email -> unused code
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();    // email -> last code mailed
    private final Map<String, User> sessions = new ConcurrentHashMap<>();       // access token -> user
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>(); // "bucket/path" -> object

    private SupabaseStub(int port) throws IOException {
        mailbox = Path.of(System.getProperty("supabase.stub.mailbox", "target/supabase-mailbox.txt"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "supabase-stub"); t.setDaemon(true); return t; }));
        server.start();
    }

    public static SupabaseStub start(int port) {
        try { return new SupabaseStub(port); } catch (IOException e) { throw new IllegalStateException("cannot start Supabase stub on port " + port, e); }
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    public void stop() { server.stop(0); }
    public String lastCode(String email) { return lastCodes.get(norm(email)); }
    public boolean hasObject(String path) { return objects.containsKey(BUCKET + "/" + stripBucket(path)); }

    public static void main(String[] args) throws InterruptedException {
        SupabaseStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 54321);
        System.out.println("Supabase stub (not the real service) at " + stub.url() + ", codes go to " + stub.mailbox.toAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            if (method.equals("POST") && path.equals("/auth/v1/otp")) otp(ex, body);
            else if (method.equals("POST") && path.equals("/auth/v1/verify")) verify(ex, body);
            else if (method.equals("GET") && path.equals("/auth/v1/user")) getUser(ex);
            else if (method.equals("POST") && path.equals("/auth/v1/logout")) logout(ex);
            else if (path.startsWith("/storage/v1/object/")) storage(ex, method, path.substring("/storage/v1/object/".length()), raw, body);
            else send(ex, 404, "{\"code\":404,\"error_code\":\"not_found\",\"msg\":\"No route for " + esc(method + " " + path) + "\"}");
        } catch (RuntimeException e) {
            send(ex, 500, "{\"code\":500,\"error_code\":\"unexpected_failure\",\"msg\":\"" + esc(String.valueOf(e)) + "\"}");
        }
    }

    private void otp(HttpExchange ex, String body) throws IOException {
        String email = norm(field(body, "email"));
        if (email == null || !email.contains("@")) { authError(ex, 400, "validation_failed", "Invalid email address"); return; }
        boolean create = !body.matches("(?s).*\"create_user\"\\s*:\\s*false.*");
        if (!usersByEmail.containsKey(email) && !create) { authError(ex, 422, "otp_disabled", "Signups not allowed for otp"); return; }
        usersByEmail.computeIfAbsent(email, e -> new User(UUID.randomUUID().toString(), e, Instant.now().toString()));
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        // A code stays valid until it is used or replaced by a newer one, with no time limit. In
        // Supabase, email one-time codes expire after a set time.
        pendingCodes.put(email, code);
        lastCodes.put(email, code);
        if (mailbox.getParent() != null) Files.createDirectories(mailbox.getParent());
        Files.writeString(mailbox, email + " " + code + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        send(ex, 200, "{}");
    }

    private void verify(HttpExchange ex, String body) throws IOException {
        String email = norm(field(body, "email")), token = field(body, "token");
        String expected = email == null ? null : pendingCodes.get(email);
        if (expected == null || token == null || !expected.equals(token.trim()) || !pendingCodes.remove(email, expected)) {
            authError(ex, 403, "otp_expired", "Token has expired or is invalid"); return;
        }
        User user = usersByEmail.get(email);
        // Both tokens are random hex, not the signed JWTs Supabase issues. The refresh token is
        // never stored and no route here accepts it, whereas Supabase exchanges it at its token
        // endpoint for a new session.
        String access = randomToken(), refresh = randomToken();
        sessions.put(access, user);
        long expiresAt = Instant.now().getEpochSecond() + EXPIRES_IN;
        send(ex, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":" + EXPIRES_IN
                + ",\"expires_at\":" + expiresAt + ",\"refresh_token\":\"" + refresh + "\",\"user\":" + userJson(user) + "}");
    }

    private void getUser(HttpExchange ex) throws IOException {
        User user = bearerUser(ex);
        if (user == null) { authError(ex, 403, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is invalid or expired"); return; }
        send(ex, 200, userJson(user));
    }

    private void logout(HttpExchange ex) throws IOException {
        String token = bearer(ex);
        if (token == null || sessions.remove(token) == null) { authError(ex, 403, "bad_jwt", "invalid JWT: token is invalid or expired"); return; }
        send(ex, 204, null);
    }

    private void storage(HttpExchange ex, String method, String rest, byte[] raw, String body) throws IOException {
        String bucket = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        String objectPath = rest.contains("/") ? rest.substring(rest.indexOf('/') + 1) : "";
        if (!bucket.equals(BUCKET)) { storageError(ex, 404, "Bucket not found", "Bucket not found"); return; }
        User user = bearerUser(ex);
        if ((method.equals("POST") || method.equals("PUT")) && !objectPath.isEmpty()) {
            // The rule that a path must start with the user's id is fixed here. In Supabase,
            // storage access is decided by the row-level security policies each project defines.
            if (user == null || !objectPath.startsWith(user.id() + "/")) { rlsDenied(ex); return; }
            String key = BUCKET + "/" + objectPath;
            boolean upsert = "true".equalsIgnoreCase(ex.getRequestHeaders().getFirst("x-upsert"));
            if (method.equals("POST") && !upsert && objects.containsKey(key)) { storageError(ex, 409, "Duplicate", "The resource already exists"); return; }
            if (method.equals("PUT") && !objects.containsKey(key) && !upsert) { storageError(ex, 404, "not_found", "Object not found"); return; }
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            StoredObject obj = new StoredObject(UUID.randomUUID().toString(), user.id(), contentType == null ? "application/octet-stream" : contentType,
                    raw, Instant.now().toString());
            objects.put(key, obj);
            send(ex, 200, "{\"Key\":\"" + esc(key) + "\",\"Id\":\"" + obj.id() + "\"}");
        } else if (method.equals("DELETE") && objectPath.isEmpty()) {
            if (user == null) { rlsDenied(ex); return; }
            List<String> deleted = new ArrayList<>();
            for (String p : stringArray(body, "prefixes")) {
                String key = BUCKET + "/" + stripBucket(p);
                StoredObject obj = objects.get(key);
                if (obj != null && obj.owner().equals(user.id()) && objects.remove(key, obj)) {
                    deleted.add("{\"name\":\"" + esc(stripBucket(p)) + "\",\"bucket_id\":\"" + BUCKET + "\",\"owner\":\"" + obj.owner() + "\",\"id\":\""
                            + obj.id() + "\",\"created_at\":\"" + obj.createdAt() + "\",\"metadata\":{\"size\":" + obj.bytes().length
                            + ",\"mimetype\":\"" + esc(obj.contentType()) + "\"}}");
                }
            }
            send(ex, 200, "[" + String.join(",", deleted) + "]");
        } else {
            storageError(ex, 404, "not_found", "No storage route for " + method + " " + rest);
        }
    }

    private User bearerUser(HttpExchange ex) { String t = bearer(ex); return t == null ? null : sessions.get(t); }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
    }

    private void rlsDenied(HttpExchange ex) throws IOException {
        storageError(ex, 403, "Unauthorized", "new row violates row-level security policy");
    }

    private static String userJson(User u) {
        return "{\"id\":\"" + u.id() + "\",\"aud\":\"authenticated\",\"role\":\"authenticated\",\"email\":\"" + esc(u.email())
                + "\",\"email_confirmed_at\":\"" + u.createdAt() + "\",\"phone\":\"\",\"confirmed_at\":\"" + u.createdAt()
                + "\",\"last_sign_in_at\":\"" + Instant.now() + "\",\"app_metadata\":{\"provider\":\"email\",\"providers\":[\"email\"]}"
                + ",\"user_metadata\":{},\"identities\":[],\"created_at\":\"" + u.createdAt() + "\",\"updated_at\":\"" + Instant.now() + "\"}";
    }

    private static void authError(HttpExchange ex, int status, String code, String msg) throws IOException {
        send(ex, status, "{\"code\":" + status + ",\"error_code\":\"" + code + "\",\"msg\":\"" + esc(msg) + "\"}");
    }

    private static void storageError(HttpExchange ex, int status, String error, String message) throws IOException {
        send(ex, status, "{\"statusCode\":" + status + ",\"error\":\"" + esc(error) + "\",\"message\":\"" + esc(message) + "\"}");
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        if (json == null) { ex.sendResponseHeaders(status, -1); return; }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static String stripBucket(String p) { return p.startsWith(BUCKET + "/") ? p.substring(BUCKET.length() + 1) : p; }
    private static String norm(String email) { return email == null ? null : email.trim().toLowerCase(); }
    private static String randomToken() { byte[] b = new byte[24]; RANDOM.nextBytes(b); return HexFormat.of().formatHex(b); }
    private static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    private static final String STR = "\"((?:[^\"\\\\]|\\\\.)*)\"";

    /** Value of a top-level string field, e.g. "email":"a@b.c"; enough for the flat bodies supabase-kt sends. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*" + STR).matcher(json);
        return m.find() ? unesc(m.group(1)) : null;
    }

    private static List<String> stringArray(String json, String name) {
        List<String> out = new ArrayList<>();
        Matcher arr = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (arr.find()) { Matcher m = Pattern.compile(STR).matcher(arr.group(1)); while (m.find()) out.add(unesc(m.group(1))); }
        return out;
    }

    private static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) { b.append(c); continue; }
            char n = s.charAt(++i);
            switch (n) {
                case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r');
                case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                default -> b.append(n);
            }
        }
        return b.toString();
    }
}
