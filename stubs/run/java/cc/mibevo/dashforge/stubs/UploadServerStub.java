/*
 * Stand-in for the event upload server that the event transport's CCT backend posts its batches
 * to. It listens on this machine's loopback only and takes POST /log/batch: a JSON batch
 * {"logRequest": [{"logSourceName", "logEvent": [{"eventTimeMs", "sourceExtension" (Base64) or
 * "sourceExtensionJsonProto3", ...}]}]}. It decodes each event and keeps it, and answers with
 * {"nextRequestWaitMillis"}, the wait it asks for before the next batch; a batch it can't decode
 * gets 400, another method 405. start(context) points the app's "eventUploadUrl" setting at it.
 */
package cc.mibevo.dashforge.stubs;

import android.content.Context;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public final class UploadServerStub {
    /** One event as the server decoded it. */
    public static final class Received {
        public final String source;
        public final long eventTimeMs;
        public final byte[] payload;

        Received(String source, long eventTimeMs, byte[] payload) {
            this.source = source;
            this.eventTimeMs = eventTimeMs;
            this.payload = payload;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();
    /** The wait the server asks the app to keep before its next batch. */
    public volatile long nextRequestWaitMillis;

    private UploadServerStub(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on a free loopback port and points the app's event upload at it. */
    public static UploadServerStub start(Context ctx) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        UploadServerStub stub = new UploadServerStub(s);
        s.createContext("/log/batch", stub::handle);
        s.start();
        ctx.getSharedPreferences("dashforge", 0).edit().putString("eventUploadUrl", "http://"
                + s.getAddress().getAddress().getHostAddress() + ":" + s.getAddress().getPort() + "/log/batch").commit();
        return stub;
    }

    /** The events received so far, in the order they came. */
    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        for (int b; (b = in.read()) >= 0; ) {
            body.write(b);
        }
        int code = 405;
        String answer = "{\"error\":\"POST a batch\"}";
        if ("POST".equals(ex.getRequestMethod())) {
            try {
                List<Received> batch = new ArrayList<>();
                JSONArray requests = new JSONObject(body.toString("UTF-8")).getJSONArray("logRequest");
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject request = requests.getJSONObject(i);
                    JSONArray events = request.getJSONArray("logEvent");
                    for (int j = 0; j < events.length(); j++) {
                        JSONObject e = events.getJSONObject(j);
                        byte[] payload = e.has("sourceExtension") ? Base64.decode(e.getString("sourceExtension"), 0)
                                : e.getString("sourceExtensionJsonProto3").getBytes("UTF-8");
                        batch.add(new Received(request.getString("logSourceName"), e.getLong("eventTimeMs"), payload));
                    }
                }
                synchronized (this) {
                    received.addAll(batch);
                }
                code = 200;
                answer = "{\"nextRequestWaitMillis\":" + nextRequestWaitMillis + "}";
            } catch (JSONException | IllegalArgumentException e) {
                code = 400;
                answer = "{\"error\":\"bad batch\"}";
            }
        }
        byte[] out = answer.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        OutputStream o = ex.getResponseBody();
        o.write(out);
        o.close();
    }
}
