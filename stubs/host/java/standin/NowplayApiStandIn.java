/*
 * Stand-in for the Nowplay API server (the REST calls of com.belvitec.nowplay.sdk.api.RestInterface),
 * which can't be had: a small HTTP server on loopback over the data file nowplay_api_data.json.
 * Every reply is DataResult JSON whose data is gzip + Base64 JSON text, as NowplayUtil.DecryptResponse
 * reads it. /beacons/info issues the user's token; every other path needs it (401 without).
 * It does not check app keys: the SDK's key check runs on the client.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NowplayApiStandIn {

    private static class Reply {
        final int status; final String error; final JsonElement data; final String note;
        Reply(int status, String error, JsonElement data, String note) {
            this.status = status; this.error = error; this.data = data; this.note = note;
        }
    }

    private final HttpServer server;
    private final JsonObject store;
    private final Map<String, String> users = new HashMap<String, String>();   // token -> user name
    private final List<JsonObject> results = new ArrayList<JsonObject>();       // all users' mission results
    private final List<JsonObject> coupons = new ArrayList<JsonObject>();       // all users' issued coupons
    private final List<String> activities = new ArrayList<String>();
    private final List<String> logs = new ArrayList<String>();
    private int nextId = 1;

    private NowplayApiStandIn(int port) throws IOException {
        InputStream in = NowplayApiStandIn.class.getResourceAsStream("/nowplay_api_data.json");
        if (in == null) throw new IOException("nowplay_api_data.json is not on the class path");
        store = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static NowplayApiStandIn start(int port) throws IOException {
        return new NowplayApiStandIn(port);
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void close() { server.stop(0); }

    /** Decoded activities the server kept (activity JSON, user, attached files), oldest first. */
    public synchronized List<String> activities() { return new ArrayList<String>(activities); }

    /** Decoded log uploads the server kept, oldest first. */
    public synchronized List<String> logs() { return new ArrayList<String>(logs); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        byte[] body = readAll(ex.getRequestBody());
        Reply r;
        try {
            r = route(method, path, query(ex.getRequestURI().getRawQuery()), ex, body);
        } catch (RuntimeException e) {
            r = new Reply(400, "bad request: " + e, null, "");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", r.status);
        reply.addProperty("error", r.error);
        reply.addProperty("data", r.data == null ? "" : encode(r.data.toString()));
        reply.addProperty("message", r.status == 200 ? "ok" : r.error);
        reply.addProperty("messageType", r.status == 200 ? "info" : "error");
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(r.status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
        String q = ex.getRequestURI().getRawQuery();
        System.out.println("NowplayApi " + method + " " + path + (q == null ? "" : "?" + q) + " -> " + r.status
                + (r.status == 200 ? "" : " " + r.error) + (r.note.isEmpty() ? "" : " " + r.note));
    }

    private Reply route(String method, String path, Map<String, String> q, HttpExchange ex, byte[] body) {
        if (method.equals("GET") && path.equals("/beacons/info")) return info(q.get("userName"));
        String user = users.get(token(ex.getRequestHeaders().getFirst("Authorization")));
        if (!known(method, path)) return new Reply(404, "no such path", null, "");
        if (user == null) return new Reply(401, "unauthorized: no valid access token", null, "");
        if (path.equals("/missions/current")) {
            int group = Integer.parseInt(q.get("beaconGroupId"));
            for (JsonElement m : missions("beacon_group_id", group))
                if (!passed(user, id(m))) return new Reply(200, "", m, "mission " + id(m));
            return new Reply(200, "", JsonNull.INSTANCE, "none left");
        }
        if (path.equals("/missions/beacon_group"))
            return list(missions("beacon_group_id", Integer.parseInt(q.get("beaconGroupId"))));
        if (path.equals("/missions/campaign"))
            return list(missions("campaign_id", Integer.parseInt(q.get("campaignId"))));
        if (path.equals("/missions/results")) {
            JsonArray a = new JsonArray();
            int group = Integer.parseInt(q.get("beaconGroupId"));
            for (JsonObject res : results)
                if (res.get("user").getAsString().equals(user) && res.get("beacon_group_id").getAsInt() == group) {
                    JsonObject m = mission(res.get("mission_id").getAsInt()).deepCopy();
                    m.add("mission_result", publicCopy(res));
                    a.add(m);
                }
            return list(a);
        }
        if (path.equals("/missions/result")) return postResult(user, multipart(ex, body));
        if (path.equals("/coupons/list")) {
            JsonArray a = new JsonArray();
            for (JsonObject c : coupons) if (c.get("user").getAsString().equals(user)) a.add(publicCopy(c));
            return list(a);
        }
        if (path.equals("/activities/types")) return list(store.getAsJsonArray("activity_types"));
        Map<String, Part> parts = multipart(ex, body);
        if (path.equals("/activities")) {
            JsonObject kept = new JsonObject();
            kept.addProperty("id", nextId);
            kept.addProperty("user", user);
            kept.add("activity", JsonParser.parseString(decode(parts.get("activity").text())));
            JsonArray files = new JsonArray();
            for (Map.Entry<String, Part> p : parts.entrySet()) {
                if (p.getKey().equals("activity")) continue;
                JsonObject f = new JsonObject();
                f.addProperty("part", p.getKey());
                f.addProperty("filename", p.getValue().filename);
                f.addProperty("type", p.getValue().type);
                f.addProperty("size", p.getValue().body.length);
                files.add(f);
            }
            kept.add("files", files);
            activities.add(kept.toString());
            return created("activity " + nextId + " kept with " + files.size() + " files");
        }
        // POST /logs
        JsonObject kept = new JsonObject();
        kept.addProperty("id", nextId);
        kept.addProperty("user", user);
        kept.add("log", JsonParser.parseString(decode(parts.get("data").text())));
        logs.add(kept.toString());
        return created("log " + nextId + " kept");
    }

    private static boolean known(String method, String path) {
        if (method.equals("GET"))
            return path.equals("/missions/current") || path.equals("/missions/beacon_group")
                    || path.equals("/missions/campaign") || path.equals("/missions/results")
                    || path.equals("/coupons/list") || path.equals("/activities/types");
        return method.equals("POST")
                && (path.equals("/missions/result") || path.equals("/activities") || path.equals("/logs"));
    }

    /** Issues a new token for the user and answers the infos the SDK stores. */
    private Reply info(String user) {
        if (user == null || user.isEmpty()) return new Reply(400, "userName is missing", null, "");
        String token = UUID.randomUUID().toString().replace("-", "");
        users.put(token, user);
        JsonObject infos = new JsonObject();
        JsonObject u = new JsonObject();
        u.addProperty("name", user);
        u.addProperty("token", token);
        infos.add("user", u);
        infos.add("campaigns", store.get("campaigns"));
        // isAllow looks a beacon up by its upper-cased key and setBeaconInfo by the key as it is, so a key
        // with lower case (an Eddystone URL) is listed under both.
        JsonObject beacons = new JsonObject();
        for (JsonElement b : store.getAsJsonArray("beacons")) {
            String key = b.getAsJsonObject().get("key").getAsString();
            beacons.add(key, b);
            beacons.add(key.toUpperCase(Locale.ROOT), b);
        }
        infos.add("beacons", beacons);
        infos.add("beacon_groups", byId(store.getAsJsonArray("beacon_groups")));
        infos.add("missions", byId(store.getAsJsonArray("missions")));
        return new Reply(200, "", infos, "user " + user);
    }

    /** Records the value, judges it by the mission's condition and issues the mission's coupon on a first pass. */
    private Reply postResult(String user, Map<String, Part> parts) {
        int group = Integer.parseInt(parts.get("beaconGroupId").text().trim());
        int missionId = Integer.parseInt(parts.get("missionId").text().trim());
        String value = parts.get("value").text();
        if (value.startsWith("\"")) value = JsonParser.parseString(value).getAsString();
        JsonObject m = mission(missionId);
        if (m == null || m.get("beacon_group_id").getAsInt() != group)
            return new Reply(404, "no mission " + missionId + " in beacon group " + group, null, "");
        boolean firstPass = !passed(user, missionId);
        boolean success = judge(m.get("operator").getAsString(), m.get("value_type").getAsString(),
                m.get("value").getAsString(), value);
        JsonObject res = new JsonObject();
        res.addProperty("id", nextId++);
        res.addProperty("mission_id", missionId);
        res.addProperty("beacon_group_id", group);
        res.addProperty("value", value);
        res.addProperty("is_success", success);
        res.addProperty("created_at", now());
        res.addProperty("user", user);
        results.add(res);
        JsonObject coupon = null;
        int couponId = m.get("coupon_id").getAsInt();
        if (success && firstPass && couponId > 0) {
            for (JsonElement t : store.getAsJsonArray("coupons"))
                if (id(t) == couponId) coupon = t.getAsJsonObject().deepCopy();
            int id = nextId++;
            coupon.addProperty("coupon_id", couponId);
            coupon.addProperty("id", id);
            coupon.addProperty("mission_id", missionId);
            coupon.addProperty("code", String.format("NP-%06d-%s", id, UUID.randomUUID().toString().substring(0, 4).toUpperCase(Locale.ROOT)));
            coupon.addProperty("used", false);
            coupon.addProperty("created_at", now());
            coupon.addProperty("user", user);
            coupons.add(coupon);
        }
        JsonObject out = new JsonObject();
        out.add("mission_result", publicCopy(res));
        out.add("coupon", coupon == null ? JsonNull.INSTANCE : publicCopy(coupon));
        out.addProperty("has_coupon", coupon != null);
        return new Reply(200, "", out, "mission " + missionId + " value " + value + " "
                + (success ? "passed" : "failed") + (coupon != null ? " coupon " + coupon.get("code").getAsString() : ""));
    }

    /** value OP condition, e.g. "lt" passes when the reported value is below the mission's value. */
    static boolean judge(String operator, String valueType, String condition, String value) {
        int c;
        try {
            if (valueType.equals("int")) c = Integer.compare(Integer.parseInt(value.trim()), Integer.parseInt(condition));
            else if (valueType.equals("float")) c = Float.compare(Float.parseFloat(value), Float.parseFloat(condition));
            else if (valueType.equals("string")) c = value.compareTo(condition);
            else return false;
        } catch (NumberFormatException e) {
            return false;
        }
        switch (operator) {
            case "eq": return c == 0;
            case "ne": return c != 0;
            case "lt": return c < 0;
            case "lte": return c <= 0;
            case "gt": return c > 0;
            case "gte": return c >= 0;
            default: return false;
        }
    }

    private boolean passed(String user, int missionId) {
        for (JsonObject r : results)
            if (r.get("user").getAsString().equals(user) && r.get("mission_id").getAsInt() == missionId
                    && r.get("is_success").getAsBoolean()) return true;
        return false;
    }

    private JsonArray missions(String field, int value) {
        JsonArray a = new JsonArray();
        for (JsonElement m : store.getAsJsonArray("missions"))
            if (m.getAsJsonObject().get(field).getAsInt() == value) a.add(m);
        return a;
    }

    private JsonObject mission(int id) {
        for (JsonElement m : store.getAsJsonArray("missions")) if (id(m) == id) return m.getAsJsonObject();
        return null;
    }

    private static int id(JsonElement e) { return e.getAsJsonObject().get("id").getAsInt(); }

    private static JsonObject byId(JsonArray a) {
        JsonObject o = new JsonObject();
        for (JsonElement e : a) o.add(String.valueOf(id(e)), e);
        return o;
    }

    /** The stored record without the owner's name. */
    private static JsonObject publicCopy(JsonObject o) {
        JsonObject c = o.deepCopy();
        c.remove("user");
        return c;
    }

    private static Reply list(JsonArray a) { return new Reply(200, "", a, a.size() + " items"); }

    private Reply created(String note) {
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId++);
        return new Reply(200, "", o, note);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).format(new Date());
    }

    /** The access token from "Bearer <token>" or a bare token. */
    private static String token(String authorization) {
        if (authorization == null) return "";
        String t = authorization.trim();
        return t.regionMatches(true, 0, "Bearer ", 0, 7) ? t.substring(7).trim() : t;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** gzip, then Base64 on one line: what NowplayUtil.DecryptResponse reads. */
    static String encode(String text) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(out);
            gz.write(text.getBytes(StandardCharsets.UTF_8));
            gz.close();
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverses what NowplayUtil.Encrypt / EncryptActivity send: Base64, then gunzip. */
    static String decode(String text) {
        try {
            byte[] zipped = Base64.getMimeDecoder().decode(text.trim());
            return new String(readAll(new GZIPInputStream(new ByteArrayInputStream(zipped))), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("not gzip + Base64 text", e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static class Part {
        String filename, type = "";
        byte[] body;
        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    /** The parts of a multipart/form-data body by name, in order. */
    private static Map<String, Part> multipart(HttpExchange ex, byte[] body) {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b < 0) throw new IllegalArgumentException("not multipart");
        byte[] delim = ("--" + ct.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            String seg = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
            int headEnd = seg.indexOf("\r\n\r\n");
            int end = next - start;
            if (end >= 2 && seg.startsWith("\r\n", end - 2)) end -= 2;
            Part p = new Part();
            String name = null;
            for (String h : seg.substring(0, headEnd).split("\r\n")) {
                String lower = h.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = attr(h, "name");
                    p.filename = attr(h, "filename");
                } else if (lower.startsWith("content-type:")) {
                    p.type = h.substring(13).trim();
                }
            }
            int from = start + headEnd + 4;
            p.body = java.util.Arrays.copyOfRange(body, from, Math.max(from, start + end));
            if (name != null) parts.put(name, p);
            at = next;
        }
        return parts;
    }

    private static String attr(String header, String key) {
        int i = header.indexOf(" " + key + "=\"");
        if (i < 0) i = header.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 3;
        return header.substring(from, header.indexOf('"', from));
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
