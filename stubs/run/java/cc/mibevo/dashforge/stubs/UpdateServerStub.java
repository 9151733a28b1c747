/*
 * Stand-in for the app's update server (updates.example). It listens on this machine's loopback
 * only and serves GET /app/latest.json: the manifest of the newest release published to it
 * (versionName, versionCode, notes by language, and the APK's address on releases.example), or
 * 404 while nothing is published. start(context) points the app's "updateUrl" setting at it.
 */
package cc.mibevo.dashforge.stubs;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

public final class UpdateServerStub {
    private final HttpServer server;
    private volatile String manifest;

    private UpdateServerStub(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on a free loopback port and points the app's update check at it. */
    public static UpdateServerStub start(Context ctx) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        UpdateServerStub stub = new UpdateServerStub(s);
        s.createContext("/", stub::handle);
        s.start();
        ctx.getSharedPreferences("dashforge", 0).edit().putString("updateUrl", stub.baseUrl() + "/app/latest.json").commit();
        return stub;
    }

    /** Publishes a release; the manifest names its APK as releases.example serves it. */
    public void publish(String versionName, int versionCode, Map<String, String> notes) {
        try {
            JSONObject root = new JSONObject();
            root.put("versionName", versionName);
            root.put("versionCode", versionCode);
            root.put("notes", new JSONObject(notes));
            root.put("apk", "https://releases.example/download/App-" + versionName + ".apk");
            manifest = root.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        while (in.read() >= 0) {
            // the request body is read to its end and dropped
        }
        String current = manifest;
        boolean found = "GET".equals(ex.getRequestMethod()) && "/app/latest.json".equals(ex.getRequestURI().getPath())
                && current != null;
        byte[] body = (found ? current : "{\"error\":\"not found\"}").getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(found ? 200 : 404, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
