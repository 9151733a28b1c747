/*
 * Sends one dashboard to the HUD device. It reads the file, bundles it into one JSON object with
 * that dashboard's alert and source preferences, speed layouts and shift points, and sends the
 * result as numbered pieces through ReportingService.sendPacket. Every piece goes out twice. The
 * send is skipped if the same content reached the same peer within ten minutes.
 * ReportingService.cache is shared across tasks and guarded by synchronizing on it, and a newer
 * statusSeq aborts this task mid-send. reportStatus is always called at the end.
 */
package unnamed;

import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public final class HudSendTask implements Runnable {
    public final ReportingService sender;
    public final String path;
    public final int channel;
    public final int statusCode;

    public HudSendTask(ReportingService sender, String path, int channel, int statusCode) {
        this.sender = sender;
        this.path = path;
        this.channel = channel;
        this.statusCode = statusCode;
    }

    @Override
    public void run() {
        final ReportingService s = sender;
        final String path = this.path;
        // A null payload means nothing is sent, but the status is still reported.
        byte[] payload = null;
        try {
            String json;
            if (path.startsWith("")) {
                byte[] bytes = null;
                String prefix = DashStore.sourcePrefix(path);
                if ("".equals(prefix) || "".equals(prefix)) {
                    FileInputStream in = null;
                    try {
                        in = DashStore.openDashFile(DashStore.fileFor(s.context, path), DashStore.stripSourcePrefix(path));
                        // The read is given a limit of 5,337,432 bytes.
                        bytes = DashStore.readLimited(s.context, in, 5_337_432L);
                    } catch (Throwable ignored) {
                        // Reported below as an unreadable file.
                    } finally {
                        DashStore.closeQuietly(in);
                    }
                }
                // Any failure to open or read leaves bytes null; the IOException hands that case
                // to the outer catch for logging.
                if (bytes == null) throw new IOException("unreadable");
                json = new String(bytes, "UTF-8");
            } else {
                json = AlertConfig.sanitizeLayoutJson(DashStore.readDashboardText(s.context, path));
            }
            // A layout over 1,000,000 characters is logged and leaves payload null.
            if (json.length() > 1_000_000) {
                DiagnosticLog.log("", path + " is too big to send to the HUD device (" + json.length() + " chars)");
            } else {
                org.json.JSONObject alerts = new org.json.JSONObject();
                org.json.JSONObject sources = new org.json.JSONObject();
                String chPrefix = "dashch|" + path + "|";
                String suPrefix = "dashchsu|" + path + "|";
                // Only string values are copied. With path "a", the key "dashch|a|rpm" becomes
                // alerts["rpm"] and "dashchsu|a|rpm" becomes sources["rpm"].
                for (java.util.Map.Entry e : DashPrefs.dashPrefs(s.context).getAll().entrySet()) {
                    String k = (String) e.getKey();
                    Object v = e.getValue();
                    if (!(v instanceof String)) continue;
                    if (k.startsWith(chPrefix)) alerts.put(k.substring(chPrefix.length()), v);
                    else if (k.startsWith(suPrefix)) sources.put(k.substring(suPrefix.length()), v);
                }
                org.json.JSONObject speedLayouts = new org.json.JSONObject();
                org.json.JSONObject speedShifts = new org.json.JSONObject();
                // Modes 0 to 7 with no layout, and buckets 0 to 3 with a negative rpm, are left
                // out.
                for (int mode = 0; mode < 8; mode++) {
                    String layout = DashPrefs.getSpeedCell(mode, s.context, path);
                    if (layout != null) speedLayouts.put(String.valueOf(mode), layout);
                }
                for (int bucket = 0; bucket < 4; bucket++) {
                    int rpm = DashPrefs.getSpeedShift(bucket, s.context, path);
                    if (rpm >= 0) speedShifts.put(String.valueOf(bucket), rpm);
                }
                org.json.JSONObject bundle = new org.json.JSONObject();
                boolean signed = path.startsWith("");
                bundle.put(signed ? "signed" : "", json);
                bundle.put("", alerts);
                bundle.put("", sources);
                // Empty layout and shift objects are omitted from the bundle entirely.
                if (speedLayouts.length() > 0) bundle.put("", speedLayouts);
                if (speedShifts.length() > 0) bundle.put("ss", speedShifts);
                payload = bundle.toString().getBytes("UTF-8");
                // This is a separate byte limit, because UTF-8 encoding and the added preferences
                // can make the encoded bundle larger than the character count checked earlier.
                if (payload.length > 1_065_536) {
                    DiagnosticLog.log("", path + " is too big to send to the HUD device (" + payload.length + "");
                    payload = null;
                }
            }
        } catch (Throwable t) {
            Utils.logThrowable(t, Utils.newBuilderTriple("can't read ", path, " to send: "), "");
            payload = null;
        }
        // The label lets any stage leave the send and fall through to reportStatus.
        send:
        if (payload != null) {
            byte[] name;
            try {
                name = path.getBytes("UTF-8");
            } catch (Throwable t) {
                break send;
            }
            CRC32 crc = new CRC32();
            crc.update(payload);
            // The checksum marks this exact content, both in every packet header and in the cache
            // key.
            long checksum = crc.getValue();
            InetAddress peer;
            // A peer counts only if a reply came within the last 6 seconds; a null peer neither
            // suppresses this send nor gets recorded.
            if (SystemClock.elapsedRealtime() - s.lastReplyTime < 6000L) {
                peer = s.targetAddress;
            } else {
                peer = null;
            }
            // Changing the content or the peer changes the key, so the send goes out again.
            String cacheKey = path + "|" + checksum + "|" + peer;
            synchronized (ReportingService.cache) {
                Long sentAt = (Long) ReportingService.cache.get(cacheKey);
                // The same content already reached this peer recently.
                if (peer != null && sentAt != null && SystemClock.elapsedRealtime() - sentAt < 600000L) {
                    break send;
                }
            }
            CopyOnWriteArrayList listeners = SpeedReading.listeners;
            // This is a ceiling division; for example, 2,500 bytes gives (2500+1199)/1200 = 3
            // pieces of 1,200, 1,200 and 100 bytes.
            int pieces = (payload.length + 1199) / 1200;
            // Every piece is sent twice.
            for (int round = 0; round < 2; round++) {
                for (int piece = 0; piece < pieces; piece++) {
                    // Checked before every piece, so a newer task taking statusSeq, the service
                    // stopping or the socket closing stops the send at once.
                    if (channel != ReportingService.statusSeq || !s.running || s.socket == null) {
                        break send;
                    }
                    int start = piece * 1200;
                    int len = Math.min(1200, payload.length - start);
                    // Header: 0xFFFF marker, CRC32, piece count, piece index, name length; then name and data.
                    byte[] packet = new byte[name.length + 11 + len];
                    packet[0] = -1;
                    packet[1] = -1;
                    packet[2] = (byte) (checksum >>> 24);
                    packet[3] = (byte) (checksum >>> 16);
                    packet[4] = (byte) (checksum >>> 8);
                    packet[5] = (byte) checksum;
                    // The piece count and piece index are written big-endian in two bytes each,
                    // after the low 32 bits of the checksum.
                    packet[6] = (byte) (pieces >> 8);
                    packet[7] = (byte) pieces;
                    packet[8] = (byte) (piece >> 8);
                    packet[9] = (byte) piece;
                    packet[10] = (byte) name.length;
                    System.arraycopy(name, 0, packet, 11, name.length);
                    System.arraycopy(payload, start, packet, name.length + 11, len);
                    byte[] frame = SpeedReading.buildSimplePacket((byte) 84, packet);
                    InetAddress target = s.targetAddress;
                    // The direct flag is worked out again for each piece, because the target and
                    // the reply time can change while pieces are going out.
                    boolean direct = target != null && SystemClock.elapsedRealtime() - s.lastReplyTime < 6000L;
                    s.sendPacket(frame, target, direct, 1);
                    // After every fourth piece the loop pauses for 2 ms to pace the sends.
                    if (piece % 4 == 3) {
                        try {
                            Thread.sleep(2L);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            // The send is recorded only after both rounds finish and only for a known peer.
            if (peer != null) {
                synchronized (ReportingService.cache) {
                    ReportingService.cache.put(cacheKey, SystemClock.elapsedRealtime());
                }
            }
            DiagnosticLog.log("",
                    Utils.newBuilderTriple("sent ", path, " to the HUD device (").append(payload.length).append("").append(pieces)
                    .append(" pieces \u00d72)").toString());
        }
        s.reportStatus(channel, statusCode, path);
    }

}
