/*
 * Stand-in for the vendor's licence and revocation server (api.vendor.example). It listens on
 * this machine's loopback only and refuses every request: HTTP 403 with
 * {"error":"refused"}. Nothing is ever activated, renewed, linked or upgraded through it, and no
 * revocation list is served. start(context) points the app's "vendorApi" setting at it.
 */
package cc.mibevo.dashforge.stubs;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class LicenceServerStub {
    private final HttpServer server;

    private LicenceServerStub(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on a free loopback port and points the app at it. */
    public static LicenceServerStub start(Context ctx) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", LicenceServerStub::refuse);
        s.start();
        LicenceServerStub stub = new LicenceServerStub(s);
        ctx.getSharedPreferences("dashforge", 0).edit().putString("vendorApi", stub.baseUrl()).commit();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void refuse(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        while (in.read() >= 0) {
            // the request is read to its end and dropped
        }
        byte[] body = "{\"error\":\"refused\",\"message\":\"refused by the licence server\"}".getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(403, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
