// Stand-in for the app's backend HTTP JSON services (which cannot be had here): a small server on
// the JDK's com.sun.net.httpserver with gson, over data seeded from seed.json and kept in memory.
// Hosts are ignored; the path decides. Users, sign-in, my maps, start-up data and images live here,
// POIs in PoiService, places and routes in GeoService.
package org.welvirel.tnd.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every request goes through handle, which reads the path, the query (keys lower-cased) and the
 * body, then calls dispatch under the server's lock with the user found for the Authorization
 * token, so the users, tokens, my maps, coordinates and the seq counter they share change one
 * request at a time. dispatch chooses by path prefix or suffix first, then by the last path
 * segment, and refuses names in AUTH when no known token came. Replies are JSON envelopes built by
 * ok and fail; byte arrays go out as images or GeoJSON, null becomes 404, a RuntimeException
 * becomes a 400 envelope sent with HTTP status 200, and one Range header gets a 206 slice.
 */
public class BackendServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final int MAX_ATTEMPTS = 5, LOCK_MINUTES = 30;
    static final Set<String> AUTH = Set.of("GetCurrentUser", "ChangePassword", "UpdateUser", "CreateNewMymap", "CreateMMCoor",
            "DeleteMMCoor", "GetAllMMCoorByMId", "GetAllMMCoorIdByMId", "GetMMCoorByCId", "GetAllMymapByUId", "DeleteMymap",
            "GetPoisBookmarked", "AddBookmark", "RemoveBookmarkPoi", "IsPoiBookmarked", "AddRating", "AddPoi", "EditPoi", "DeletePoi", "DeleteImage");
    static final Map<String, String> PLACES = Map.of("Home", "Nhà", "Work", "Cơ quan");

    private final HttpServer http;
    private final ExecutorService pool;
    final JsonObject seed;
    final GeoService geo;
    final PoiService pois;
    final Map<String, JsonObject> users = new LinkedHashMap<>();   // by UserName
    final Map<String, JsonObject> tokens = new HashMap<>();
    final Map<Long, JsonObject> myMaps = new LinkedHashMap<>();
    final Map<Long, JsonObject> coords = new LinkedHashMap<>();
    long seq = 1000;

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    private BackendServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        seed = JsonParser.parseString(readSeed()).getAsJsonObject();
        geo = new GeoService(seed);
        pois = new PoiService(this, seed);
        for (JsonElement e : seed.getAsJsonArray("Users")) seedUser(e.getAsJsonObject());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend stand-in listening on " + s.url());
        Thread.currentThread().join();
    }

    private static String readSeed() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return Files.readString(Paths.get("stubs/org/welvirel/tnd/backend/seed.json"));
    }

    // HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            Object r;
            synchronized (this) {
                r = dispatch(path, q, body, tokens.get(token(ex.getRequestHeaders().getFirst("Authorization"))));
            }
            if (r instanceof byte[]) {
                out = (byte[]) r;
                type = out[0] == (byte) 0x89 ? "image/png" : out[0] == (byte) 0xFF ? "image/jpeg" : "application/geo+json";
            } else if (r == null) {
                status = 404;
                out = GSON.toJson(fail(404, "Not found: " + path)).getBytes(StandardCharsets.UTF_8);
            } else {
                out = GSON.toJson((JsonElement) r).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            out = GSON.toJson(fail(400, "Bad request: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");   // the app's multi-part download asks for byte ranges
        if (status == 200 && range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            int from = Integer.parseInt(r[0]), to = r[1].isEmpty() ? out.length - 1 : Math.min(Integer.parseInt(r[1]), out.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + out.length);
            out = Arrays.copyOfRange(out, Math.min(from, out.length), Math.max(Math.min(from, out.length), to + 1));
            status = 206;
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String token(String header) {
        return header == null ? "" : header.trim().replaceFirst("^Bearer\\s+", "");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8).toLowerCase(),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private Object dispatch(String path, Map<String, String> q, byte[] body, JsonObject user) {
        String[] seg = path.split("/");
        String name = seg.length == 0 ? "" : seg[seg.length - 1];
        if (path.endsWith("/Images/Version.ashx")) return version(q);
        if (path.endsWith("/Images/LayerManager.ashx")) return layerConfig(q);
        if (path.endsWith("/ImageLoader.ashx")) return Images.staticTile(q, geo);
        if (path.startsWith("/Tiles/") && seg.length == 6) return Images.tile(seg[2], i(seg[3]), i(seg[4]), i(seg[5].replace(".png", "")), geo);
        if (path.startsWith("/Icons/")) return Images.icon(i(name.replace(".png", "")));
        if (path.startsWith("/Layers/")) return geo.layerFile(name);
        int up = path.indexOf("/Upload/");
        if (up >= 0) return pois.upload(path.substring(up + 8).split("/"), body);
        if (name.equals("Image")) return pois.image(q.get("id"));
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JsonElement e = text.isEmpty() ? null : JsonParser.parseString(text);
        JsonObject b = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        if (user == null && AUTH.contains(name)) return noAuth();
        switch (name) {
            case "Login": return login(b);
            case "GetCurrentUser": return ok("Value", userView(user));
            case "RegisterInactiveUser": return register(b);
            case "ResetPassword": return resetPassword(b);
            case "ChangePassword": return changePassword(b, user);
            case "UpdateUser": return updateUser(b, user);
            case "CreateNewMymap": return createMyMap(b, user);
            case "CreateMMCoor": return createCoord(b, user);
            case "DeleteMMCoor": return deleteCoord(b, user);
            case "GetAllMMCoorByMId": case "GetAllMMCoorIdByMId": return listCoords(b, user, name.equals("GetAllMMCoorIdByMId"));
            case "GetMMCoorByCId": return getCoord(b, user);
            case "GetAllMymapByUId": return listMyMaps(b, user);
            case "DeleteMymap": return deleteMyMap(b, user);
            case "GetGeoObjectByPoint": return geo.geoObject(d(b, "X"), d(b, "Y"));
            case "GetShortestPathFull": return geo.shortestPathFull(b);
            case "FindShortestPath": return geo.findShortestPath(b);
            case "GetGroupCategories": return pois.groupCategories();
            default: return pois.dispatch(name, b, user);
        }
    }

    // envelope and small helpers

    static JsonObject ok() {
        return obj("IsSuccess", true, "ResponseTime", java.time.Instant.now().toString(), "HasMoreItem", false);
    }

    static JsonObject ok(String key, Object value) {
        return put(ok(), key, value);
    }

    /** Adds key, value pairs to o (values turned into JSON by gson). */
    static JsonObject put(JsonObject o, Object... kv) {
        for (int k = 0; k + 1 < kv.length; k += 2)
            o.add((String) kv[k], kv[k + 1] instanceof JsonElement ? (JsonElement) kv[k + 1] : GSON.toJsonTree(kv[k + 1]));
        return o;
    }

    static JsonObject obj(Object... kv) {
        return put(new JsonObject(), kv);
    }

    static JsonObject fail(int code, String message) {
        return put(ok(), "IsSuccess", false, "Error", obj("ErrorCode", code, "ErrorMessage", message));
    }

    static JsonObject noAuth() {
        return fail(401, "Sign-in required: missing or unknown Authorization token");
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String k) {
        String v = s(o, k);
        return v.isEmpty() ? Double.NaN : Double.parseDouble(v);
    }

    static long l(JsonObject o, String k) {
        String v = s(o, k);
        return v.isEmpty() ? -1 : (long) Double.parseDouble(v);
    }

    static int i(String v) {
        return Integer.parseInt(v);
    }

    static String jsonDate(long ms) {
        return "/Date(" + ms + "+0700)/";
    }

    // start-up data

    private JsonObject version(Map<String, String> q) {
        if (q.getOrDefault("provider", "").isEmpty()) return fail(400, "Provider is required");
        String data = seed.get("Groups").toString() + seed.get("Layers") + seed.get("Streets");
        return put(ok(), "Version", s(seed, "Version") + "." + Integer.toHexString(data.hashCode()),
                "LayerManagerUrl", url() + "/Images/LayerManager.ashx?Provider={0}&Lang={1}");
    }

    private JsonObject layerConfig(Map<String, String> q) {
        if (q.getOrDefault("provider", "").isEmpty()) return fail(400, "Provider is required");
        JsonArray c = seed.getAsJsonArray("Center"), layers = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("Layers")) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            boolean bitmap = l.get("Type").getAsInt() == 1;
            layers.add(put(l, "Url", url(),
                    "LinkDown", bitmap ? "" : url() + "/Layers/" + s(l, "Format")));
        }
        return obj("Version", s(version(q), "Version"), "Layers", layers,
                "Center", obj("Longitude", c.get(0), "Latitude", c.get(1), "Zoom", c.get(2)));
    }

    // users and sign-in

    private void seedUser(JsonObject u) {
        u = u.deepCopy();
        JsonArray props = new JsonArray();
        addPlace(props, "HomeLocation", u.getAsJsonArray("Home"));
        addPlace(props, "WorkLocation", u.getAsJsonArray("Work"));
        JsonArray often = u.getAsJsonArray("FrequentlyRoute");   // the names of two of the user's places
        if (often != null) addFrequentRoute(props, u.getAsJsonArray(often.get(0).getAsString()), u.getAsJsonArray(often.get(1).getAsString()));
        users.put(s(u, "UserName"), put(u, "Properties", props, "Failed", 0, "LockedUntil", 0));
        for (JsonElement b : u.getAsJsonArray("Bookmarks")) pois.bookmark(u, b.getAsString(), true);
        long uid = l(u, "UserId");
        if (u.has("SavedPoints")) {
            long mm = newMyMap(uid, "Điểm đã lưu", "Điểm đã lưu", 0, 0);
            for (JsonElement p : u.getAsJsonArray("SavedPoints")) {
                JsonArray a = p.getAsJsonArray();
                newCoord(mm, a.get(2).getAsString(), address(a.get(0).getAsDouble(), a.get(1).getAsDouble()),
                        point(a.get(0).getAsDouble(), a.get(1).getAsDouble()), ";;;;point-1.gif;");
            }
        }
        if (u.has("Routes")) for (JsonElement r : u.getAsJsonArray("Routes")) {
            JsonObject ro = r.getAsJsonObject();
            JsonArray from = u.getAsJsonArray(s(ro, "From")), to = u.getAsJsonArray(s(ro, "To"));
            double[] pts = {from.get(0).getAsDouble(), from.get(1).getAsDouble(), to.get(0).getAsDouble(), to.get(1).getAsDouble()};
            JsonObject route = geo.route(pts, ro.get("Transport").getAsInt(), false);
            if (route.has("Error")) continue;
            route.add("fullPath", geo.decoded(route.getAsJsonArray("FullPath")));
            route.addProperty("transportType", ro.get("Transport").getAsInt());
            String title = s(ro, "Title");
            long mm = newMyMap(uid, title, "route_mobile|" + title, pts[0], pts[1]);
            newCoord(mm, PLACES.get(s(ro, "From")), address(pts[0], pts[1]), point(pts[0], pts[1]), ";;;;point-1.gif;");
            newCoord(mm, PLACES.get(s(ro, "To")), address(pts[2], pts[3]), point(pts[2], pts[3]), ";;;;point-1.gif;");
            newCoord(mm, title, GSON.toJson(route), "LINESTRING(" + pts[0] + " " + pts[1] + "," + pts[2] + " " + pts[3] + ")", "5;#ff0000;#ff0000;0.5;;");
        }
    }

    private String address(double lon, double lat) {
        JsonObject g = geo.geoObject(lon, lat);
        return String.join(", ", s(g, "szStreet"), s(g, "szWard"), s(g, "szDistrict"), s(g, "szProvince"));
    }

    private static String point(double lon, double lat) {
        return "POINT(" + lon + " " + lat + ")";
    }

    private void addPlace(JsonArray props, String name, JsonArray p) {
        if (p == null) return;
        JsonObject g = geo.geoObject(p.get(0).getAsDouble(), p.get(1).getAsDouble());
        props.add(obj("Name", name, "DisplayName", PLACES.get(name.replace("Location", "")), "Value", String.join(";", "", s(g, "szStreet"),
                s(g, "szWard"), s(g, "szDistrict"), s(g, "szProvince"), point(p.get(0).getAsDouble(), p.get(1).getAsDouble()))));
    }

    /** The motorbike path between two of the user's places: both addresses, then the path as a WKT line. */
    private void addFrequentRoute(JsonArray props, JsonArray from, JsonArray to) {
        double[] pts = {from.get(0).getAsDouble(), from.get(1).getAsDouble(), to.get(0).getAsDouble(), to.get(1).getAsDouble()};
        JsonObject route = geo.route(pts, 1, false);
        if (route.has("Error")) return;
        JsonArray path = geo.decoded(route.getAsJsonArray("FullPath")).get(0).getAsJsonArray();
        List<String> line = new ArrayList<>();
        for (int k = 0; k + 1 < path.size(); k += 2) line.add(path.get(k) + " " + path.get(k + 1));
        props.add(obj("Name", "FrequentlyRoute", "DisplayName", "Tuyến đường thường đi", "Value", String.join(";",
                address(pts[0], pts[1]), address(pts[2], pts[3]), "LINESTRING(" + String.join(",", line) + ")")));
    }

    static JsonObject userView(JsonObject u) {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"UserId", "UserName", "UserNodeId", "Email", "FirstName", "LastName", "Gender", "Birthday", "Job", "PhoneNo", "Properties"})
            v.add(k, u.get(k));
        return v;
    }

    private JsonObject login(JsonObject b) {
        JsonObject u = users.get(s(b, "Username"));
        JsonObject r;
        long now = System.currentTimeMillis();
        if (u == null) r = loginFail(1, 0, 0);
        else if (l(u, "LockedUntil") > now) r = loginFail(3, 0, (int) ((l(u, "LockedUntil") - now + 59999) / 60000));
        else if (!s(u, "Password").equals(s(b, "Password"))) {
            int failed = (int) l(u, "Failed") + 1, left = MAX_ATTEMPTS - failed;
            u.addProperty("Failed", left <= 0 ? 0 : failed);
            if (left <= 0) u.addProperty("LockedUntil", now + LOCK_MINUTES * 60000L);
            r = left <= 0 ? loginFail(3, 0, LOCK_MINUTES) : loginFail(0, left, 0);
        } else if (!u.get("Active").getAsBoolean()) r = loginFail(2, MAX_ATTEMPTS, 0);
        else {
            u.addProperty("Failed", 0);
            String t = UUID.randomUUID().toString().replace("-", "");
            tokens.put(t, u);
            r = put(ok(), "Token", t, "LoginError", -1, "FailedPasswordAttemptLeft", MAX_ATTEMPTS, "UnlockTime", 0);
        }
        return r;
    }

    private static JsonObject loginFail(int code, int left, int unlock) {
        return put(fail(code, new String[]{"Wrong password", "User does not exist", "User is not activated", "User is locked"}[code]),
                "Token", "", "LoginError", code, "FailedPasswordAttemptLeft", left, "UnlockTime", unlock);
    }

    private JsonObject register(JsonObject b) {
        String name = s(b, "Username").trim(), pass = s(b, "Password");
        JsonObject info = b.has("UserInfo") && b.get("UserInfo").isJsonObject() ? b.getAsJsonObject("UserInfo") : new JsonObject();
        if (name.isEmpty() || pass.length() < 6) return fail(400, "Username and a password of at least 6 characters are required");
        if (users.containsKey(name)) return fail(409, "Username already exists");
        String email = s(info, "Email").trim();
        for (JsonObject u : users.values())
            if (!email.isEmpty() && email.equalsIgnoreCase(s(u, "Email"))) return fail(409, "Email already registered");
        long id = users.values().stream().mapToLong(x -> l(x, "UserId")).max().orElse(0) + 1;
        users.put(name, obj("UserId", id, "UserName", name, "Password", pass, "Active", false, "UserNodeId", String.format("U%04d", id),
                "Email", email, "FirstName", info.has("FirstName") ? s(info, "FirstName") : s(info, "FullName"), "LastName", s(info, "LastName"), "Gender", 0,
                "Properties", new JsonArray(), "Failed", 0, "LockedUntil", 0));
        return ok("Value", id);
    }

    private JsonObject resetPassword(JsonObject b) {
        String email = s(b, "Email").trim();
        for (JsonObject u : users.values())
            if (!email.isEmpty() && email.equalsIgnoreCase(s(u, "Email"))) {
                put(u, "Password", Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()), 36).substring(0, 8), "Failed", 0, "LockedUntil", 0);
                tokens.values().removeIf(x -> x == u);
                return ok();
            }
        return fail(404, "No user with this email");
    }

    private JsonObject changePassword(JsonObject b, JsonObject user) {
        String name = s(b, "Username");
        if (!name.isEmpty() && !name.equals(s(user, "UserName"))) return fail(403, "Can only change one's own password");
        String newPass = b.has("NewPassword") ? s(b, "NewPassword") : s(b, "Password");
        if (b.has("OldPassword") && !s(b, "OldPassword").equals(s(user, "Password"))) return fail(400, "Old password is wrong");
        if (newPass.length() < 6) return fail(400, "New password must have at least 6 characters");
        user.addProperty("Password", newPass);
        return ok();
    }

    private JsonObject updateUser(JsonObject b, JsonObject user) {
        if (b.has("UserId") && l(b, "UserId") != l(user, "UserId")) return fail(403, "Can only update one's own profile");
        for (String k : new String[]{"Email", "FirstName", "Gender", "Job", "PhoneNo", "Birthday"})
            if (b.has(k)) user.add(k, b.get(k));
        if (!b.has("Properties")) return ok();
        JsonArray props = b.getAsJsonArray("Properties").deepCopy();   // the sent ones, then those not sent
        Set<String> sent = new HashSet<>();
        for (JsonElement p : props) sent.add(s(p.getAsJsonObject(), "Name"));
        for (JsonElement p : user.getAsJsonArray("Properties")) if (!sent.contains(s(p.getAsJsonObject(), "Name"))) props.add(p);
        user.add("Properties", props);
        return ok();
    }

    // my maps and their coordinates

    private long newMyMap(long userId, String title, String desc, double x, double y) {
        long id = ++seq;
        myMaps.put(id, obj("MyMapID", id, "UserID", userId, "Title", title, "Description", desc, "LastPosX", x, "LastPosY", y, "ZoomLevel", 18));
        return id;
    }

    private long newCoord(long myMap, String title, String desc, String coor, String style) {
        long id = ++seq;
        coords.put(id, obj("MyMapCoorID", id, "MyMapID", myMap, "ObjectTitle", title, "ObjectDesc", desc, "Coor", coor, "Style", style));
        return id;
    }

    private JsonObject ownMap(long id, JsonObject user) {
        JsonObject m = myMaps.get(id);
        return m != null && l(m, "UserID") == l(user, "UserId") ? m : null;
    }

    private JsonObject createMyMap(JsonObject b, JsonObject user) {
        if (s(b, "Title").trim().isEmpty()) return fail(400, "Title is required");
        double x = d(b, "LastPosX"), y = d(b, "LastPosY");
        long id = newMyMap(l(user, "UserId"), s(b, "Title"), s(b, "Description"), Double.isNaN(x) ? 0 : x, Double.isNaN(y) ? 0 : y);
        if (b.has("ZoomLevel")) myMaps.get(id).add("ZoomLevel", b.get("ZoomLevel"));
        return ok("Value", id);
    }

    private static JsonObject noMap(JsonObject b, String key) {
        return fail(404, "Unknown " + key + " " + s(b, key));
    }

    private JsonObject createCoord(JsonObject b, JsonObject user) {
        if (ownMap(l(b, "MyMapID"), user) == null) return noMap(b, "MyMapID");
        if (s(b, "Coor").isEmpty()) return fail(400, "Coor is required");
        return ok("Value", newCoord(l(b, "MyMapID"), s(b, "ObjectTitle"), s(b, "ObjectDesc"), s(b, "Coor"), s(b, "Style")));
    }

    private JsonObject deleteCoord(JsonObject b, JsonObject user) {
        JsonObject c = coords.get(l(b, "MMCoorID"));
        if (c == null || ownMap(l(c, "MyMapID"), user) == null) return noMap(b, "MMCoorID");
        coords.remove(l(b, "MMCoorID"));
        return ok();
    }

    private JsonObject listCoords(JsonObject b, JsonObject user, boolean idsOnly) {
        long mm = l(b, "MyMapID");
        if (ownMap(mm, user) == null) return noMap(b, "MyMapID");
        JsonArray list = new JsonArray();
        for (JsonObject c : coords.values())
            if (l(c, "MyMapID") == mm) {
                if (idsOnly) list.add(l(c, "MyMapCoorID"));
                else list.add(c);
            }
        return put(ok(), "List", list, "TotalCount", list.size());
    }

    private JsonObject getCoord(JsonObject b, JsonObject user) {
        JsonObject c = coords.get(l(b, "MyMapCoorID"));
        if (c == null || ownMap(l(c, "MyMapID"), user) == null) return noMap(b, "MyMapCoorID");
        return ok("Value", c);
    }

    private JsonObject listMyMaps(JsonObject b, JsonObject user) {
        long uid = b.has("UserId") ? l(b, "UserId") : l(user, "UserId");
        if (uid != l(user, "UserId")) return fail(403, "Can only list one's own maps");
        JsonArray list = new JsonArray();
        for (JsonObject m : myMaps.values()) if (l(m, "UserID") == uid) list.add(m);
        return put(ok(), "List", list, "TotalCount", list.size());
    }

    private JsonObject deleteMyMap(JsonObject b, JsonObject user) {
        long id = l(b, "MyMapID");
        if (ownMap(id, user) == null) return noMap(b, "MyMapID");
        myMaps.remove(id);
        coords.values().removeIf(c -> l(c, "MyMapID") == id);
        return ok();
    }
}
