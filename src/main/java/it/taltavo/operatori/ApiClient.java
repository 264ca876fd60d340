/*
 * A single shared HTTPS client for a JSON mobile API that keeps one cookie jar, a CSRF token and
 * the logged-in user object. login must run first: it clears state, fetches /session for a CSRF
 * token, then posts the credentials and takes the new token and user from the reply. request,
 * download and upload all go through exchange, which builds the URL, adds cookies and (for bodies)
 * the token, stores reply cookies, caps the reply size and turns non-2xx replies into Failure.
 * Every entry method is synchronized on the instance, so calls run one at a time; a 401 or a
 * logout wipes the session state.
 */
package it.taltavo.operatori;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    static final ApiClient INSTANCE = new ApiClient();
    /**
     * One worker thread, so tasks submitted here run one after another in submission order.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * A null store means an in-memory jar; the policy keeps only cookies whose domain matches the
     * replying host.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    /**
     * Empty until login succeeds; sent as X-CSRF-Token on every request that carries a body.
     */
    private String csrf = "";
    JSONObject user;
    /**
     * Read again on each exchange, so changing it redirects later calls; it must stay https.
     */
    String origin = BuildConfig.API_ORIGIN;
    synchronized void clear() {
        cookies.getCookieStore().removeAll();
        csrf = "";
        user = null;
    }
    synchronized JSONObject login(String email, String password) throws Exception {
        clear();
        JSONObject session = request("GET", "/session", null);
        // The token from /session must be set before the login POST, because that POST carries a
        // body and therefore sends the token.
        csrf = session.getString("csrf_token");
        JSONObject response = request("POST", "/login", new JSONObject().put("email", email).put("password", password));
        csrf = response.getString("csrf_token");
        user = response.getJSONObject("user");
        return response;
    }
    synchronized JSONObject logout() throws Exception {
        try {
            return request("POST", "/logout", new JSONObject());
        } finally {
            // Runs even when the POST fails, so local cookies, token and user are dropped
            // regardless.
            clear();
        }
    }
    /**
     * A null body sends no payload, CSRF or Content-Type header; the reply must parse as a JSON
     * object or a JSONException propagates.
     */
    synchronized JSONObject request(String method, String path, JSONObject body) throws Exception {
        byte[] data = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject(new String(exchange(method, path, data, "application/json"), StandardCharsets.UTF_8));
    }
    synchronized byte[] download(String path) throws Exception {
        return exchange("GET", path, null, "application/json");
    }
    synchronized JSONObject upload(File file) throws Exception {
        // The limit is 20 × 1024 × 1024 = 20,971,520 bytes; directories and missing paths are also
        // refused.
        if (!file.isFile() || file.length() > 20L * 1024 * 1024) {
            throw new IOException("Foto non valida o troppo grande.");
        }
        // "f2t" plus 32 hex digits gives a 35-character boundary.
        String boundary = "f2t" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] content = Files.readAllBytes(file.toPath());
        // PNG files start with 0x89; anything else is sent as JPEG.
        String mime = content.length > 8 && content[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
        // The whole multipart body is built in memory so its exact length is known for
        // fixed-length streaming.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"foto\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(exchange("POST", "/images", body.toByteArray(), "multipart/form-data; boundary=" + boundary), StandardCharsets.UTF_8));
    }
    private byte[] exchange(String method, String path, byte[] body, String contentType) throws Exception {
        URI origin = URI.create(this.origin);
        // Only https origins and paths with a single leading slash pass, e.g. "/session" but not
        // "session" or "//x".
        if (!"https".equals(origin.getScheme()) || !path.startsWith("/") || path.startsWith("//")) {
            throw new IOException("Indirizzo del servizio non valido.");
        }
        URI uri = URI.create(origin + "/mobile-api/v1" + path);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            // A 3xx reply is not followed and ends up as a Failure through the status check.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(90000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // The jar returns header names mapped to cookie values, joined here into one header
            // line.
            for (Map.Entry<String, List<String>> cookie : cookies.get(uri, Collections.emptyMap()).entrySet()) connection.setRequestProperty(cookie.getKey(), String.join("; ", cookie.getValue()));
            if (body != null) {
                connection.setRequestProperty("X-CSRF-Token", csrf);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Cookies are stored from every reply, errors included, before the body is read.
            cookies.put(uri, connection.getHeaderFields());
            // The error stream can be null, which the read loop treats as an empty body.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] bytes;
            try (ByteArrayOutputStream output = new ByteArrayOutputStream(); input) {
                if (input != null) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Checked before each append, so the body never exceeds 25 × 1024 × 1024 =
                        // 26,214,400 bytes.
                        if (output.size() + count > 25 * 1024 * 1024) {
                            throw new IOException("Risposta troppo grande.");
                        }
                        output.write(buffer, 0, count);
                    }
                }
                bytes = output.toByteArray();
            }
            if (status < 200 || status >= 300) {
                String message = "Servizio temporaneamente non disponibile. Riprova.";
                try {
                    message = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).optString("message", message);
                } catch (JSONException ignored) {
                    // Error body is not JSON; keep the default message.
                }
                // Clearing on 401 forces a new login before further authenticated calls.
                if (status == 401) clear();
                throw new Failure(status, message);
            }
            return bytes;
        } finally {
            connection.disconnect();
        }
    }
    /**
     * Carries the HTTP status so callers can react to specific codes.
     */
    static class Failure extends IOException {
        final int status;
        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
