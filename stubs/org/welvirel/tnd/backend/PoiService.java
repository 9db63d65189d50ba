// Stand-in for the app's backend POI service (PoiRestService.svc): categories, search, POI detail,
// templates, add/edit/delete, photos, bookmarks and ratings, all kept in memory.
package org.welvirel.tnd.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.*;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static org.welvirel.tnd.backend.BackendServer.*;

final class PoiService {
    private static final String[] ADDRESS = {"Street", "Ward", "District", "Province"};
    private static final Pattern POINT = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s+(-?\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("(\\d+):(\\d+):\\d+ ([AP])M");
    private static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");
    private final BackendServer srv;
    private final Map<String, JsonObject> pois = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> cats = new LinkedHashMap<>();
    private final JsonArray groups;
    private final JsonObject templates;
    private final Map<Long, Set<String>> bookmarks = new HashMap<>();
    private final Map<String, List<JsonObject>> ratings = new HashMap<>();
    private final Map<Long, byte[]> images = new HashMap<>();
    private final Map<Long, String> imageColor = new HashMap<>();
    private final Map<Long, String> imagePoi = new HashMap<>();
    private int nextPoi;
    private long nextImage = 1;

    PoiService(BackendServer srv, JsonObject seed) {
        this.srv = srv;
        groups = seed.getAsJsonArray("Groups");
        templates = seed.getAsJsonObject("Templates");
        for (JsonElement g : groups)
            for (JsonElement c : g.getAsJsonObject().getAsJsonArray("Categories")) {
                JsonObject cat = c.getAsJsonObject();
                cat.add("GroupCode", g.getAsJsonObject().get("GroupCode"));
                cats.put(cat.get("Code").getAsInt(), cat);
            }
        for (JsonElement e : seed.getAsJsonArray("Pois")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            JsonObject g = srv.geo.geoObject(d(p, "Longitude"), d(p, "Latitude"));
            put(p, "Street", srv.geo.streetName((int) l(p, "StreetId")), "Ward", s(g, "szWard"), "District", s(g, "szDistrict"), "Province", s(g, "szProvince"));
            p.remove("StreetId");
            JsonArray ids = new JsonArray();
            for (JsonElement c : p.getAsJsonArray("Photos")) {
                imageColor.put(nextImage, c.getAsString());
                imagePoi.put(nextImage, s(p, "NodeId"));
                ids.add(nextImage++);
            }
            p.remove("Photos");
            p.add("PhotoIds", ids);
            pois.put(s(p, "NodeId"), p);
            nextPoi = Math.max(nextPoi, Integer.parseInt(s(p, "NodeId").substring(1)));
        }
    }

    JsonObject dispatch(String name, JsonObject b, JsonObject user) {
        switch (name) {
            case "SearchAll": return search(b, user);
            case "GetPoiById": {
                JsonObject p = pois.get(s(b, "PoiId"));
                return p == null ? unknown(s(b, "PoiId")) : ok("Value", render(p, user, Double.NaN, Double.NaN));
            }
            case "GetPoiTemplate": return template(b);
            case "GetPoisByCategories": return byCategories(b, user);
            case "GetPoisBookmarked": return bookmarked(b, user);
            case "AddBookmark": return bookmark(user, s(b, "PoiNodeId"), true);
            case "RemoveBookmarkPoi": return bookmark(user, s(b, "Id"), false);
            case "IsPoiBookmarked":
                if (!pois.containsKey(s(b, "PoiId"))) return unknown(s(b, "PoiId"));
                return ok("Value", marks(user).contains(s(b, "PoiId")));
            case "AddRating": return addRating(b, user);
            case "GetRatings": return getRatings(b);
            case "GetRatingStatistic": return statistic(s(b, "PoiNodeId"));
            case "AddPoi": return savePoi(b.getAsJsonObject("Poi"), user, true);
            case "EditPoi": return savePoi(b.getAsJsonObject("Poi"), user, false);
            case "DeletePoi": return deletePoi(s(b, "PoiId"), user);
            case "DeleteImage": return deleteImage(b, user);
            case "WhatIsHere": return whatIsHere(b, user);
            default: return null;
        }
    }

    private static JsonObject unknown(String id) {
        return fail(404, "Unknown POI " + id);
    }

    // reading

    JsonObject groupCategories() {
        Map<Integer, Integer> count = new HashMap<>();
        for (JsonObject p : pois.values()) count.merge((int) l(p, "CategoryCode"), 1, Integer::sum);
        JsonArray list = new JsonArray();
        for (JsonElement e : groups) {
            JsonObject g = put(e.getAsJsonObject().deepCopy(), "IconUrl", srv.url() + "/Icons/" + s(e.getAsJsonObject(), "GroupCode") + ".png");
            for (JsonElement c : g.getAsJsonArray("Categories"))
                put(c.getAsJsonObject(), "IconUrl", srv.url() + "/Icons/" + s(c.getAsJsonObject(), "Code") + ".png", "CategoryID", s(c.getAsJsonObject(), "Code"),
                        "Count", count.getOrDefault(c.getAsJsonObject().get("Code").getAsInt(), 0), "SubCategories", new JsonArray());
            list.add(g);
        }
        return put(ok(), "List", list, "TotalCount", list.size());
    }

    private JsonObject render(JsonObject p, JsonObject user, double lon, double lat) {
        JsonObject v = p.deepCopy(), cat = cats.get((int) l(p, "CategoryCode"));
        v.remove("PhotoIds");
        JsonArray photos = new JsonArray();
        for (JsonElement id : p.getAsJsonArray("PhotoIds"))
            photos.add(srv.url() + "/POI.API/Services/PoiRestService.svc/Image?Id=" + id.getAsLong());
        List<JsonObject> rs = ratings.getOrDefault(s(p, "NodeId"), List.of());
        return put(v, "GroupCode", cat.get("GroupCode"), "CategoryName", s(cat, "NameV"), "Photos", photos,
                "Logo", srv.url() + "/Icons/" + s(p, "CategoryCode") + ".png",
                "Rating", rs.stream().mapToDouble(r -> d(r, "Score")).average().orElse(0), "RatingCount", rs.size(),
                "IsOpenNow", openNow(p), "HasMenu", false, "MenuName", "", "Menus", new JsonArray(),
                "IsBookmarked", user != null && marks(user).contains(s(p, "NodeId")),
                "IsAuthor", user != null && s(user, "UserName").equals(s(p, "UserName")),
                "DistanceToUser", Double.isNaN(lon) ? 0 : Math.round(GeoService.dist(lon, lat, d(p, "Longitude"), d(p, "Latitude"))),
                "Loc", "POINT (" + s(p, "Longitude") + " " + s(p, "Latitude") + ")");
    }

    private static boolean openNow(JsonObject p) {
        int open = -1, close = -1;
        for (JsonElement e : p.getAsJsonArray("AdditionalProperties")) {
            Matcher m = TIME.matcher(s(e.getAsJsonObject(), "Value"));
            int t = m.find() ? Integer.parseInt(m.group(1)) % 12 * 60 + Integer.parseInt(m.group(2)) + (m.group(3).equals("P") ? 720 : 0) : -1;
            if (s(e.getAsJsonObject(), "Name").equals("Open")) open = t;
            if (s(e.getAsJsonObject(), "Name").equals("Close")) close = t;
        }
        if (open < 0 || close < 0) return false;
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return open <= close ? m >= open && m < close : m >= open || m < close;
    }

    static String norm(String t) {
        return Normalizer.normalize(t.replace('đ', 'd').replace('Đ', 'D'), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
    }

    private static JsonObject page(List<JsonObject> found, JsonObject b, UnaryOperator<JsonObject> view) {
        int skip = (int) Math.max(0, l(b, "Skip")), take = l(b, "Take") > 0 ? (int) l(b, "Take") : 20;
        JsonArray list = new JsonArray();
        for (int k = skip; k < Math.min(found.size(), skip + take); k++)
            list.add(view.apply(found.get(k)));
        return put(ok(), "List", list, "TotalCount", found.size(), "HasMoreItem", skip + take < found.size());
    }

    private static int intOr(JsonObject b, String k) {
        return b.has(k) && !b.get(k).isJsonNull() ? b.get(k).getAsInt() : 0;
    }

    private JsonObject search(JsonObject b, JsonObject user) {
        String[] words = norm(s(b, "Keyword")).split("\\s+");
        boolean anyWord = !words[0].isEmpty();
        int cat = intOr(b, "CategoryCode"), group = intOr(b, "GroupCode"), sub = intOr(b, "SubcategoryCode");
        JsonObject loc = b.has("CurrentUserLocation") && b.get("CurrentUserLocation").isJsonObject() ? b.getAsJsonObject("CurrentUserLocation") : null;
        double minX = Double.NaN, maxX = 0, minY = 0, maxY = 0, lon = Double.NaN, lat = Double.NaN;
        if (loc != null) {
            minX = Math.min(d(loc, "Left"), d(loc, "Right"));
            maxX = Math.max(d(loc, "Left"), d(loc, "Right"));
            minY = Math.min(d(loc, "Top"), d(loc, "Bottom"));
            maxY = Math.max(d(loc, "Top"), d(loc, "Bottom"));
            JsonObject uc = loc.has("UserCoord") && loc.get("UserCoord").isJsonObject() ? loc.getAsJsonObject("UserCoord") : null;
            lon = uc != null ? d(uc, "X") : (minX + maxX) / 2;
            lat = uc != null ? d(uc, "Y") : (minY + maxY) / 2;
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : pois.values()) {
            JsonObject c = cats.get((int) l(p, "CategoryCode"));
            if (cat > 0 && l(p, "CategoryCode") != cat || group > 0 && l(c, "GroupCode") != group || sub > 0 && l(p, "SubCategoryCode") != sub) continue;
            if (anyWord) {
                String hay = norm(String.join(" ", s(p, "Title"), s(p, "Description"), s(c, "NameV"), s(c, "NameE"), s(p, "Number"),
                        s(p, "Street"), s(p, "Ward"), s(p, "District"), s(p, "Province")));
                boolean all = true;
                for (String w : words) all &= hay.contains(w);
                if (!all) continue;
            } else if (!Double.isNaN(minX)) {
                // without a keyword the search is bounded by the visible map
                double x = d(p, "Longitude"), y = d(p, "Latitude");
                if (x < minX || x > maxX || y < minY || y > maxY) continue;
            }
            found.add(p);
        }
        final double fx = lon, fy = lat;
        Comparator<JsonObject> byDist = Comparator.comparingDouble(p -> Double.isNaN(fx) ? 0 : GeoService.dist(fx, fy, d(p, "Longitude"), d(p, "Latitude")));
        // SortOrder 0: titles holding the keyword first; otherwise nearest first
        if (intOr(b, "SortOrder") == 0 && anyWord) found.sort(Comparator.<JsonObject>comparingInt(p -> norm(s(p, "Title")).contains(norm(s(b, "Keyword"))) ? 0 : 1).thenComparing(byDist));
        else found.sort(byDist);
        return page(found, b, p -> render(p, user, fx, fy));
    }

    private JsonObject byCategories(JsonObject b, JsonObject user) {
        Set<Integer> codes = new HashSet<>();
        if (b.has("CategoryCodes")) for (JsonElement e : b.getAsJsonArray("CategoryCodes")) codes.add(e.getAsInt());
        Matcher m = POINT.matcher(s(b, "WktBoundaryPolygon"));
        if (!m.find()) return fail(400, "WktBoundaryPolygon must be POINT (lon lat)");
        double lon = Double.parseDouble(m.group(1)), lat = Double.parseDouble(m.group(2));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : pois.values())   // within 500 m of the point, nearest first
            if ((codes.isEmpty() || codes.contains((int) l(p, "CategoryCode"))) && GeoService.dist(lon, lat, d(p, "Longitude"), d(p, "Latitude")) <= 500)
                found.add(p);
        found.sort(Comparator.comparingDouble(p -> GeoService.dist(lon, lat, d(p, "Longitude"), d(p, "Latitude"))));
        return page(found, b, p -> render(p, user, lon, lat));
    }

    private JsonObject template(JsonObject b) {
        int code = intOr(b, "CategoryCode");
        JsonObject cat = cats.get(code);
        if (cat == null) return fail(404, "Unknown category " + code);
        JsonArray props = new JsonArray();
        for (JsonElement e : templateOf(cat)) props.add(put(e.getAsJsonObject().deepCopy(), "Value", ""));
        JsonObject p = blank(code);
        return ok("Value", render(put(p, "Longitude", 0, "Latitude", 0, "AdditionalProperties", props), null, Double.NaN, Double.NaN));
    }

    private static JsonObject blank(int code) {
        JsonObject p = obj("CategoryCode", code, "SubCategoryCode", 0, "PhotoIds", new JsonArray(), "AdditionalProperties", new JsonArray());
        for (String k : new String[]{"NodeId", "Title", "Description", "Number", "Street", "Ward", "District", "Province", "Phone", "UserName"})
            p.addProperty(k, "");
        return p;
    }

    private JsonArray templateOf(JsonObject cat) {
        JsonElement t = templates.get(s(cat, "GroupCode"));
        return (t != null ? t : templates.get("default")).getAsJsonArray();
    }

    // bookmarks and ratings

    private Set<String> marks(JsonObject user) {
        return bookmarks.computeIfAbsent(l(user, "UserId"), k -> new LinkedHashSet<>());
    }

    JsonObject bookmark(JsonObject user, String nodeId, boolean add) {
        if (!pois.containsKey(nodeId)) return unknown(nodeId);
        if (add) marks(user).add(nodeId);
        else if (!marks(user).remove(nodeId)) return fail(404, "POI " + nodeId + " is not bookmarked");
        return ok("Value", true);
    }

    private JsonObject bookmarked(JsonObject b, JsonObject user) {
        List<JsonObject> found = new ArrayList<>();
        for (String id : marks(user)) found.add(pois.get(id));
        return page(found, b, p -> render(p, user, Double.NaN, Double.NaN));
    }

    private JsonObject addRating(JsonObject b, JsonObject user) {
        String id = s(b, "PoiId");
        if (!pois.containsKey(id)) return unknown(id);
        long score = Math.round(d(b, "Rate"));
        if (score < 1 || score > 5) return fail(400, "Rate must be 1 to 5");
        List<JsonObject> list = ratings.computeIfAbsent(id, k -> new ArrayList<>());
        list.removeIf(r -> s(r, "UserId").equals(s(user, "UserId")));
        list.add(0, obj("UserId", s(user, "UserId"), "UserName", s(user, "UserName"),
                "AnonymousName", s(user, "FirstName").isEmpty() ? s(user, "UserName") : s(user, "FirstName"), "AnonymousEmail", s(user, "Email"),
                "Comment", s(b, "Comment"), "Score", score, "Posted", jsonDate(System.currentTimeMillis())));
        return ok("Value", true);
    }

    private JsonObject getRatings(JsonObject b) {
        String id = s(b, "PoiId");
        if (!pois.containsKey(id)) return unknown(id);
        return page(ratings.getOrDefault(id, List.of()), b, r -> r);
    }

    private JsonObject statistic(String id) {
        if (!pois.containsKey(id)) return unknown(id);
        int[] count = new int[6];
        for (JsonObject r : ratings.getOrDefault(id, List.of())) count[(int) l(r, "Score")]++;
        JsonArray list = new JsonArray();
        for (int k = 1; k <= 5; k++) list.add(obj("Score", k, "Count", count[k]));
        return ok("Value", obj("TotalRate", count[1] + count[2] + count[3] + count[4] + count[5], "List", list));
    }

    // writing

    private JsonObject savePoi(JsonObject in, JsonObject user, boolean add) {
        if (in == null) return fail(400, "Poi is required");
        JsonObject p;
        if (add) {
            p = put(blank(0), "NodeId", String.format("P%04d", nextPoi + 1), "UserName", s(user, "UserName"));
        } else {
            p = pois.get(s(in, "NodeId"));
            if (p == null) return unknown(s(in, "NodeId"));
            if (!s(p, "UserName").equals(s(user, "UserName"))) return fail(403, "Only the owner may edit this POI");
            p = p.deepCopy();
        }
        for (String k : new String[]{"Title", "Description", "Phone", "Number", "Street", "Ward", "District", "Province"})
            if (in.has(k)) p.addProperty(k, s(in, k).trim());
        if (in.has("CategoryCode")) p.addProperty("CategoryCode", in.get("CategoryCode").getAsInt());
        if (intOr(in, "SubCategoryCode") > 0) p.addProperty("SubCategoryCode", in.get("SubCategoryCode").getAsInt());
        Matcher m = POINT.matcher(s(in, "Loc"));
        if (m.find()) {
            p.addProperty("Longitude", Double.parseDouble(m.group(1)));
            p.addProperty("Latitude", Double.parseDouble(m.group(2)));
        }
        if (s(p, "Title").isEmpty()) return fail(400, "Title is required");
        JsonObject cat = cats.get((int) l(p, "CategoryCode"));
        if (cat == null) return fail(400, "Unknown category " + s(p, "CategoryCode"));
        if (!p.has("Longitude")) return fail(400, "Loc is required as POINT (lon lat)");
        JsonObject g = srv.geo.geoObject(d(p, "Longitude"), d(p, "Latitude"));
        for (String k : ADDRESS)
            if (s(p, k).isEmpty()) p.addProperty(k, s(g, "sz" + k));
        if (in.has("AdditionalProperties")) p.add("AdditionalProperties", properties(in.get("AdditionalProperties"), cat));
        if (add) nextPoi++;
        pois.put(s(p, "NodeId"), p);
        return ok("Value", s(p, "NodeId"));
    }

    private JsonArray properties(JsonElement in, JsonObject cat) {
        JsonArray out = new JsonArray();
        if (!in.isJsonArray()) return out;
        for (JsonElement e : in.getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            String display = s(a, "Name");
            for (JsonElement t : templateOf(cat))
                if (s(t.getAsJsonObject(), "Name").equals(s(a, "Name"))) display = s(t.getAsJsonObject(), "DisplayName");
            out.add(obj("Name", s(a, "Name"), "DisplayName", display, "Type", (int) l(a, "Type"),
                    "Value", a.has("BoolValue") ? s(a, "BoolValue") : l(a, "Type") == 5 ? time(s(a, "Value")) : s(a, "Value")));
        }
        return out;
    }

    /** A time sent as /Date(ms+zone)/ is kept in the form the seeded times are served in, read in the zone it names. */
    private static String time(String value) {
        Matcher m = JSON_DATE.matcher(value);
        if (!m.matches()) return value;
        SimpleDateFormat form = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        form.setTimeZone(TimeZone.getTimeZone("GMT" + (m.group(2) == null ? "" : m.group(2))));
        return form.format(new Date(Long.parseLong(m.group(1))));
    }

    private JsonObject deletePoi(String id, JsonObject user) {
        JsonObject p = pois.get(id);
        if (p == null) return unknown(id);
        if (!s(p, "UserName").equals(s(user, "UserName"))) return fail(403, "Only the owner may delete this POI");
        pois.remove(id);
        ratings.remove(id);
        for (Set<String> s : bookmarks.values()) s.remove(id);
        imagePoi.values().removeIf(id::equals);
        return ok("Value", true);
    }

    Object upload(String[] seg, byte[] body) {
        if (seg.length < 4) return fail(400, "Upload path is Upload/{collection}/{nodeId}/{byteCount}/{hexName}");
        JsonObject p = pois.get(seg[1]);
        if (p == null) return unknown(seg[1]);
        if (!seg[2].equals(Integer.toString(body.length))) return fail(400, "Byte count " + seg[2] + " does not match the " + body.length + " bytes sent");
        if (!seg[3].matches("([0-9A-Fa-f]{2})+")) return fail(400, "File name must be hex encoded");
        try {
            if (ImageIO.read(new ByteArrayInputStream(body)) == null) return fail(400, "Not an image");
        } catch (Exception e) {
            return fail(400, "Not an image");
        }
        long id = nextImage++;
        images.put(id, body);
        imagePoi.put(id, seg[1]);
        p.getAsJsonArray("PhotoIds").add(id);
        return ok("Value", id);
    }

    Object image(String id) {
        try {
            long k = Long.parseLong(id);
            if (!imagePoi.containsKey(k)) return null;
            return images.computeIfAbsent(k, x -> Images.photo(imageColor.get(x), x));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject deleteImage(JsonObject b, JsonObject user) {
        long id = l(b, "Id");
        JsonObject p = pois.get(imagePoi.get(id));
        if (p == null) return fail(404, "Unknown image " + s(b, "Id"));
        if (!s(p, "UserName").equals(s(user, "UserName"))) return fail(403, "Only the owner may delete this photo");
        imagePoi.remove(id);
        images.remove(id);
        JsonArray ids = p.getAsJsonArray("PhotoIds");
        for (int k = ids.size() - 1; k >= 0; k--) if (ids.get(k).getAsLong() == id) ids.remove(k);
        return ok("Value", true);
    }

    private JsonObject whatIsHere(JsonObject b, JsonObject user) {
        double lon = d(b, "Longitude"), lat = d(b, "Latitude");
        if (Double.isNaN(lon) || Double.isNaN(lat)) return fail(400, "Latitude and Longitude are required");
        JsonObject best = pois.values().stream().filter(p -> GeoService.dist(lon, lat, d(p, "Longitude"), d(p, "Latitude")) <= 30)
                .min(Comparator.comparingDouble(p -> GeoService.dist(lon, lat, d(p, "Longitude"), d(p, "Latitude")))).orElse(null);
        if (best != null) return ok("Value", render(best, user, lon, lat));
        JsonObject g = srv.geo.geoObject(lon, lat);
        if (!g.get("IsSuccess").getAsBoolean()) return g;
        JsonObject v = put(blank(0), "Title", s(g, "szStreet"), "Longitude", lon, "Latitude", lat, "Loc", "POINT (" + lon + " " + lat + ")");
        for (String k : ADDRESS) v.addProperty(k, s(g, "sz" + k));
        v.remove("PhotoIds");
        return ok("Value", put(v, "Photos", new JsonArray()));
    }
}
