// Stand-in for the app's backend location services (LocationSearchService.svc, GetShortestPathFull):
// address of a point from the nearest seeded street and ward, and shortest paths over the seeded
// street graph (Dijkstra), encoded with the app's PolylineEncode.
package org.welvirel.tnd.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.*;

import org.welvirel.tnd.utils.PolylineEncode;

import static org.welvirel.tnd.backend.BackendServer.*;

/**
 * Builds its street list and ward, district and province lookups from one JSON seed, then answers
 * address and routing requests from that data alone. geoObject snaps the point to the closest
 * street segment within MAX_SNAP, takes the ward whose centre is nearest, and follows DistrictId
 * and ProvinceId to fill in the names. Both path entry points turn their request bodies into
 * lon,lat pairs and hand them to route. route runs shortest once per consecutive pair, and
 * shortest rebuilds the graph on every call, splitting the snapped segments at the start and end
 * points. In that graph alley edges cost 1.5 times their length, one-way streets are directed
 * except when walking, and cars and trucks never use alleys. legJson then groups runs of edges on
 * the same street into steps and reads each turn from the change in bearing; bus mode charges a
 * flat 7000 per leg instead of a per-km price.
 */
final class GeoService {
    static final double MAX_SNAP = 2000;   // metres from the network beyond which a point is not served
    // speeds in m/s and prices in VND per km by transport type: 0 walk, 1 motorbike, 2 car, 3 truck, 6 bus
    private static final Map<Integer, double[]> MODES = Map.of(0, new double[]{1.3, 0}, 1, new double[]{8.3, 0},
            2, new double[]{9.7, 3000}, 3, new double[]{6.9, 6000}, 6, new double[]{5.5, 0});

    static final class Street {
        int id;
        String name;
        boolean alley, oneWay;
        double[][] pts;
    }

    final List<Street> streets = new ArrayList<>();
    private final JsonArray wards;
    private final Map<String, JsonObject> districts = new HashMap<>(), provinces = new HashMap<>();
    private final JsonArray rawStreets;

    GeoService(JsonObject seed) {
        rawStreets = seed.getAsJsonArray("Streets");
        for (JsonElement e : rawStreets) {
            JsonObject o = e.getAsJsonObject();
            Street s = new Street();
            s.id = o.get("Id").getAsInt();
            s.name = s(o, "Name");
            s.alley = s(o, "Kind").equals("alley");
            s.oneWay = o.get("OneWay").getAsBoolean();
            s.pts = GSON.fromJson(o.get("Points"), double[][].class);
            streets.add(s);
        }
        wards = seed.getAsJsonArray("Wards");
        for (JsonElement e : seed.getAsJsonArray("Districts")) districts.put(s(e.getAsJsonObject(), "Id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("Provinces")) provinces.put(s(e.getAsJsonObject(), "Id"), e.getAsJsonObject());
    }

    String streetName(int id) {
        for (Street s : streets) if (s.id == id) return s.name;
        return "";
    }

    static double dist(double lon1, double lat1, double lon2, double lat2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** Nearest point on segment a-b to p, with its fraction along the segment (local flat projection). */
    private static double[] project(double[] p, double[] a, double[] b) {
        double k = Math.cos(Math.toRadians(p[1]));
        double dx = (b[0] - a[0]) * k, dy = b[1] - a[1], px = (p[0] - a[0]) * k, py = p[1] - a[1];
        double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / (dx * dx + dy * dy)));
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, t};
    }

    /** {street index, segment index, lon, lat, metres} of the nearest street segment. */
    private double[] snap(double lon, double lat, boolean alleys) {
        double[] best = null, p = {lon, lat};
        for (int i = 0; i < streets.size(); i++) {
            Street s = streets.get(i);
            if (s.alley && !alleys) continue;
            for (int k = 0; k + 1 < s.pts.length; k++) {
                double[] q = project(p, s.pts[k], s.pts[k + 1]);
                double m = dist(lon, lat, q[0], q[1]);
                if (best == null || m < best[4]) best = new double[]{i, k, q[0], q[1], m};
            }
        }
        return best;
    }

    JsonObject geoObject(double lon, double lat) {
        if (Double.isNaN(lon) || Double.isNaN(lat)) return fail(400, "X (longitude) and Y (latitude) are required");
        double[] sn = snap(lon, lat, true);
        if (sn == null || sn[4] > MAX_SNAP) return fail(404, "No street near " + lon + ", " + lat);
        JsonObject ward = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : wards) {
            JsonArray c = e.getAsJsonObject().getAsJsonArray("Center");
            double m = dist(lon, lat, c.get(0).getAsDouble(), c.get(1).getAsDouble());
            if (m < best) {
                best = m;
                ward = e.getAsJsonObject();
            }
        }
        JsonObject district = districts.get(s(ward, "DistrictId")), province = provinces.get(s(district, "ProvinceId"));
        return put(ok(), "szProvince", s(province, "Name"), "szDistrict", s(district, "Name"), "szWard", s(ward, "Name"),
                "szStreet", streets.get((int) sn[0]).name, "Distance", Math.round(sn[4]), "X", sn[2], "Y", sn[3]);
    }

    /** A vector layer's download: the seeded streets or wards as GeoJSON. */
    Object layerFile(String name) {
        JsonArray features = new JsonArray();
        boolean roads = name.startsWith("roads");
        if (!roads && !name.startsWith("wards")) return null;
        for (JsonElement e : roads ? rawStreets : wards) {
            JsonObject o = e.getAsJsonObject();
            features.add(obj("type", "Feature", "properties", obj("name", s(o, "Name")),
                    "geometry", obj("type", roads ? "LineString" : "Point", "coordinates", o.get(roads ? "Points" : "Center"))));
        }
        return GSON.toJson(obj("type", "FeatureCollection", "features", features)).getBytes(StandardCharsets.UTF_8);
    }

    // shortest paths

    JsonObject shortestPathFull(JsonObject b) {
        String[] f = s(b, "strFindString").split(",");
        if (f.length != 4) return fail(400, "strFindString must be lon1,lat1,lon2,lat2");
        double[] pts = new double[4];
        for (int k = 0; k < 4; k++) pts[k] = Double.parseDouble(f[k].trim());
        JsonObject r = route(pts, (int) l(b, "nTransportType"), l(b, "nAlley") == 1);
        return r.has("Error") ? r : ok("Value", GSON.toJson(r));
    }

    JsonObject findShortestPath(JsonObject b) {
        JsonArray p = b.has("Points") ? b.getAsJsonArray("Points") : new JsonArray();
        if (p.size() < 2) return fail(400, "At least two Points are required");
        double[] pts = new double[p.size() * 2];
        for (int k = 0; k < p.size(); k++) {
            pts[2 * k] = d(p.get(k).getAsJsonObject(), "Longitude");
            pts[2 * k + 1] = d(p.get(k).getAsJsonObject(), "Latitude");
        }
        JsonObject r = route(pts, b.has("TransportType") ? (int) l(b, "TransportType") : 1, s(b, "AlleyAvoidance").equals("true")), o = ok();
        r.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    JsonArray decoded(JsonArray encoded) {
        JsonArray out = new JsonArray();
        try {
            for (JsonElement e : encoded) out.add(GSON.toJsonTree(PolylineEncode.decode(e.getAsString())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Route through pts (lon,lat pairs, one leg per consecutive pair), or a failure envelope. */
    JsonObject route(double[] pts, int mode, boolean avoidAlley) {
        if (!MODES.containsKey(mode)) return fail(400, "Unknown transport type " + mode);
        double speed = MODES.get(mode)[0];
        boolean alleys = !avoidAlley && mode != 2 && mode != 3, directed = mode != 0;
        JsonArray legs = new JsonArray(), full = new JsonArray(), segments = new JsonArray(), real = new JsonArray();
        double len = 0, time = 0, price = 0;
        for (int leg = 0; leg + 3 < pts.length; leg += 2) {
            List<double[]> path = new ArrayList<>();   // {lon, lat, street index or -1}
            if (!shortest(pts[leg], pts[leg + 1], pts[leg + 2], pts[leg + 3], alleys, directed, path)) return fail(404, "No path between the points");
            for (double v : new double[]{path.get(1)[0], path.get(1)[1], path.get(path.size() - 2)[0], path.get(path.size() - 2)[1]}) real.add(v);
            JsonObject l = legJson(path, mode, speed, segments);
            legs.add(l);
            len += l.get("len").getAsDouble();
            time += l.get("time").getAsDouble();
            price += l.get("price").getAsDouble();
            double[] flat = new double[path.size() * 2];
            for (int k = 0; k < path.size(); k++) {
                flat[2 * k] = path.get(k)[0];
                flat[2 * k + 1] = path.get(k)[1];
            }
            try {
                full.add(PolylineEncode.encode(flat));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        JsonObject script = obj("len", Math.round(len), "time", Math.round(time), "price", mode == 6 ? 7000 * legs.size() : Math.round(price), "Leg", legs);
        return obj("PathLength", Math.round(len), "Segments", segments, "RealPlaces", real, "ResultScript", script, "FullPath", full);
    }

    /** Dijkstra from the point snapped near (x1,y1) to the one near (x2,y2); fills path with start, snaps, nodes, end. */
    private boolean shortest(double x1, double y1, double x2, double y2, boolean alleys, boolean directed, List<double[]> path) {
        double[] a = snap(x1, y1, alleys), b = snap(x2, y2, alleys);
        if (a == null || b == null || a[4] > MAX_SNAP || b[4] > MAX_SNAP) return false;
        Map<String, Integer> index = new HashMap<>();
        List<double[]> nodes = new ArrayList<>();
        List<List<double[]>> adj = new ArrayList<>();   // edge {to, street, metres}
        double[] pa = {a[2], a[3], 0, -1}, pb = {b[2], b[3], 0, -2};
        for (int i = 0; i < streets.size(); i++) {
            Street s = streets.get(i);
            if (s.alley && !alleys) continue;
            for (int k = 0; k + 1 < s.pts.length; k++) {
                // the snapped start and end split the segment they lie on
                double[] p0 = s.pts[k], p1 = s.pts[k + 1];
                List<double[]> chain = new ArrayList<>(List.of(p0, p1));
                if (a[0] == i && a[1] == k) chain.add(pa);
                if (b[0] == i && b[1] == k) chain.add(pb);
                chain.sort(Comparator.comparingDouble(p -> p == p0 ? -1 : p == p1 ? 2 : project(p, p0, p1)[2]));
                for (int c = 0; c + 1 < chain.size(); c++) {
                    int u = node(chain.get(c), index, nodes, adj), v = node(chain.get(c + 1), index, nodes, adj);
                    double m = dist(nodes.get(u)[0], nodes.get(u)[1], nodes.get(v)[0], nodes.get(v)[1]);
                    adj.get(u).add(new double[]{v, i, m});
                    if (!directed || !s.oneWay) adj.get(v).add(new double[]{u, i, m});
                }
            }
        }
        int from = index.get(key(pa)), to = index.get(key(pb));
        double[] best = new double[nodes.size()];
        int[] prev = new int[nodes.size()], via = new int[nodes.size()];
        Arrays.fill(best, Double.MAX_VALUE);
        best[from] = 0;
        PriorityQueue<double[]> q = new PriorityQueue<>((p, r) -> Double.compare(p[1], r[1]));
        q.add(new double[]{from, 0});
        while (!q.isEmpty()) {
            double[] cur = q.poll();
            int u = (int) cur[0];
            if (cur[1] > best[u]) continue;
            if (u == to) break;
            for (double[] e : adj.get(u)) {
                double w = cur[1] + e[2] * (streets.get((int) e[1]).alley ? 1.5 : 1);
                if (w < best[(int) e[0]]) {
                    best[(int) e[0]] = w;
                    prev[(int) e[0]] = u;
                    via[(int) e[0]] = (int) e[1];
                    q.add(new double[]{e[0], w});
                }
            }
        }
        if (best[to] == Double.MAX_VALUE) return false;
        List<double[]> rev = new ArrayList<>();
        for (int v = to; v != from; v = prev[v]) rev.add(new double[]{nodes.get(v)[0], nodes.get(v)[1], via[v]});
        path.add(new double[]{x1, y1, -1});
        path.add(new double[]{a[2], a[3], -1});
        for (int k = rev.size() - 1; k >= 0; k--) path.add(rev.get(k));
        path.add(new double[]{x2, y2, -1});
        return true;
    }

    private static String key(double[] p) {
        return p.length > 3 ? "snap" + p[3] : Math.round(p[0] * 1e6) + ":" + Math.round(p[1] * 1e6);
    }

    private static int node(double[] p, Map<String, Integer> index, List<double[]> nodes, List<List<double[]>> adj) {
        return index.computeIfAbsent(key(p), k -> {
            nodes.add(p);
            adj.add(new ArrayList<>());
            return nodes.size() - 1;
        });
    }

    private static double bearing(double[] a, double[] b) {
        double y = Math.sin(Math.toRadians(b[0] - a[0])) * Math.cos(Math.toRadians(b[1]));
        double x = Math.cos(Math.toRadians(a[1])) * Math.sin(Math.toRadians(b[1]))
                - Math.sin(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.cos(Math.toRadians(b[0] - a[0]));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** One leg: steps group consecutive edges of one street; bus mode walks to and from the line. */
    private JsonObject legJson(List<double[]> path, int mode, double speed, JsonArray segments) {
        JsonArray steps = new JsonArray();
        double total = 0;
        int start = 0;
        double prevBearing = Double.NaN;
        for (int k = 1; k < path.size(); ) {
            int street = (int) path.get(k)[2];
            int end = k;
            double m = 0;
            while (end < path.size() && (int) path.get(end)[2] == street) {
                m += dist(path.get(end - 1)[0], path.get(end - 1)[1], path.get(end)[0], path.get(end)[1]);
                end++;
            }
            double br = bearing(path.get(start), path.get(Math.min(start + 1, path.size() - 1)));
            double turn = Double.isNaN(prevBearing) ? 0 : ((br - prevBearing + 540) % 360) - 180;
            String dir = Double.isNaN(prevBearing) ? "0" : Math.abs(turn) < 30 ? "3" : turn < 0 ? "1" : "2";
            String name = street < 0 ? (k == 1 ? "Điểm xuất phát" : "Điểm đến") : streets.get(street).name;
            boolean walk = street < 0 || mode == 0;
            double t = m / (street < 0 ? 1.3 : speed);
            String des = new String[]{"Xuất phát theo ", "Rẽ trái vào ", "Rẽ phải vào ", "Tiếp tục theo "}[Integer.parseInt(dir)] + name;
            JsonObject st = obj("X", path.get(start)[0], "Y", path.get(start)[1], "name", name, "dir", dir, "len", (int) Math.round(m),
                    "time", Math.round(t), "type", mode == 6 ? (walk ? "Walk" : "Route") : walk ? "Walk" : "Drive",
                    "angle", (int) Math.round(br), "found", true, "des", des, "start", start);
            if (mode == 6 && walk) {
                JsonArray toe = new JsonArray();
                toe.add(obj("X", path.get(start)[0], "Y", path.get(start)[1], "name", des, "dir", dir, "len", (int) Math.round(m),
                        "angle", (int) Math.round(br), "start", start));
                st.add("Toe", toe);
            }
            boolean added = m >= 1 || street >= 0;
            if (added) steps.add(st);
            if (street >= 0 && (segments.size() == 0 || segments.get(segments.size() - 1).getAsInt() != streets.get(street).id))
                segments.add(streets.get(street).id);
            total += m;
            if (added) prevBearing = bearing(path.get(end - 2), path.get(end - 1));
            start = end - 1;
            k = end;
        }
        double time = 0;
        for (JsonElement e : steps) time += e.getAsJsonObject().get("time").getAsDouble();
        return obj("startX", path.get(0)[0], "startY", path.get(0)[1], "endX", path.get(path.size() - 1)[0], "endY", path.get(path.size() - 1)[1],
                "time", Math.round(time), "len", (int) Math.round(total), "price", Math.round(total / 1000 * MODES.get(mode)[1]), "found", true, "Step", steps);
    }
}
