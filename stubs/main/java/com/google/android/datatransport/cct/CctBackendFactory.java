/*
 * Stand-in for the event transport library's CCT backend factory (the library is not on Maven
 * Central). The backend it makes adds nothing to an event before it is stored. send writes a
 * batch as the first commit's log request classes (BatchedLogRequest, LogRequest2, LogEvent,
 * ClientInfoData) in JSON through its JsonEncoder, posts it to the endpoint that the context's
 * extras name, or to the "eventUploadUrl" setting where one is set, and reads the wait that the
 * server asks for with LogResponse.
 */
package com.google.android.datatransport.cct;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.AndroidClientInfo;
import unnamed.BackendContext;
import unnamed.BackendResponse;
import unnamed.BatchedLogRequest;
import unnamed.ClientInfoData;
import unnamed.ClientInfoEncoder;
import unnamed.DashPrefs;
import unnamed.DataSource;
import unnamed.EncoderDispatch;
import unnamed.EventInternal;
import unnamed.FieldDescriptor2;
import unnamed.InstallStatus;
import unnamed.JsonEncoder;
import unnamed.LogEvent;
import unnamed.LogRequest2;
import unnamed.LogRequestEncoder;
import unnamed.LogResponse;
import unnamed.PrimitiveWriter;
import unnamed.QosTier;
import unnamed.Transport;
import unnamed.TransportBackend;
import unnamed.ValueWriter;

public class CctBackendFactory {
    public CctBackendFactory() {
    }

    public TransportBackend create(final BackendContext context) {
        return new TransportBackend() {
            @Override
            public EventInternal decorate(EventInternal event) {
                return event;
            }

            @Override
            public BackendResponse send(List<EventInternal> events, byte[] extras) {
                return post(context, encode(context, events), endpoint(context.context, extras));
            }
        };
    }

    /** The "eventUploadUrl" setting, else the endpoint in the extras "1$<endpoint>\<suffix>". */
    static String endpoint(Context context, byte[] extras) {
        // Unlike the real backend, which posts to a built-in default endpoint when the extras name
        // none, this stub has no default: with no setting and null or unmatched extras it returns
        // null, and post then reports FATAL_ERROR.
        String set = DashPrefs.dashPrefs(context).getString("eventUploadUrl", null);
        if (set != null || extras == null) {
            return set;
        }
        String s = new String(extras, StandardCharsets.UTF_8);
        int end = s.indexOf('\\');
        return s.startsWith("1$") && end > 2 ? s.substring(2, end) : null;
    }

    /** One log request per transport name, each with its events in stored order. */
    static String encode(BackendContext context, List<EventInternal> events) {
        LinkedHashMap<String, ArrayList<LogEvent>> bySource = new LinkedHashMap<>();
        for (EventInternal e : events) {
            boolean json = "json".equals(e.encodedPayload.encoding.name);
            byte[] payload = e.encodedPayload.bytes;
            long offset = TimeZone.getDefault().getOffset(e.eventMillis) / 1000;
            bySource.computeIfAbsent(e.transportName, k -> new ArrayList<>()).add(new LogEvent(e.eventMillis, e.code,
                    e.uptimeMillis, json ? null : payload, json ? new String(payload, StandardCharsets.UTF_8) : null,
                    offset, null));
        }
        Locale locale = Locale.getDefault();
        // The real backend builds client info from metadata that its decorate step puts on each
        // event, including mobile country and network code, app build and network type; here it is
        // read from Build at send time, with those fields left null.
        ClientInfoData client = new ClientInfoData(null, new AndroidClientInfo(Build.VERSION.SDK_INT, Build.MODEL,
                Build.HARDWARE, Build.DEVICE, Build.PRODUCT, Build.ID, Build.MANUFACTURER, Build.FINGERPRINT,
                locale.getLanguage(), locale.getCountry(), null, null));
        ArrayList<LogRequest2> requests = new ArrayList<>();
        for (String source : bySource.keySet()) {
            requests.add(new LogRequest2(context.wallClock.now(), context.monotonicClock.now(), client, null, source,
                    bySource.get(source), QosTier.DEFAULT));
        }
        HashMap<Class<?>, DataSource> encoders = new HashMap<>();
        encoders.put(BatchedLogRequest.class, LogRequestEncoder.instance);
        encoders.put(ClientInfoData.class, ClientInfoEncoder.INSTANCE);
        encoders.put(LogRequest2.class, (o, w) -> {
            LogRequest2 r = (LogRequest2) o;
            fields((ValueWriter) w, "requestTimeMs", r.requestTimeMs, "requestUptimeMs", r.requestUptimeMs,
                    "clientInfo", r.clientInfo, "logSource", r.logSource, "logSourceName", r.logSourceName,
                    "logEvent", r.logEvents, "qosTier", r.qosTier);
        });
        encoders.put(LogEvent.class, (o, w) -> {
            LogEvent e = (LogEvent) o;
            fields((ValueWriter) w, "eventTimeMs", e.eventTimeMs, "eventCode", e.eventCode, "eventUptimeMs",
                    e.eventUptimeMs, "sourceExtension", e.sourceExtension, "sourceExtensionJsonProto3",
                    e.sourceExtensionJsonProto3, "timezoneOffsetSeconds", e.timezoneOffsetSeconds,
                    "networkConnectionInfo", e.networkConnectionInfo);
        });
        encoders.put(AndroidClientInfo.class, (o, w) -> {
            AndroidClientInfo a = (AndroidClientInfo) o;
            fields((ValueWriter) w, "sdkVersion", a.sdkVersion, "model", a.model, "hardware", a.hardware,
                    "device", a.device, "product", a.product, "osBuild", a.osBuild, "manufacturer", a.manufacturer,
                    "fingerprint", a.fingerprint, "locale", a.locale, "country", a.country, "mccMnc", a.mccMnc,
                    "applicationBuild", a.applicationBuild);
        });
        HashMap<Class<?>, Transport> values = new HashMap<>();
        values.put(String.class, (o, w) -> ((PrimitiveWriter) w).addString((String) o));
        values.put(Boolean.class, (o, w) -> ((PrimitiveWriter) w).addBoolean((Boolean) o));
        StringWriter out = new StringWriter();
        try {
            JsonEncoder json = new JsonEncoder(new BufferedWriter(out), new HashMap(encoders), new HashMap(values),
                    new EncoderDispatch(0), true);
            json.writeValue(new BatchedLogRequest(requests));
            json.writer.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private static void fields(ValueWriter w, Object... nameValue) throws IOException {
        for (int i = 0; i < nameValue.length; i += 2) {
            w.writeObject(FieldDescriptor2.of((String) nameValue[i]), nameValue[i + 1]);
        }
    }

    /**
     * Posts the batch. 200 is sent, with the server's wait; 400 refuses the payload; 404, a
     * server error or no answer is transient; any other answer, or no endpoint, is fatal.
     */
    static BackendResponse post(BackendContext context, String body, String endpoint) {
        if (endpoint == null) {
            return new BackendResponse(InstallStatus.FATAL_ERROR, -1);
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
            c.setConnectTimeout(30000);
            c.setReadTimeout(40000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            // The real backend gzips the request body and sets a Content-Encoding header; this
            // stub posts the JSON uncompressed.
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStreamWriter w = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8)) {
                w.write(body);
            }
            int code = c.getResponseCode();
            if (code == 200) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    return new BackendResponse(InstallStatus.OK, LogResponse.parseJson(r).nextRequestWaitMillis);
                }
            }
            InstallStatus status = code == 400 ? InstallStatus.INVALID_PAYLOAD
                    : code == 404 || code >= 500 ? InstallStatus.TRANSIENT_ERROR : InstallStatus.FATAL_ERROR;
            return new BackendResponse(status, -1);
        } catch (IOException e) {
            return new BackendResponse(InstallStatus.TRANSIENT_ERROR, -1);
        }
    }
}
