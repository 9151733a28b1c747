/*
 * Stand-in for the language pack server (lang.example). It listens on this machine's loopback
 * only and serves GET /i18n/v1/<name> from a folder: index.json (the list of packs) and the
 * <tag>.dfl pack files put there, or 404 for a name the folder doesn't hold. It signs nothing,
 * so the app accepts only packs that carry a valid signature already. start(context, folder)
 * points the app's "langUrl" setting at it.
 */
package cc.mibevo.dashforge.stubs;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class LanguageServerStub {
    private final HttpServer server;
    private final File folder;

    private LanguageServerStub(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    /** Starts the stand-in on a free loopback port, serving folder, and points the app at it. */
    public static LanguageServerStub start(Context ctx, File folder) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        LanguageServerStub stub = new LanguageServerStub(s, folder);
        s.createContext("/", stub::handle);
        s.start();
        ctx.getSharedPreferences("dashforge", 0).edit().putString("langUrl", stub.baseUrl() + "/i18n/v1/").commit();
        return stub;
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
        String path = ex.getRequestURI().getPath();
        String name = path.startsWith("/i18n/v1/") ? path.substring("/i18n/v1/".length()) : "";
        File file = new File(folder, name);
        // Only plain names inside the folder are served.
        boolean found = "GET".equals(ex.getRequestMethod()) && name.matches("[A-Za-z0-9._-]+")
                && !name.startsWith(".") && file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(found ? 200 : 404, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
