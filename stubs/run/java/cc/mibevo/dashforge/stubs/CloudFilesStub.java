/*
 * Stand-in for the cloud file service (api.sync.example, with its web page at
 * files.cloudsync.example). It listens on this machine's loopback only and keeps the files it is
 * sent in a folder, each upload as a new version: PUT, GET and DELETE /v1/sync/item/<kind>/<name>,
 * GET /v1/sync/manifest (the latest version of each file, and the storage used),
 * GET /v1/sync/versions/<kind>/<name>, and POST /v1/web/code, which hands out a code that
 * GET /web?code=<code> accepts for a plain listing. start(context, folder) points the app's
 * "syncApi" setting at it.
 */
package cc.mibevo.dashforge.stubs;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CloudFilesStub {
    /** The storage allowance reported with the manifest. */
    public static final long ALLOWANCE = 100L * 1024 * 1024;

    private final HttpServer server;
    private final File folder;
    // "kind/name" -> its versions, oldest first
    private final LinkedHashMap<String, ArrayList<Version>> items = new LinkedHashMap<String, ArrayList<Version>>();
    private final HashSet<String> webCodes = new HashSet<String>();
    private final SecureRandom random = new SecureRandom();

    private static final class Version {
        final int number;
        final String hash;
        final long size;
        final long updated;
        final File file;

        Version(int number, String hash, long size, long updated, File file) {
            this.number = number;
            this.hash = hash;
            this.size = size;
            this.updated = updated;
            this.file = file;
        }
    }

    private CloudFilesStub(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    /** Starts the stand-in on a free loopback port, keeping its files in folder. */
    public static CloudFilesStub start(Context ctx, File folder) throws IOException {
        folder.mkdirs();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        CloudFilesStub stub = new CloudFilesStub(s, folder);
        s.createContext("/", stub::handle);
        s.start();
        ctx.getSharedPreferences("dashforge", 0).edit().putString("syncApi", stub.baseUrl()).commit();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        try {
            synchronized (this) {
                if (path.equals("/v1/sync/manifest") && method.equals("GET")) {
                    send(ex, 200, manifest(query.get("kinds")));
                } else if (path.startsWith("/v1/sync/item/")) {
                    item(ex, method, key(path.substring("/v1/sync/item/".length())), body, query);
                } else if (path.startsWith("/v1/sync/versions/") && method.equals("GET")) {
                    versions(ex, key(path.substring("/v1/sync/versions/".length())));
                } else if (path.equals("/v1/web/code") && method.equals("POST")) {
                    String code = String.format("%06d", random.nextInt(1000000));
                    webCodes.add(code);
                    send(ex, 200, new JSONObject().put("code", code).put("url", baseUrl() + "/web"));
                } else if (path.equals("/web") && method.equals("GET") && webCodes.contains(query.get("code"))) {
                    StringBuilder list = new StringBuilder();
                    for (Map.Entry<String, ArrayList<Version>> e : items.entrySet()) {
                        Version last = latest(e.getValue());
                        list.append(e.getKey()).append('\t').append(last.number).append('\t').append(last.size).append('\n');
                    }
                    sendBytes(ex, 200, "text/plain", list.toString().getBytes("UTF-8"));
                } else {
                    send(ex, 404, new JSONObject().put("error", "not_found"));
                }
            }
        } catch (Exception e) {
            sendBytes(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private JSONObject manifest(String kinds) throws Exception {
        HashSet<String> wanted = new HashSet<String>();
        if (kinds != null) {
            for (String k : kinds.split(",")) {
                wanted.add(k);
            }
        }
        JSONArray list = new JSONArray();
        long used = 0;
        for (Map.Entry<String, ArrayList<Version>> e : items.entrySet()) {
            String[] kn = e.getKey().split("/", 2);
            for (Version v : e.getValue()) {
                used += v.size;
            }
            if (!wanted.isEmpty() && !wanted.contains(kn[0])) {
                continue;
            }
            Version last = latest(e.getValue());
            list.put(new JSONObject().put("kind", kn[0]).put("name", kn[1]).put("id", kn[0])
                    .put("version", last.number).put("hash", last.hash).put("size", last.size)
                    .put("updated", last.updated).put("device", "this machine"));
        }
        return new JSONObject().put("items", list)
                .put("usage", new JSONObject().put("bytes", used).put("allowance", ALLOWANCE));
    }

    private void item(HttpExchange ex, String method, String key, byte[] body, Map<String, String> query) throws Exception {
        ArrayList<Version> versions = items.get(key);
        if (method.equals("PUT")) {
            int current = versions == null ? 0 : latest(versions).number;
            String base = query.get("base");
            // An upload made from an older version than the one stored is a conflict.
            if (base != null && Integer.parseInt(base) != current) {
                send(ex, 409, new JSONObject().put("error", "conflict").put("version", current));
                return;
            }
            if (versions == null) {
                versions = new ArrayList<Version>();
                items.put(key, versions);
            }
            int number = current + 1;
            File file = new File(folder, key.replace('/', '_') + "." + number);
            Files.write(file.toPath(), body);
            String hash = sha256(body);
            versions.add(new Version(number, hash, body.length, System.currentTimeMillis(), file));
            send(ex, 200, new JSONObject().put("version", number).put("hash", hash).put("pruned", new JSONArray()));
        } else if (versions == null) {
            send(ex, 404, new JSONObject().put("error", "not_found"));
        } else if (method.equals("GET")) {
            Version chosen = latest(versions);
            String wanted = query.get("version");
            if (wanted != null) {
                chosen = null;
                for (Version v : versions) {
                    if (v.number == Integer.parseInt(wanted)) {
                        chosen = v;
                    }
                }
                if (chosen == null) {
                    send(ex, 404, new JSONObject().put("error", "no_such_version"));
                    return;
                }
            }
            sendBytes(ex, 200, "application/octet-stream", Files.readAllBytes(chosen.file.toPath()));
        } else if (method.equals("DELETE")) {
            for (Version v : versions) {
                v.file.delete();
            }
            items.remove(key);
            send(ex, 200, new JSONObject().put("deleted", key));
        } else {
            send(ex, 405, new JSONObject().put("error", "method"));
        }
    }

    private void versions(HttpExchange ex, String key) throws Exception {
        ArrayList<Version> versions = items.get(key);
        if (versions == null) {
            send(ex, 404, new JSONObject().put("error", "not_found"));
            return;
        }
        JSONArray list = new JSONArray();
        for (int i = versions.size() - 1; i >= 0; i--) {
            Version v = versions.get(i);
            list.put(new JSONObject().put("version", v.number).put("updated", v.updated).put("size", v.size).put("hash", v.hash));
        }
        send(ex, 200, new JSONObject().put("versions", list));
    }

    private static Version latest(ArrayList<Version> versions) {
        return versions.get(versions.size() - 1);
    }

    /** "<kind>/<url-encoded name>" to "kind/name". */
    private static String key(String rest) throws Exception {
        int slash = rest.indexOf('/');
        if (slash <= 0) {
            throw new IllegalArgumentException("no kind/name in " + rest);
        }
        return rest.substring(0, slash) + "/" + URLDecoder.decode(rest.substring(slash + 1).replace("+", "%2B"), "UTF-8");
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        sendBytes(ex, code, "application/json", body.toString().getBytes("UTF-8"));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
