/*
 * Stand-in for the map web services: the hosted maps (api.maps.example) and Geoapify
 * (api.geoapify.com for geocoding and routing, maps.geoapify.com for tiles), which share one path
 * layout. It listens on this machine's loopback only and computes every answer from the request
 * and the small made-up town below (a grid of named streets and a few places):
 * GET /v1/geocode/search|autocomplete?text=..., /v1/geocode/reverse?lat=..&lon=.. (JSON results),
 * GET /v1/routing?waypoints=lat,lon|lat,lon (a GeoJSON route with turn steps, shortest path over
 * the streets), GET /v1/tile/vector/z/x/y (a Mapbox vector tile with the transportation,
 * transportation_name and place layers) and GET /v1/tile/<style>/z/x/y.png (a drawn PNG).
 * A request that carries an empty apiKey is refused with 401. It reads the request line itself,
 * since routing queries hold a raw '|' that stricter URI parsers refuse. start(context) points the app's
 * "mapApi", "geoapifyApi", "geoapifyMaps" and "vectorUrl" settings at it.
 */
package cc.mibevo.dashforge.stubs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Serves one connection at a time on a single daemon accept thread and closes each connection
 * after one response, so a slow client holds up every other one, which a hosted service does not.
 * Every handler reads only the static grid, SEGMENTS and PLACES, so an answer depends on the
 * request alone and never changes between calls.
 */
public final class MapServicesStub {
    /** The town's south-west corner and the spacing of its street grid, in degrees. */
    public static final double LAT0 = 47.3700, LON0 = 8.5300, DLAT = 0.0025, DLON = 0.0035;
    /** Streets running east-west, south to north, and north-south, west to east. */
    public static final String[] ROWS = {"Mill Lane", "Station Road", "Main Street", "Church Street", "Lake Road"};
    public static final String[] COLS = {"Quarry Way", "Market Street", "High Street", "School Lane", "Harbour Road"};
    /** The main street in each direction is a primary road, the others residential. */
    public static final int MAIN_ROW = 2, MAIN_COL = 2;
    public static final String TOWN = "Testville";
    /** Places: name, grid row, grid column (fractions lie between crossings). */
    public static final Object[][] PLACES = {
            {"Central Station", 1.0, 1.5}, {"Town Hall", 2.0, 2.0}, {"Lakeside Park", 4.0, 3.5},
            {"Harbour Garage", 3.5, 4.0}, {"Riverside Track", 0.0, 0.5}, {"Market Hall", 2.5, 1.0}};

    private final ServerSocket server;

    private MapServicesStub(ServerSocket server) {
        this.server = server;
    }

    /** Starts the stand-in on a free loopback port and points the app's map settings at it. */
    public static MapServicesStub start(Context ctx) throws IOException {
        final MapServicesStub stub = new MapServicesStub(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        Thread t = new Thread(stub::serve, "map-services-stub");
        t.setDaemon(true);
        t.start();
        String base = stub.baseUrl();
        ctx.getSharedPreferences("dashforge", 0).edit().putString("mapApi", base).putString("geoapifyApi", base)
                .putString("geoapifyMaps", base)
                .putString("vectorUrl", base + "/v1/tile/vector/{z}/{x}/{y}.pbf?apiKey={key}").commit();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                String line = in.readLine();
                // Headers are read and dropped; every request is a GET without a body.
                for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) { }
                if (line != null && line.split(" ").length >= 2) handle(s.getOutputStream(), line.split(" ")[1]);
            } catch (IOException ignored) {
                // a closed socket ends the loop; a broken request only ends that request
            }
        }
    }

    private void handle(OutputStream ex, String target) throws IOException {
        int qm = target.indexOf('?');
        String path = qm < 0 ? target : target.substring(0, qm);
        Map<String, String> q = parseQuery(qm < 0 ? null : target.substring(qm + 1));
        try {
            // A request with no apiKey parameter at all is answered here, whereas Geoapify refuses
            // it with 401; only a key that is present but empty is refused.
            if (q.containsKey("apiKey") && q.get("apiKey").isEmpty()) {
                sendJson(ex, 401, new JSONObject().put("error", "invalid_key").put("message", "No API key given."));
            } else if (path.startsWith("/v1/geocode/")) {
                sendJson(ex, 200, geocode(path.substring("/v1/geocode/".length()), q));
            } else if (path.equals("/v1/routing")) {
                JSONObject route = route(q.get("waypoints"));
                if (route == null) {
                    sendJson(ex, 400, new JSONObject().put("error", "bad_request").put("message", "Two waypoints lat,lon|lat,lon are needed."));
                } else {
                    sendJson(ex, 200, route);
                }
            } else if (path.startsWith("/v1/tile/")) {
                String[] p = path.substring("/v1/tile/".length()).split("/");
                if (p.length != 4) {
                    sendJson(ex, 404, new JSONObject().put("error", "not_found").put("message", path));
                    return;
                }
                int z = Integer.parseInt(p[1]), x = Integer.parseInt(p[2]);
                int y = Integer.parseInt(p[3].replaceAll("\\..*$", ""));
                if (p[0].equals("vector")) {
                    send(ex, 200, "application/x-protobuf", vectorTile(z, x, y));
                } else {
                    send(ex, 200, "image/png", rasterTile(p[0], z, x, y));
                }
            } else {
                sendJson(ex, 404, new JSONObject().put("error", "not_found").put("message", path));
            }
        } catch (Exception e) {
            // A malformed number, such as lat=abc or a tile path with a non-numeric part, ends
            // here as 500 with the exception text, whereas Geoapify answers bad parameters with
            // 400.
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    // ---- the town

    static double latOf(double row) {
        return LAT0 + row * DLAT;
    }

    static double lonOf(double col) {
        return LON0 + col * DLON;
    }

    /** Each street segment between two neighbouring crossings: {row1, col1, row2, col2}; names follow. */
    static final ArrayList<int[]> SEGMENTS = new ArrayList<int[]>();

    static {
        for (int r = 0; r < ROWS.length; r++) {
            for (int c = 0; c < COLS.length; c++) {
                if (c + 1 < COLS.length) SEGMENTS.add(new int[] {r, c, r, c + 1});
                if (r + 1 < ROWS.length) SEGMENTS.add(new int[] {r, c, r + 1, c});
            }
        }
    }

    static String streetOf(int[] s) {
        return s[0] == s[2] ? ROWS[s[0]] : COLS[s[1]];
    }

    static String classOf(int[] s) {
        return (s[0] == s[2] ? s[0] == MAIN_ROW : s[1] == MAIN_COL) ? "primary" : "residential";
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The street segment nearest to a point, measured to its midpoint and ends. */
    static int[] nearestSegment(double lat, double lon) {
        int[] best = null;
        double bestD = Double.MAX_VALUE;
        for (int[] s : SEGMENTS) {
            for (double f = 0; f <= 1.0; f += 0.25) {
                double d = distance(lat, lon, latOf(s[0] + (s[2] - s[0]) * f), lonOf(s[1] + (s[3] - s[1]) * f));
                if (d < bestD) {
                    bestD = d;
                    best = s;
                }
            }
        }
        return best;
    }

    // ---- geocoding

    private JSONObject geocode(String kind, Map<String, String> q) throws Exception {
        JSONArray results = new JSONArray();
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 5;
        if (kind.equals("reverse")) {
            double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
            String street = streetOf(nearestSegment(lat, lon));
            // The result repeats the queried point rather than the position of the street it
            // found, unlike Geoapify reverse geocoding, which returns the matched address's own
            // coordinates.
            results.put(new JSONObject().put("lat", lat).put("lon", lon).put("street", street).put("name", street)
                    .put("address_line1", street).put("formatted", street + ", " + TOWN));
            return new JSONObject().put("results", results);
        }
        String text = q.containsKey("text") ? q.get("text").trim().toLowerCase(Locale.ROOT) : "";
        ArrayList<JSONObject> found = new ArrayList<JSONObject>();
        for (Object[] p : PLACES) {
            String name = (String) p[0];
            if (!text.isEmpty() && name.toLowerCase(Locale.ROOT).contains(text)) {
                double row = (Double) p[1], col = (Double) p[2];
                String street = streetOf(nearestSegment(latOf(row), lonOf(col)));
                found.add(new JSONObject().put("lat", latOf(row)).put("lon", lonOf(col)).put("name", name)
                        .put("street", street).put("address_line1", name).put("formatted", name + ", " + street + ", " + TOWN));
            }
        }
        String[][] streets = {ROWS, COLS};
        for (int dir = 0; dir < 2; dir++) {
            for (int i = 0; i < streets[dir].length; i++) {
                String name = streets[dir][i];
                if (!text.isEmpty() && name.toLowerCase(Locale.ROOT).contains(text)) {
                    double lat = dir == 0 ? latOf(i) : latOf((ROWS.length - 1) / 2.0);
                    double lon = dir == 0 ? lonOf((COLS.length - 1) / 2.0) : lonOf(i);
                    found.add(new JSONObject().put("lat", lat).put("lon", lon).put("name", name).put("street", name)
                            .put("address_line1", name).put("formatted", name + ", " + TOWN));
                }
            }
        }
        // "bias=proximity:lon,lat" puts the nearest matches first.
        String bias = q.get("bias");
        if (bias != null && bias.startsWith("proximity:")) {
            String[] ll = bias.substring("proximity:".length()).split(",");
            final double bLon = Double.parseDouble(ll[0]), bLat = Double.parseDouble(ll[1]);
            found.sort((a, b) -> Double.compare(distance(bLat, bLon, a.optDouble("lat"), a.optDouble("lon")),
                    distance(bLat, bLon, b.optDouble("lat"), b.optDouble("lon"))));
        }
        for (int i = 0; i < found.size() && i < limit; i++) {
            results.put(found.get(i));
        }
        return new JSONObject().put("results", results);
    }

    // ---- routing

    /** The shortest path along the streets between the crossings nearest to the two waypoints. */
    private JSONObject route(String waypoints) throws Exception {
        // Exactly two waypoints are taken, and three or more give 400 here, while Geoapify routes
        // through more than two. The mode parameter is never read, so every travel mode gets the
        // same street path.
        if (waypoints == null || waypoints.split("\\|").length != 2) return null;
        String[] a = waypoints.split("\\|")[0].split(","), b = waypoints.split("\\|")[1].split(",");
        double aLat = Double.parseDouble(a[0]), aLon = Double.parseDouble(a[1]);
        double bLat = Double.parseDouble(b[0]), bLon = Double.parseDouble(b[1]);
        int from = nearestCrossing(aLat, aLon), to = nearestCrossing(bLat, bLon);
        int n = ROWS.length * COLS.length;
        double[] dist = new double[n];
        int[] prev = new int[n];
        boolean[] done = new boolean[n];
        Arrays.fill(dist, Double.MAX_VALUE);
        Arrays.fill(prev, -1);
        dist[from] = 0;
        for (int k = 0; k < n; k++) {
            int u = -1;
            for (int i = 0; i < n; i++) if (!done[i] && (u < 0 || dist[i] < dist[u])) u = i;
            done[u] = true;
            for (int[] s : SEGMENTS) {
                int p = s[0] * COLS.length + s[1], o = s[2] * COLS.length + s[3];
                int v = p == u ? o : o == u ? p : -1;
                if (v < 0) continue;
                double d = dist[u] + distance(latOf(s[0]), lonOf(s[1]), latOf(s[2]), lonOf(s[3]));
                if (d < dist[v]) {
                    dist[v] = d;
                    prev[v] = u;
                }
            }
        }
        ArrayList<Integer> path = new ArrayList<Integer>();
        for (int v = to; v >= 0; v = prev[v]) path.add(0, v);
        // The line: start, the crossings, destination; GeoJSON points are [lon, lat].
        ArrayList<double[]> pts = new ArrayList<double[]>();
        pts.add(new double[] {aLat, aLon});
        for (int v : path) pts.add(new double[] {latOf(v / COLS.length), lonOf(v % COLS.length)});
        pts.add(new double[] {bLat, bLon});
        JSONArray coords = new JSONArray();
        double total = 0;
        for (int i = 0; i < pts.size(); i++) {
            coords.put(new JSONArray().put(pts.get(i)[1]).put(pts.get(i)[0]));
            if (i > 0) total += distance(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
        }
        JSONArray steps = new JSONArray();
        String first = path.size() > 1 ? streetBetween(path.get(0), path.get(1)) : ROWS[from / COLS.length];
        steps.put(step(0, "StartAt", "Head along " + first));
        String current = first;
        for (int i = 1; i + 1 < path.size(); i++) {
            String next = streetBetween(path.get(i), path.get(i + 1));
            if (next.equals(current)) continue;
            double[] p0 = pts.get(i), p1 = pts.get(i + 1), p2 = pts.get(i + 2);
            // The sign of the cross product of the two legs tells a left turn from a right one.
            double cross = (p1[1] - p0[1]) * (p2[0] - p1[0]) - (p1[0] - p0[0]) * (p2[1] - p1[1]);
            boolean left = cross > 0;
            steps.put(step(i + 1, left ? "TurnLeft" : "TurnRight", "Turn " + (left ? "left" : "right") + " onto " + next));
            current = next;
        }
        steps.put(step(pts.size() - 1, "DestinationReached", "You have arrived"));
        // Travel time is the distance divided by a fixed 11 m/s (about 40 km/h), whatever the mode
        // or road class; for example, 1100 m gives 100 s. Geoapify's times follow the road network
        // instead.
        JSONObject props = new JSONObject().put("distance", Math.round(total)).put("time", Math.round(total / 11.0))
                .put("legs", new JSONArray().put(new JSONObject().put("steps", steps)));
        JSONObject feature = new JSONObject().put("type", "Feature").put("properties", props)
                .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", coords));
        return new JSONObject().put("type", "FeatureCollection").put("features", new JSONArray().put(feature));
    }

    private static JSONObject step(int fromIndex, String type, String text) throws Exception {
        return new JSONObject().put("from_index", fromIndex)
                .put("instruction", new JSONObject().put("type", type).put("text", text));
    }

    private static int nearestCrossing(double lat, double lon) {
        int best = 0;
        for (int i = 1; i < ROWS.length * COLS.length; i++) {
            if (distance(lat, lon, latOf(i / COLS.length), lonOf(i % COLS.length))
                    < distance(lat, lon, latOf(best / COLS.length), lonOf(best % COLS.length))) best = i;
        }
        return best;
    }

    private static String streetBetween(int u, int v) {
        return u / COLS.length == v / COLS.length ? ROWS[u / COLS.length] : COLS[u % COLS.length];
    }

    // ---- tiles

    /** Web Mercator position of a point within tile (z, x, y), in units of extent. */
    static double[] tilePos(double lat, double lon, int z, int x, int y, double extent) {
        double n = Math.pow(2, z);
        double tx = (lon + 180.0) / 360.0 * n;
        double r = Math.toRadians(lat);
        double ty = (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * n;
        return new double[] {(tx - x) * extent, (ty - y) * extent};
    }

    private static boolean touches(double[] a, double[] b, double extent) {
        double m = extent * 0.1;
        return Math.max(a[0], b[0]) >= -m && Math.min(a[0], b[0]) <= extent + m
                && Math.max(a[1], b[1]) >= -m && Math.min(a[1], b[1]) <= extent + m;
    }

    private byte[] vectorTile(int z, int x, int y) throws IOException {
        int extent = 4096;
        Layer roads = new Layer("transportation", extent), names = new Layer("transportation_name", extent);
        Layer place = new Layer("place", extent);
        // Every street segment in the tile's reach is written at every zoom, whereas real vector
        // tiles leave out minor roads at low zooms.
        for (int[] s : SEGMENTS) {
            double[] a = tilePos(latOf(s[0]), lonOf(s[1]), z, x, y, extent);
            double[] b = tilePos(latOf(s[2]), lonOf(s[3]), z, x, y, extent);
            if (!touches(a, b, extent)) continue;
            int[] line = {2, (int) Math.round(a[0]), (int) Math.round(a[1]), (int) Math.round(b[0]), (int) Math.round(b[1])};
            roads.feature(line, "class", classOf(s));
            names.feature(line, "class", classOf(s), "name", streetOf(s));
        }
        double[] c = tilePos(latOf((ROWS.length - 1) / 2.0), lonOf((COLS.length - 1) / 2.0), z, x, y, extent);
        if (c[0] >= 0 && c[1] >= 0 && c[0] <= extent && c[1] <= extent) {
            place.feature(new int[] {1, (int) Math.round(c[0]), (int) Math.round(c[1])}, "class", "town", "name", TOWN);
        }
        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        for (Layer l : new Layer[] {roads, names, place}) {
            byte[] body = l.encode();
            tile.write(0x1A); // field 3, a layer
            varint(tile, body.length);
            tile.write(body);
        }
        return tile.toByteArray();
    }

    /** One layer of a Mapbox vector tile (version 2): string values only. */
    private static final class Layer {
        final String name;
        final int extent;
        final ArrayList<String> keys = new ArrayList<String>(), values = new ArrayList<String>();
        final ByteArrayOutputStream features = new ByteArrayOutputStream();

        Layer(String name, int extent) {
            this.name = name;
            this.extent = extent;
        }

        /** shape: {1, x, y} for a point, {2, x1, y1, x2, y2, ...} for a line; then key, value pairs. */
        void feature(int[] shape, String... tags) throws IOException {
            ByteArrayOutputStream f = new ByteArrayOutputStream(), t = new ByteArrayOutputStream(), g = new ByteArrayOutputStream();
            for (int i = 0; i < tags.length; i += 2) {
                if (!keys.contains(tags[i])) keys.add(tags[i]);
                if (!values.contains(tags[i + 1])) values.add(tags[i + 1]);
                varint(t, keys.indexOf(tags[i]));
                varint(t, values.indexOf(tags[i + 1]));
            }
            int points = (shape.length - 1) / 2;
            int px = 0, py = 0;
            for (int i = 0; i < points; i++) {
                if (i == 0) varint(g, 1 | (1 << 3)); // MoveTo, one point
                if (i == 1) varint(g, 2 | ((points - 1) << 3)); // LineTo, the rest
                int nx = shape[1 + 2 * i], ny = shape[2 + 2 * i];
                varint(g, zigzag(nx - px));
                varint(g, zigzag(ny - py));
                px = nx;
                py = ny;
            }
            f.write(0x12); // tags, packed
            varint(f, t.size());
            t.writeTo(f);
            f.write(0x18); // type
            varint(f, shape[0]);
            f.write(0x22); // geometry, packed
            varint(f, g.size());
            g.writeTo(f);
            features.write(0x12); // field 2, a feature
            varint(features, f.size());
            f.writeTo(features);
        }

        byte[] encode() throws IOException {
            ByteArrayOutputStream l = new ByteArrayOutputStream();
            l.write(0x78); // version = 2
            varint(l, 2);
            string(l, 0x0A, name);
            features.writeTo(l);
            for (String k : keys) string(l, 0x1A, k);
            for (String v : values) {
                ByteArrayOutputStream val = new ByteArrayOutputStream();
                string(val, 0x0A, v);
                l.write(0x22);
                varint(l, val.size());
                val.writeTo(l);
            }
            l.write(0x28); // extent
            varint(l, extent);
            return l.toByteArray();
        }
    }

    static int zigzag(int n) {
        return (n << 1) ^ (n >> 31);
    }

    static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    static void string(ByteArrayOutputStream out, int tag, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        out.write(tag);
        varint(out, b.length);
        out.write(b);
    }

    /** The streets drawn on a 256 px tile; dark styles get a dark ground. */
    private byte[] rasterTile(String style, int z, int x, int y) throws IOException {
        boolean dark = style.contains("dark") || style.equals("toner");
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(dark ? new Color(0x1E2226) : new Color(0xF2EFE9));
        g.fillRect(0, 0, 256, 256);
        for (int[] s : SEGMENTS) {
            double[] a = tilePos(latOf(s[0]), lonOf(s[1]), z, x, y, 256);
            double[] b = tilePos(latOf(s[2]), lonOf(s[3]), z, x, y, 256);
            if (!touches(a, b, 256)) continue;
            boolean primary = classOf(s).equals("primary");
            g.setColor(dark ? (primary ? new Color(0x8A8F94) : new Color(0x50565C)) : (primary ? new Color(0xF4C55A) : Color.WHITE));
            g.setStroke(new BasicStroke(Math.max(1f, (primary ? 6f : 4f) * (float) Math.pow(2, z - 16))));
            g.drawLine((int) Math.round(a[0]), (int) Math.round(a[1]), (int) Math.round(b[0]), (int) Math.round(b[1]));
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    // ---- HTTP

    private static Map<String, String> parseQuery(String raw) throws IOException {
        HashMap<String, String> out = new HashMap<String, String>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return out;
    }

    private static void sendJson(OutputStream ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json", body.toString().getBytes("UTF-8"));
    }

    private static void send(OutputStream ex, int code, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        ex.write(head.getBytes("UTF-8"));
        ex.write(body);
        ex.flush();
    }
}
