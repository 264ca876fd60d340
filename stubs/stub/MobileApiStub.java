/*
 * Stand-in for the management server's mobile API (<origin>/mobile-api/v1), which can't be had
 * here: an HTTPS server on localhost, compiled with the tests. Its state lives in memory, seeded
 * from stubs/seed.json; every call is scoped to the signed-in user's organization, and errors are
 * {"message": "…"} in Italian. It serves with the key that the build makes (the tests' trust store).
 * Stamp recognition is not rebuilt: a photo is "identified" when its bytes equal an image of one of
 * the organization's listings.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MobileApiStub {
    private static final String BASE = "/mobile-api/v1";
    private static final int PAGE = 4;
    private static final String PRICE = "[0-9]{1,8}(\\.[0-9]{1,2})?";

    /** The seed, changed as the calls change it. */
    public final JSONObject data;
    /** Session cookie → session. */
    public final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** Organization and request_id → the listing that request created. */
    private final Map<String, JSONObject> created = new HashMap<>();
    private final HttpsServer server;
    private int nextId = 1000;

    public static final class Session {
        public String csrf = UUID.randomUUID().toString();
        public JSONObject user;
    }

    private static final class Answer extends Exception {
        final int status;

        Answer(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static MobileApiStub start() throws Exception {
        return new MobileApiStub();
    }

    private MobileApiStub() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "seed.json")), StandardCharsets.UTF_8));
        JSONArray seeded = data.getJSONArray("images");
        for (int i = 0; i < seeded.length(); i++) {
            images.put(seeded.getJSONObject(i).getString("id"), Files.readAllBytes(Paths.get("stubs", seeded.getJSONObject(i).getString("file"))));
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(BASE + "/", this::handle);
        server.start();
    }

    public String origin() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            Object result = route(exchange);
            body = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", result instanceof byte[] ? "application/octet-stream" : "application/json");
        } catch (Answer answer) {
            status = answer.status;
            body = ("{\"message\":" + JSONObject.quote(answer.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            status = 400;
            body = "{\"message\":\"Richiesta non valida.\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private Object route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath().substring(BASE.length());
        boolean post = exchange.getRequestMethod().equals("POST");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Session session = sessions.get(cookie(exchange));
        if (!post && path.equals("/session")) {
            String id = UUID.randomUUID().toString();
            session = new Session();
            sessions.put(id, session);
            exchange.getResponseHeaders().add("Set-Cookie", "sid=" + id + "; Path=/; Secure; HttpOnly");
            return new JSONObject().put("csrf_token", session.csrf);
        }
        if (!path.equals("/login") && (session == null || session.user == null)) throw new Answer(401, "Sessione scaduta. Accedi di nuovo.");
        if (post && (session == null || !session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token")))) {
            throw new Answer(403, "Richiesta non autorizzata. Ricarica e riprova.");
        }
        JSONObject request = post && !path.equals("/images") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
        if (post && path.equals("/login")) return login(session, request);
        if (post && path.equals("/logout")) {
            sessions.values().remove(session);
            return new JSONObject();
        }
        if (post && path.equals("/password")) return password(session, request);
        JSONObject user = session.user;
        String organization = user.getString("organization");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.matches("/(listings|images|recognize)(/.*)?")) {
            if (!user.getBoolean("listings_allowed")) throw new Answer(403, "Il tuo ruolo non ha accesso alle inserzioni.");
            return listings(post, path, query, request, body, exchange.getRequestHeaders().getFirst("Content-Type"), organization);
        }
        if (path.matches("/(cases|case-images)(/.*)?")) {
            if (!user.getBoolean("valuations_allowed")) throw new Answer(403, "Sportello Valutazioni non attivo per questa organizzazione.");
            return cases(post, path, query, request, organization);
        }
        throw new Answer(404, "Risorsa non trovata.");
    }

    private JSONObject login(Session session, JSONObject request) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(request.optString("email")) && user.getString("password").equals(request.optString("password"))) {
                session.user = user;
                session.csrf = UUID.randomUUID().toString();
                JSONObject shown = new JSONObject(user.toString());
                shown.remove("password");
                shown.put("organization_name", data.getJSONObject("organizations").getString(user.getString("organization")));
                return new JSONObject().put("csrf_token", session.csrf).put("user", shown);
            }
        }
        // Not 401: the test host's HttpURLConnection (the JDK's, not a phone's) drops the body of a
        // 401 that answers a streamed POST, and with it this message.
        throw new Answer(422, "Email o password non corretti.");
    }

    private JSONObject password(Session session, JSONObject request) throws Exception {
        String next = request.optString("new_password");
        if (!session.user.getString("password").equals(request.optString("current_password"))) throw new Answer(422, "La password attuale non è corretta.");
        if (next.length() < 12) throw new Answer(422, "La nuova password deve avere almeno 12 caratteri.");
        if (!next.equals(request.optString("confirm_password"))) throw new Answer(422, "La conferma non coincide con la nuova password.");
        session.user.put("password", next).put("password_change_required", false);
        sessions.values().remove(session);
        return new JSONObject();
    }

    private Object listings(boolean post, String path, Map<String, String> query, JSONObject request, byte[] body, String type, String organization) throws Exception {
        JSONArray listings = data.getJSONArray("listings");
        String[] parts = path.split("/");
        if (!post && path.equals("/listings")) {
            String origin = "automatic".equals(query.get("kind")) ? "automatic_emission" : "manual";
            JSONArray items = new JSONArray();
            for (int i = 0; i < listings.length(); i++) {
                JSONObject listing = listings.getJSONObject(i);
                if (listing.getString("organization").equals(organization) && listing.getString("origin").equals(origin)) {
                    items.put(new JSONObject().put("id", listing.get("id")).put("title", listing.get("title")).put("status", listing.get("status")).put("price", listing.get("price")));
                }
            }
            return page(items, query, new JSONObject());
        }
        if (!post && parts.length == 3 && parts[1].equals("listings")) return new JSONObject().put("item", listing(find(listings, organization, parts[2], "Inserzione non trovata.")));
        if (post && path.equals("/listings")) {
            String key = organization + "/" + request.getString("request_id");
            if (!created.containsKey(key)) {
                JSONObject listing = new JSONObject().put("id", String.valueOf(nextId++)).put("organization", organization).put("status", "Bozza").put("origin", "manual").put("editable", true).put("version", 1).put("images", new JSONArray());
                store(listing, request, organization);
                JSONArray newest = new JSONArray().put(listing);
                for (int i = 0; i < listings.length(); i++) newest.put(listings.get(i));
                data.put("listings", newest);
                created.put(key, listing);
            }
            return new JSONObject().put("item", listing(created.get(key)));
        }
        if (post && parts.length == 3 && parts[1].equals("listings")) {
            JSONObject listing = find(listings, organization, parts[2], "Inserzione non trovata.");
            if (request.optInt("version", -1) != listing.getInt("version")) throw new Answer(409, "L’inserzione è stata modificata nel frattempo da un altro operatore. Ricarica e riprova.");
            if (!listing.getBoolean("editable")) throw new Answer(422, "Questa inserzione non è modificabile nello stato attuale.");
            store(listing, request, organization);
            listing.put("version", listing.getInt("version") + 1);
            return new JSONObject().put("item", listing(listing));
        }
        if (post && path.equals("/images")) return new JSONObject().put("id", upload(body, type, organization));
        if (parts.length == 3 && parts[1].equals("images") && !post) return image(parts[2], organization);
        if (parts.length == 3 && parts[1].equals("recognize") && post) return new JSONObject().put("item", recognize(image(parts[2], organization), listings, organization));
        throw new Answer(404, "Risorsa non trovata.");
    }

    /** Checks a draft by the app's rules and stores title, description, price and photos. */
    private void store(JSONObject listing, JSONObject draft, String organization) throws Exception {
        String title = draft.optString("title").trim(), price = draft.optString("price");
        if (title.isEmpty() || title.length() > 200) throw new Answer(422, "Inserisci un titolo entro 200 caratteri.");
        if (draft.optString("description").length() > 10000) throw new Answer(422, "La descrizione può avere al massimo 10.000 caratteri.");
        if (!price.isEmpty() && !price.matches(PRICE)) throw new Answer(422, "Inserisci un prezzo valido, con massimo due decimali.");
        JSONArray artifacts = draft.optJSONArray("artifact_ids");
        if (artifacts != null) {
            for (int i = 0; i < artifacts.length(); i++) image(artifacts.getString(i), organization);
            listing.put("images", artifacts);
        }
        listing.put("title", title).put("description", draft.optString("description")).put("price", price);
    }

    private JSONObject listing(JSONObject listing) throws JSONException {
        JSONObject item = new JSONObject(listing.toString());
        item.remove("organization");
        JSONArray images = new JSONArray();
        for (int i = 0; i < listing.getJSONArray("images").length(); i++) images.put("artifact:" + listing.getJSONArray("images").getString(i));
        return item.put("images", images);
    }

    private String upload(byte[] body, String type, String organization) throws Exception {
        String text = new String(body, StandardCharsets.ISO_8859_1), boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
        int field = text.indexOf("name=\"file\""), start = text.indexOf("\r\n\r\n", field) + 4, end = text.indexOf(boundary, start);
        if (field < 0 || start < 4 || end < 0) throw new Answer(422, "Manca il file della foto.");
        byte[] photo = Arrays.copyOfRange(body, start, end);
        boolean png = photo.length > 8 && photo[0] == (byte) 0x89 && photo[1] == 'P' && photo[2] == 'N' && photo[3] == 'G';
        boolean jpeg = photo.length > 3 && photo[0] == (byte) 0xFF && photo[1] == (byte) 0xD8;
        if (!(png || jpeg) || photo.length > 20 * 1024 * 1024) throw new Answer(422, "Foto non valida: usa un’immagine PNG o JPEG entro 20 MB.");
        String id = "img-" + nextId++;
        data.getJSONArray("images").put(new JSONObject().put("id", id).put("organization", organization));
        images.put(id, photo);
        return id;
    }

    private byte[] image(String id, String organization) throws Exception {
        find(data.getJSONArray("images"), organization, id, "Foto non trovata.");
        return images.get(id);
    }

    private JSONObject recognize(byte[] photo, JSONArray listings, String organization) throws Exception {
        for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.getJSONObject(i);
            JSONArray shown = listing.getJSONArray("images");
            for (int j = 0; listing.getString("organization").equals(organization) && j < shown.length(); j++) {
                if (Arrays.equals(photo, images.get(shown.getString(j)))) {
                    JSONObject item = new JSONObject().put("status", "identified");
                    for (String field : new String[]{"title", "description", "country", "year", "series"}) item.put(field, listing.optString(field));
                    return item;
                }
            }
        }
        return new JSONObject().put("status", "not_identified");
    }

    private Object cases(boolean post, String path, Map<String, String> query, JSONObject request, String organization) throws Exception {
        JSONArray cases = data.getJSONArray("cases");
        String[] parts = path.split("/");
        if (!post && path.equals("/cases")) {
            String search = query.getOrDefault("search", "").toLowerCase(), status = query.getOrDefault("status", "");
            JSONArray items = new JSONArray(), statuses = new JSONArray();
            for (int i = 0; i < cases.length(); i++) {
                JSONObject item = cases.getJSONObject(i);
                String text = (item.getString("number") + "\n" + item.getString("name") + "\n" + item.getString("email")).toLowerCase();
                if (item.getString("organization").equals(organization) && text.contains(search) && (status.isEmpty() || status.equals(item.getString("status")))) {
                    items.put(new JSONObject().put("id", item.get("id")).put("number", item.get("number")).put("name", item.get("name")).put("status_label", status(item.getString("status")).get("label")));
                }
            }
            for (int i = 0; i < data.getJSONArray("statuses").length(); i++) {
                JSONObject known = data.getJSONArray("statuses").getJSONObject(i);
                statuses.put(new JSONObject().put("id", known.get("id")).put("label", known.get("label")));
            }
            return page(items, query, new JSONObject().put("statuses", statuses));
        }
        if (parts.length == 3 && parts[1].equals("case-images") && !post) {
            for (int i = 0; i < cases.length(); i++) {
                JSONArray attachments = cases.getJSONObject(i).getJSONArray("attachments");
                for (int j = 0; cases.getJSONObject(i).getString("organization").equals(organization) && j < attachments.length(); j++) {
                    JSONObject file = attachments.getJSONObject(j);
                    if (file.getString("id").equals(parts[2]) && file.getString("kind").equals("photo")) return Files.readAllBytes(Paths.get("stubs", file.getString("file")));
                }
            }
            throw new Answer(404, "Foto non trovata.");
        }
        if (parts.length < 3 || !parts[1].equals("cases")) throw new Answer(404, "Risorsa non trovata.");
        JSONObject item = find(cases, organization, parts[2], "Pratica non trovata.");
        if (!post && parts.length == 3) return new JSONObject().put("item", detail(item));
        if (post && parts.length == 4 && parts[3].equals("status")) {
            JSONObject shown = detail(item);
            if (request.optInt("version", -1) != item.getInt("version")) throw new Answer(409, "La pratica è stata modificata nel frattempo da un altro operatore. Ricarica e riprova.");
            String status = request.optString("status"), assigned = request.optString("assigned_user_id");
            if (!status.equals(item.getString("status")) && !contains(shown.getJSONArray("transitions"), status)) throw new Answer(422, "Questo stato non è consentito per la pratica.");
            if (!assigned.isEmpty() && !contains(shown.getJSONArray("operators"), assigned)) throw new Answer(422, "Operatore non valido per questa organizzazione.");
            item.put("status", status).put("assigned_user_id", assigned).put("version", item.getInt("version") + 1);
            return new JSONObject().put("item", detail(item));
        }
        throw new Answer(404, "Risorsa non trovata.");
    }

    private JSONObject detail(JSONObject item) throws Exception {
        JSONObject shown = new JSONObject(item.toString());
        shown.remove("organization");
        JSONArray attachments = shown.getJSONArray("attachments"), transitions = new JSONArray(), operators = new JSONArray();
        for (int i = 0; i < attachments.length(); i++) attachments.getJSONObject(i).remove("file");
        JSONObject status = status(item.getString("status"));
        for (int i = 0; i < status.getJSONArray("next").length(); i++) {
            JSONObject next = status(status.getJSONArray("next").getString(i));
            transitions.put(new JSONObject().put("id", next.get("id")).put("label", next.get("label")));
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("organization").equals(item.getString("organization")) && user.getBoolean("valuations_allowed")) operators.put(new JSONObject().put("id", user.get("id")).put("name", user.get("name")));
        }
        return shown.put("status_label", status.get("label")).put("transitions", transitions).put("operators", operators);
    }

    private JSONObject status(String id) throws Exception {
        return find(data.getJSONArray("statuses"), null, id, null);
    }

    private static boolean contains(JSONArray array, String id) throws JSONException {
        for (int i = 0; i < array.length(); i++) if (array.getJSONObject(i).getString("id").equals(id)) return true;
        return false;
    }

    /** The entry with that id, of that organization when one is given; else 404 with the message. */
    private static JSONObject find(JSONArray array, String organization, String id, String missing) throws JSONException, Answer {
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            if (entry.getString("id").equals(id) && (organization == null || organization.equals(entry.getString("organization")))) return entry;
        }
        throw new Answer(404, missing);
    }

    private static JSONObject page(JSONArray items, Map<String, String> query, JSONObject result) throws JSONException {
        int offset = Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0")));
        JSONArray shown = new JSONArray();
        for (int i = offset; i < Math.min(items.length(), offset + PAGE); i++) shown.put(items.get(i));
        return result.put("items", shown).put("next_offset", offset + PAGE < items.length() ? (Object) (offset + PAGE) : JSONObject.NULL);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith("sid=")) return part.trim().substring(4);
            }
        }
        return "";
    }
}
