/*
 * Stand-in for the studio's proxy server and for the image service (moderation, responses, image
 * generation and edits) that the app calls; it is not a renderer: images are plain drawings made
 * from the request.
 *
 * Serves HTTPS on the loopback address only. Accounts, API keys and the unsafe word list come from
 * a JSON data file (system property "stub.accounts") read on every start; sessions, passwords and
 * quotas live in the instance, so each start begins from the data file again.
 */
package studio.dalsanex.stubs;

import com.sun.net.httpserver.*;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * Each request runs on a daemon pool thread through one dispatcher, which matches the path, checks
 * the API key for service paths or the session token for proxy paths, and then writes a JSON
 * reply, an NDJSON stream or server-sent events; a thrown Fail becomes its status and message.
 * Account fields change only under the instance lock, while tokens sit in a concurrent map.
 * Drawings are seeded from the text's hash, so the same text gives the same drawing.
 */
public final class StudioStandIn {
    private static final Set<String> SERVICE_PATHS = Set.of(
            "/v1/moderations", "/v1/responses", "/v1/images/generations", "/v1/images/edits");
    private static final Set<String> PROXY_PATHS = Set.of(
            "/v1/auth/login", "/v1/auth/logout", "/v1/auth/password", "/v1/quota", "/v1/mood", "/v1/generate");
    private static final Map<String, int[]> ASPECTS = Map.of(
            "landscape", new int[] {3840, 2160}, "portrait", new int[] {2160, 3840}, "frame", new int[] {3200, 2400});
    private static final String[] SETTINGS = {"A quiet river bank", "A wide harbour", "A hillside orchard",
            "A small fishing village", "A forest clearing", "A mountain lake", "A city square after rain",
            "A garden terrace", "A wheat field", "A rocky coastline", "A snowy valley",
            "A country road lined with poplars"};
    private static final String[] TIMES = {"at dawn", "in the early morning", "at midday",
            "in the late afternoon", "at dusk", "at night under a full moon"};
    private static final String[] PALETTES = {"soft violet and gold light", "cool blues and silver greys",
            "warm ochre and rose", "deep greens and amber", "pale pinks and turquoise",
            "muted earth tones with a touch of red"};

    /** One account from the data file; mutable fields are guarded by the owning instance. */
    private static final class Account {
        final String email, role;
        final boolean unlimited;
        String password; // changed by /v1/auth/password
        boolean mustChange;
        int quota;       // ignored when unlimited

        Account(JSONObject o) throws Exception {
            email = o.getString("email").trim();
            role = o.optString("role", "user");
            unlimited = o.optBoolean("unlimited");
            password = o.getString("password");
            mustChange = o.optBoolean("mustChangePassword");
            quota = o.optInt("quota", 0);
        }
    }

    /** An error reply; the body shape depends on which API the path belongs to. */
    private static final class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Set<String> apiKeys = new HashSet<>();
    private final Pattern unsafe;
    private final ExecutorService executor;
    private final HttpsServer server;

    private StudioStandIn(int port) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("stub.accounts", "stubs/accounts.json"))), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            Account a = new Account(list.getJSONObject(i));
            accounts.put(a.email.toLowerCase(Locale.ROOT), a);
        }
        JSONArray keys = data.optJSONArray("apiKeys");
        for (int i = 0; keys != null && i < keys.length(); i++) apiKeys.add(keys.getString(i));
        StringBuilder words = new StringBuilder();
        JSONArray unsafeWords = data.optJSONArray("unsafeWords");
        for (int i = 0; unsafeWords != null && i < unsafeWords.length(); i++)
            words.append(words.length() > 0 ? "|" : "").append(Pattern.quote(unsafeWords.getString(i)));
        // Whole words only: not preceded or followed by a letter or digit.
        unsafe = words.length() == 0 ? null
                : Pattern.compile("(?iu)(?<![\\p{L}\\p{N}])(" + words + ")(?![\\p{L}\\p{N}])");

        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls.p12"))) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "studio-stand-in");
            t.setDaemon(true);
            return t;
        });
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a fresh instance on the loopback address; throws IllegalStateException if it cannot. */
    public static StudioStandIn start(int port) {
        try {
            StudioStandIn s = new StudioStandIn(port);
            s.server.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in could not start on port " + port, e);
        }
    }

    /** Stops at once and frees the port. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        start(443);
        System.out.println("Studio stand-in listening at https://localhost");
        Thread.currentThread().join();
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        boolean service = SERVICE_PATHS.contains(path);
        try {
            if (!service && !PROXY_PATHS.contains(path)) throw new Fail(404, "Nothing is served at " + path + ".");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (service && !apiKeys.contains(bearer(ex))) throw new Fail(401, "Incorrect API key provided.");
            switch (path) {
                case "/v1/auth/login": login(ex, parse(body)); break;
                case "/v1/auth/logout": sessions.remove(bearer(ex)); reply(ex, 200, new JSONObject()); break;
                case "/v1/auth/password": password(ex, parse(body)); break;
                case "/v1/quota": reply(ex, 200, quota(session(ex, "Please sign in."))); break;
                case "/v1/mood":
                    session(ex, "Please sign in.");
                    reply(ex, 200, new JSONObject().put("scene", scene(parse(body).optString("prompt"))));
                    break;
                case "/v1/generate": generate(ex, parse(body)); break;
                case "/v1/moderations": moderate(ex, parse(body)); break;
                case "/v1/responses": respond(ex, parse(body)); break;
                case "/v1/images/generations": {
                    JSONObject in = parse(body);
                    // Only prompt and size are read here, so model, quality, n, output_format and
                    // stream are ignored. Unlike the public image API, which answers a
                    // non-streamed request with one JSON body of base64 images, this stub always
                    // streams.
                    images(ex, "image_generation", in.optString("prompt"), null, in.optString("size"));
                    break;
                }
                case "/v1/images/edits": edit(ex, body); break;
            }
        } catch (Exception e) {
            int status = e instanceof Fail ? ((Fail) e).status : 500;
            String message = e instanceof Fail ? e.getMessage() : "Stand-in failure: " + e;
            try {
                // Service errors carry only a message inside the error object. The public image
                // API's error object also has type, param and code fields.
                reply(ex, status, new JSONObject().put("error",
                        service ? new JSONObject().put("message", message) : message));
            } catch (Exception ignored) { // reply already started or client gone
            }
        } finally {
            ex.close();
        }
    }

    // ---- studio proxy ----

    private void login(HttpExchange ex, JSONObject in) throws Exception {
        Account a = accounts.get(in.optString("email").trim().toLowerCase(Locale.ROOT));
        JSONObject out;
        synchronized (this) {
            if (a == null || !a.password.equals(in.optString("password")))
                throw new Fail(401, "The email or password is not correct.");
            String token = UUID.randomUUID().toString();
            sessions.put(token, a);
            out = new JSONObject().put("sessionToken", token).put("user", new JSONObject()
                    .put("email", a.email).put("mustChangePassword", a.mustChange).put("role", a.role));
        }
        reply(ex, 200, out);
    }

    private void password(HttpExchange ex, JSONObject in) throws Exception {
        Account a = session(ex, "Please sign in again.");
        String next = in.optString("newPassword");
        synchronized (this) {
            if (!a.password.equals(in.optString("currentPassword")))
                throw new Fail(401, "The current password is not correct.");
            int n = next.codePointCount(0, next.length());
            if (n < 12 || n > 128) throw new Fail(400, "Please choose a new password of 12 to 128 characters.");
            a.password = next;
            a.mustChange = false;
            sessions.values().removeIf(s -> s == a);
        }
        reply(ex, 200, new JSONObject());
    }

    private synchronized JSONObject quota(Account a) throws Exception {
        return new JSONObject().put("remaining", a.unlimited ? JSONObject.NULL : (Object) a.quota)
                .put("unlimited", a.unlimited);
    }

    /** Refuses accounts that may not generate right now. Call while holding the lock. */
    private static void mayGenerate(Account a) throws Fail {
        if (a.mustChange) throw new Fail(403, "Please change your temporary password first.");
        if (!a.unlimited && a.quota <= 0) throw new Fail(429, "Your studio allowance has been used up.");
    }

    private void generate(HttpExchange ex, JSONObject in) throws Exception {
        Account a = session(ex, "Please sign in to your studio account.");
        synchronized (this) { mayGenerate(a); }
        int[] size = ASPECTS.get(in.optString("aspect"));
        if (size == null) throw new Fail(400, "Please choose a landscape, portrait or frame format.");
        BufferedImage photo = null;
        if ("photo".equals(in.optString("mode"))) {
            photo = decode(in.optString("photo"));
            if (photo == null) throw new Fail(400, "The photo could not be read.");
        }
        double faith = in.optDouble("faithfulness", 0.7);
        faith = Double.isNaN(faith) ? 0.7 : Math.max(0, Math.min(1, faith));
        int remaining;
        boolean unlimited = a.unlimited;
        synchronized (this) {
            mayGenerate(a);
            if (!unlimited) a.quota--;
            remaining = a.quota;
        }
        String seed = in.optString("prompt") + "|" + in.optString("artistId");
        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        write(out, "{\"type\":\"preview\",\"image\":\""
                + encode(draw(size[0], size[1], seed, photo, faith, true)) + "\"}\n");
        write(out, "{\"type\":\"complete\",\"image\":\""
                + encode(draw(size[0], size[1], seed, photo, faith, false))
                + "\",\"remaining\":" + (unlimited ? "null" : remaining) + ",\"unlimited\":" + unlimited + "}\n");
    }

    /** A paintable scene for a mood: setting, time of day and palette picked from the mood's hash. */
    static String scene(String mood) {
        String m = mood == null ? "" : mood.trim().replaceAll("\\s+", " ").replaceAll("[.!?]+$", "");
        if (m.length() > 500) m = m.substring(0, 500).trim();
        if (m.isEmpty()) m = "stillness";
        Random r = new Random(m.toLowerCase(Locale.ROOT).hashCode());
        return SETTINGS[r.nextInt(SETTINGS.length)] + " " + TIMES[r.nextInt(TIMES.length)] + ", "
                + PALETTES[r.nextInt(PALETTES.length)] + ", the feeling of " + m + ".";
    }

    // ---- image service ----

    private void moderate(HttpExchange ex, JSONObject in) throws Exception {
        String text = texts(in.opt("input"), new StringBuilder()).toString();
        // Flagging here is a whole-word match against the data file's list, and the reply holds
        // only the flagged value. The public moderation endpoint returns a model-based verdict per
        // input, with id, model, categories and category scores.
        boolean flagged = unsafe != null && unsafe.matcher(text).find();
        reply(ex, 200, new JSONObject().put("results", new JSONArray().put(new JSONObject().put("flagged", flagged))));
    }

    private void respond(HttpExchange ex, JSONObject in) throws Exception {
        // The answer ignores the model and instructions and simply turns all collected input text
        // into a hashed scene. The output also lacks the id, status, role and model fields that
        // the public responses object carries.
        String text = scene(texts(in.opt("input"), new StringBuilder()).toString());
        JSONObject part = new JSONObject().put("type", "output_text").put("text", text);
        JSONObject message = new JSONObject().put("type", "message").put("content", new JSONArray().put(part));
        reply(ex, 200, new JSONObject().put("output", new JSONArray().put(message)));
    }

    private void edit(HttpExchange ex, byte[] body) throws Exception {
        Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        byte[] file = parts.get("image");
        BufferedImage photo = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
        // Only the part named image is read, so a mask is ignored.
        if (photo == null) throw new Fail(400, "Please upload a JPEG or PNG image to edit.");
        images(ex, "image_edit", field(parts, "prompt"), photo, field(parts, "size"));
    }

    /** Streams a partial and a completed drawing of the requested size as server-sent events. */
    private static void images(HttpExchange ex, String kind, String prompt, BufferedImage photo, String size)
            throws Exception {
        // Any size whose sides are each 16 to 9999 pixels is accepted, for example 20x9000. The
        // public image API allows only a fixed set of sizes and "auto".
        Matcher m = Pattern.compile("(\\d{1,4})x(\\d{1,4})").matcher(size);
        int w = m.matches() ? Integer.parseInt(m.group(1)) : 0, h = w > 0 ? Integer.parseInt(m.group(2)) : 0;
        if (w < 16 || h < 16) throw new Fail(400, "Invalid size '" + size + "'. Use WIDTHxHEIGHT.");
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        // Exactly one partial image is sent, whatever partial_images the request asks for. The
        // event data carries only type and b64_json, with no partial index or usage.
        for (String step : new String[] {"partial_image", "completed"}) {
            String b64 = encode(draw(w, h, prompt, photo, 0.85, step.startsWith("p")));
            write(out, "event: " + kind + "." + step + "\ndata: {\"type\":\"" + kind + "." + step
                    + "\",\"b64_json\":\"" + b64 + "\"}\n\n");
        }
    }

    // ---- drawing ----

    /** The drawing for a text (and optional photo); a preview is painted at 1/8 scale with fewer shapes and enlarged. */
    static BufferedImage draw(int w, int h, String text, BufferedImage photo, double faith, boolean preview) {
        if (!preview) return paint(w, h, text, photo, faith, 12);
        BufferedImage small = paint(Math.max(1, w / 8), Math.max(1, h / 8), text, photo, faith, 3);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(small, 0, 0, w, h, null);
        g.dispose();
        return img;
    }

    private static BufferedImage paint(int w, int h, String text, BufferedImage photo, double faith, int maxShapes) {
        long seed = text.hashCode();
        Random r = new Random(seed);
        Color top = color(r), bottom = color(r), tint = color(r);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        if (photo != null) {
            // Cover the canvas, crop centrally, then wash toward a flat tint by (1 - faithfulness).
            double k = Math.max((double) w / photo.getWidth(), (double) h / photo.getHeight());
            int pw = (int) Math.ceil(photo.getWidth() * k), ph = (int) Math.ceil(photo.getHeight() * k);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(photo, (w - pw) / 2, (h - ph) / 2, pw, ph, null);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (1 - faith)));
            g.setColor(tint);
            g.fillRect(0, 0, w, h);
        } else {
            // Vertical gradient (each row is one colour, so PNG stays small), then one shape per word.
            g.setPaint(new GradientPaint(0, 0, top, 0, h, bottom));
            g.fillRect(0, 0, w, h);
            int n = 0, unit = Math.min(w, h);
            for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (word.isEmpty()) continue;
                if (n++ >= maxShapes) break;
                Random s = new Random(seed * 31 + word.hashCode());
                g.setColor(color(s));
                // Positions and sizes are fractions of the canvas, so the preview matches the full drawing.
                int x = (int) (s.nextDouble() * w), y = (int) (s.nextDouble() * h);
                int d = (int) (unit * (0.08 + 0.25 * s.nextDouble())) + 1;
                switch (s.nextInt(4)) {
                    case 0: g.fillOval(x - d / 2, y - d / 2, d, d); break;
                    case 1: g.fillRect(x - d / 2, y - d / 3, d, d * 2 / 3); break;
                    case 2: g.fillPolygon(new int[] {x, x - d / 2, x + d / 2}, new int[] {y - d / 2, y + d / 2, y + d / 2}, 3);
                        break;
                    default:
                        g.setStroke(new BasicStroke(Math.max(1, unit / 60f)));
                        g.drawLine(x - d, y, x + d, y - d / 2);
                }
            }
        }
        g.dispose();
        return img;
    }

    private static Color color(Random r) {
        return Color.getHSBColor(r.nextFloat(), 0.3f + 0.5f * r.nextFloat(), 0.45f + 0.5f * r.nextFloat());
    }

    private static String encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Decodes a data URL or bare base64 image; null when it is not a readable image. */
    private static BufferedImage decode(String data) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1));
            return bytes.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }

    // ---- plumbing ----

    private Account session(HttpExchange ex, String message) throws Fail {
        Account a = sessions.get(bearer(ex));
        if (a == null) throw new Fail(401, message);
        return a;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : "";
    }

    private static JSONObject parse(byte[] body) throws Fail {
        try {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        } catch (Exception e) {
            throw new Fail(400, "The request body is not valid JSON.");
        }
    }

    /** Collects the text of a string, or of "text"/"content" values inside arrays and objects. */
    private static StringBuilder texts(Object o, StringBuilder sb) {
        if (o instanceof String) sb.append(sb.length() > 0 ? "\n" : "").append((String) o);
        else if (o instanceof JSONArray) for (int i = 0; i < ((JSONArray) o).length(); i++) texts(((JSONArray) o).opt(i), sb);
        else if (o instanceof JSONObject) texts(((JSONObject) o).opt("content"), texts(((JSONObject) o).opt("text"), sb));
        return sb;
    }

    private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Splits a multipart/form-data body into its parts by field name. */
    private static Map<String, byte[]> multipart(String type, byte[] body) throws Fail {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!m.find()) throw new Fail(400, "Expected multipart/form-data with a boundary.");
        byte[] delim = ("--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = {'\r', '\n', '\r', '\n'};
        Map<String, byte[]> parts = new HashMap<>();
        for (int at = indexOf(body, delim, 0), next; at >= 0; at = next) {
            int start = at + delim.length;
            next = indexOf(body, delim, start);
            if (next < 0) break; // closing delimiter reached
            int head = indexOf(body, blank, start);
            if (head < 0 || head > next) continue;
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"")
                    .matcher(new String(body, start, head - start, StandardCharsets.ISO_8859_1));
            int end = Math.max(head + 4, next - 2); // part ends with CRLF before the delimiter
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, head + 4, end));
        }
        return parts;
    }

    private static String field(Map<String, byte[]> parts, String name) {
        byte[] v = parts.get(name);
        return v == null ? "" : new String(v, StandardCharsets.UTF_8).trim();
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
