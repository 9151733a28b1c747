/*
 * Receives the head unit's UDP telemetry and turns each packet into work posted on the main
 * Handler for a TelemetryListener. checkPairing decodes a packet with the pairing key and returns
 * its payload length, and handlePacket parses packets that start with 0xA5 0x5A by their type
 * byte. Data frames and heartbeats feed link-health messages and relay statistics, and other types
 * carry status text, the active dashboard, dashboard file chunks, GPS and lap samples. Every
 * packet that gets past its header checks records its sender through rememberSender, which in turn
 * runs pruneAndSend to pick a send target and answer senders with signed status packets. start3
 * launches the threads and stop tears them down, while the per-packet counters, caches and sender
 * map are plain fields with no locking in this class.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import org.json.JSONObject;

import cc.mibevo.dashforge.InstallIds;

public final class HudReceiver {
    /**
     * Read by describeBindError: a count above zero means a receiver in this process already holds
     * the port, so no other app is looked up.
     */
    public static final AtomicInteger activeCount = new AtomicInteger();
    /**
     * Elapsed-realtime of the last accepted head-unit GPS message, starting at -2^62 so that now
     * minus it is far above every threshold used here without overflowing a long; postMotion stays
     * silent while it is under 3000 ms old.
     */
    public static volatile long lastGpsTimeMs = -4611686018427387904L;

    /**
     * Makes a second start3 return at once until stop clears it.
     */
    public volatile boolean started;
    /**
     * pruneAndSend sends status packets through this socket, and stop closes it.
     */
    public volatile DatagramSocket socket;
    /**
     * Replaced whole, with zero or one address, by pruneAndSend at most once a second and never
     * changed in place, so a reader on another thread always sees a complete array.
     */
    public volatile InetSocketAddress[] sendTargets = new InetSocketAddress[0];
    public Context context;
    public WifiManager.MulticastLock multicastLock;
    public WifiManager.WifiLock wifiLock;
    public boolean wifiLockHeld;
    public Thread receiveThread;
    /**
     * Time of the last target selection; pruneAndSend sets it to 0 when it drops a sender, so the
     * next call selects again at once.
     */
    public long lastPruneMs;
    /**
     * lastSpeed and lastCourse hold the last pair postMotion posted, so that an unchanged pair is
     * not posted again.
     */
    public double lastSpeed = Double.NaN;
    public double lastCourse = Double.NaN;
    /**
     * Time of the last postMotion post that carried a course; speed-only posts wait 3 s after it.
     */
    public long lastCourseMs = -4611686018427387904L;

    /**
     * Cumulative count of packets that the decoder answered with -1; it only appears in the
     * warning log and is never reset.
     */
    public long unpairedPacketCount;
    /**
     * Set on the first packet seen without a pair code, so the "not paired" message is posted once
     * per such spell, not once per packet.
     */
    public boolean unpaired;

    /**
     * Data frames accepted so far; while it is zero, heartbeats post the link-alive message
     * instead of checking for lost ECU data.
     */
    public long frameCount;
    public long heartbeatCount;
    /**
     * Elapsed time of the last data frame, used for gap logging and for the 1500 ms lost-ECU test
     * on heartbeats.
     */
    public long lastFrameMs;
    /** Number of the last data frame taken, -1 until a numbered one arrives. */
    public long lastFrameSeq = -1L;
    /**
     * True from the first heartbeat that arrives 1.5 s after the last data frame until the next
     * data frame, so each message is posted once per transition.
     */
    public boolean ecuLost;
    /**
     * Address to {last heard, last status sent} times in elapsed ms; rememberSender clears the
     * whole map when a ninth sender appears, so it never holds more than 8.
     */
    public final HashMap<InetSocketAddress, long[]> senders = new HashMap<>();
    /** The slot and name of the dashboard the head unit is running right now, taken from its dash
     * messages. -1/"" until it says. */
    public volatile int activeSlot = -1;
    /**
     * Only names that match the dashboard-name pattern in handlePacket are stored; anything else
     * becomes "".
     */
    public volatile String activeDashName = "";

    /**
     * Relay statistics for the current 30 s window, fed only by data frames that carry a trailer.
     */
    public final TrackState stats = new TrackState();
    /**
     * Time of the last packet that decoded or was answered with -3; unpaired-packet warnings need
     * 3 s without one.
     */
    public long lastValidFrameMs = -4611686018427387904L;
    /**
     * Limits the unpaired-packet warning to one every 10 s.
     */
    public long lastWarnMs = -4611686018427387904L;
    public long gapCount;
    /**
     * Gaps are counted each time, but logged at most every 10 s.
     */
    public long lastGapLogMs;

    /** A dashboard file coming from the head unit, being reassembled. */
    public byte[][] dashChunks;
    /**
     * Counts distinct chunk slots filled, so it reaches the chunk total only when every slot holds
     * data.
     */
    public int dashChunksReceived;
    /**
     * Expected CRC32 of the joined file; a chunk with a different CRC, name or total starts a new
     * collection.
     */
    public long dashCrc;
    /**
     * Set to null whenever a finished transfer fails, so its next chunk starts a new collection.
     */
    public String dashName;
    /**
     * Set once all chunks are joined, so repeated chunks of the same transfer are ignored
     * afterwards.
     */
    public boolean dashComplete;
    public long unusedTimeMs;
    public String unusedName;

    /**
     * Cached and rebuilt only when the stored pair code changes.
     */
    public PairingDecoder pairingDecoder;
    /**
     * True while a lost- or missing-pairing message is showing; the first good packet clears it
     * and posts one recovery message.
     */
    public boolean pairingLost;

    /** Describes a failure to bind the UDP port 45654 in readable terms, naming the app that holds
     * the port when it can be found. */
    public static String describeBindError(Context context, Throwable e) {
        // String.valueOf turns a null message into "null", so the contains tests below just fail
        // and the generic text at the end is used.
        String msg = String.valueOf(e.getMessage()).toLowerCase(Locale.US);
        if (msg.contains("eaddrinuse") || msg.contains("address already in use")) {
            // Another receiver of this process still holds the port: there is no other app to name.
            if (HudReceiver.activeCount.get() > 0)
                return TuneUtil.formatText(context, 2470, 45654);
            // /proc/net/udp lists local ports as upper-case hex after a colon, so 45654 becomes
            // ":B256" and is matched against the end of the local-address column.
            String portSuffix = String.format(Locale.US, ":%04X", 45654);
            String owner = null;
            // The label lets a match leave both the line loop and the file loop at once; the
            // finally block still closes the reader on the way out.
            files:
            for (String udp : new String[]{"/proc/net/udp", "/proc/net/udp6"}) {
                BufferedReader r = null;
                try {
                    r = new BufferedReader(new FileReader(udp));
                    // Skips the header row of the table.
                    r.readLine();
                    String line;
                    while ((line = r.readLine()) != null) {
                        String[] t = line.trim().split("\\s+");
                        // In these tables the uid is the eighth whitespace-separated column, so
                        // shorter lines cannot be read.
                        if (t.length < 8) continue;
                        if (!t[1].toUpperCase(Locale.US).endsWith(portSuffix))
                            continue;
                        int uid = Integer.parseInt(t[7]);
                        // The port is held under this app's own uid, so no other package is looked
                        // up.
                        if (uid == android.os.Process.myUid()) {
                            owner = TuneUtil.getStringOrFallback(context, 2476);
                            break files;
                        }
                        String pkg = null;
                        try {
                            pkg = context.getPackageManager().getNameForUid(uid);
                        } catch (Throwable ignored) {
                        }
                        String label = pkg;
                        if (pkg != null) try {
                            // A uid name may carry a ":" suffix, which is cut off before the
                            // application lookup; the label reads "App (package)", and on any
                            // failure the raw package name is kept.
                            label = String.valueOf(context.getPackageManager().getApplicationLabel(
                                    context.getPackageManager().getApplicationInfo(pkg.split(":")[0], 0))) + " (" + pkg + ")";
                        } catch (Throwable ignored) {
                            label = pkg;
                        }
                        DiagnosticLog.log("HUD", "port 45654 held by uid " + uid + (pkg != null ? " = " + pkg : ""));
                        // Falls back to the bare uid when no package name was found.
                        owner = label != null ? label : "uid " + uid;
                        break files;
                    }
                } catch (Throwable ignored) {
                } finally {
                    try {
                        if (r != null) r.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
            return TuneUtil.formatText(context, 2471, 45654,
                    owner != null ? owner : TuneUtil.getStringOrFallback(context, 2472));
        }
        // Permission failures are split by whether the local-network permission is held, giving
        // two different texts.
        if (msg.contains("eacces") || msg.contains("eperm") || msg.contains("permission denied") || msg.contains("operation not permitted")) {
            if (!PermissionHelper.hasLocalNetwork(context))
                return TuneUtil.getStringOrFallback(context, 2473);
            return TuneUtil.getStringOrFallback(context, 2474);
        }
        if (msg.contains("enetunreach") || msg.contains("network is unreachable"))
            return TuneUtil.getStringOrFallback(context, 2475);
        // Any other error is shown as the exception's simple class name plus its message, if any.
        return e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
    }

    /** Tells whether a packet is identical to the previous one of the same kind seen within the
     * last 60 ms. One cache per kind (0: data frames, 1: other messages), each a preallocated
     * buffer that the accepted packet is copied over. */
    public final byte[][] buffers = {new byte[4096], new byte[4096]};
    /**
     * Length of the cached packet per kind, or -1 when the cache holds nothing comparable.
     */
    public final int[] bufferSeq = new int[]{-1, -1};
    public final long[] bufferTimes = new long[2];

    /**
     * Length and age are tested before the bytes are compared; a duplicate leaves the cache time
     * alone, so copies count from the first arrival. Example: the same packet at 0, 40 and 70 ms:
     * 40 is a duplicate, 70 is not (70 ms after 0) and becomes the new cache entry.
     */
    public final boolean isDuplicate(byte[] p, int cache, int len) {
        long now = SystemClock.elapsedRealtime();
        boolean dup = len == bufferSeq[cache] && now - bufferTimes[cache] < 60;
        if (dup) {
            byte[] prev = buffers[cache];
            int i = 0;
            while (i < len && prev[i] == p[i]) i++;
            if (i == len) return true;
        }
        if (len <= buffers[cache].length) {
            System.arraycopy(p, 0, buffers[cache], 0, len);
            bufferSeq[cache] = len;
            bufferTimes[cache] = now;
        } else bufferSeq[cache] = -1; // a packet too large for the cache is never taken as a duplicate
        return false;
    }

    /**
     * Holds the application context, not the caller's, for as long as the receiver lives; the
     * g-force thread is marked daemon, unlike the receive thread.
     */
    public final void start3(Context context, Handler main, TelemetryListener listener) {
        if (started) return;
        started = true;
        final Context app = context.getApplicationContext();
        this.context = app;
        receiveThread = new Thread(new ActionTask2(this, app, main, listener, 3), "hud-udp-recv");
        receiveThread.start();
        GForceSensor.register(app);
        Thread gUp = new Thread(
                new TaskRunnable3(26, this), "hud-g-up");
        gUp.setDaemon(true);
        gUp.start();
    }

    /** Checks a packet against this HUD's pairing code. Returns the decoded length, or -1 when the
     * packet is to be ignored. */
    public final int checkPairing(Handler main, TelemetryListener listener, DatagramPacket packet) {
        // An empty pair code means this phone is not paired: the message is posted only on the
        // first such packet, and later ones fall through to -1 in silence.
        String code = HudPairing.getPairCode(context);
        if (code.isEmpty()) {
            if (!unpaired) {
                unpaired = true;
                pairingLost = true;
                DiagnosticLog.log("HUD", "receiver: this HUD isn't paired; the head unit's packets are ignored until it is");
                SpeedReading.postMessage(main, listener, TuneUtil.getStringOrFallback(context, 2482), true);
                return -1;
            }
        } else {
            unpaired = false;
            PairingDecoder decoder = pairingDecoder;
            // Without a key the decoder stays null and every packet gets -1 with no warning.
            if (decoder == null || !decoder.pairingCode.equals(code)) {
                PacketSigner key = HudPairing.getKeyFor(context, (byte) 2);
                decoder = key == null ? null : new PairingDecoder(key, (byte) 1);
                pairingDecoder = decoder;
            }
            if (decoder != null) {
                byte[] data = packet.getData();
                // A result of 0 or more is the decoded length; -3 counts as valid contact with no
                // payload, -1 feeds the warning below, and any other negative result is dropped
                // quietly.
                int len = decoder.decode(packet.getLength(), data);
                long now = SystemClock.elapsedRealtime();
                if (len >= 0) {
                    lastValidFrameMs = now;
                    if (pairingLost) {
                        pairingLost = false;
                        // The recovery text matches the state of the link: 2481 if data frames
                        // were seen before, otherwise 2479, as handlePacket uses for first frames
                        // and heartbeats.
                        SpeedReading.postMessage(main, listener, TuneUtil.getStringOrFallback(context, frameCount > 0 ? 2481 : 2479), false);
                    }
                    return len;
                }
                if (len == -3) {
                    lastValidFrameMs = now;
                    rememberSender(packet.getAddress(), packet.getPort());
                    return -1;
                }
                if (len == -1) {
                    unpairedPacketCount++;
                    // Example: a valid packet at 4000 ms, then only -1 results: the first warning
                    // can come after 7000 ms, and the next no sooner than 10 s later.
                    if (now - lastValidFrameMs > 3000 && now - lastWarnMs > 10000) {
                        lastWarnMs = now;
                        pairingLost = true;
                        Utils.logAppend(new StringBuilder("receiver: ").append(unpairedPacketCount)
                                .append(" packet(s) without this HUD's pairing code (the last from ")
                                .append(packet.getAddress()), ")", "HUD");
                        SpeedReading.postMessage(main, listener, TuneUtil.getStringOrFallback(context, 2483), true);
                    }
                }
            }
        }
        return -1;
    }

    public final void handlePacket(Handler main, TelemetryListener listener, DatagramPacket packet) {
        byte[] p = packet.getData();
        int n = packet.getLength();
        // Every packet starts with 0xA5 0x5A and a type byte; anything shorter or different is
        // ignored.
        if (n < 3 || (p[0] & 0xff) != 0xA5 || (p[1] & 0xff) != 0x5A) return;
        byte flags = p[2];
        int type = flags & 0xff;
        if (type != 78 && type != 82 && type != 77 && type != 83 && type != 84 && type != 67
                && type != 76 && type != 86) {
            // Data frame or heartbeat; the type byte carries flags (1: deflated body, 4: trailer after the body).
            if (n < 12) return;
            int rawLen = ((p[3] & 0xff) << 8) | (p[4] & 0xff);
            int wireLen = ((p[5] & 0xff) << 8) | (p[6] & 0xff);
            int bodyEnd = wireLen + 12;
            if (bodyEnd > n) return;
            boolean deflated = (flags & 1) != 0;
            // An uncompressed body must have the same raw and wire length.
            if (!deflated && rawLen != wireLen) return;
            // Heartbeats skip the duplicate cache, so each one counts toward the link-alive and
            // lost-ECU logic.
            if (rawLen != 0 && isDuplicate(p, 0, n)) return;
            rememberSender(packet.getAddress(), packet.getPort());
            if (rawLen == 0) {
                // Heartbeat: the head unit is there, without ECU data.
                if (frameCount == 0) {
                    heartbeatCount++;
                    // Before any data frame, the link-alive message goes out on the 1st, 4th, 8th,
                    // 12th… heartbeat.
                    if (heartbeatCount == 1 || heartbeatCount % 4 == 0) {
                        if (heartbeatCount == 1) DiagnosticLog.log("HUD", "receiver: link alive (heartbeat)");
                        SpeedReading.postMessage(main, listener, TuneUtil.getStringOrFallback(context, 2479), false);
                        return;
                    }
                }
                // Example: last data frame at 10 000 ms and a heartbeat at 11 600 ms marks the ECU
                // data lost, once, until a data frame clears it.
                if (frameCount > 0 && !ecuLost && SystemClock.elapsedRealtime() - lastFrameMs > 1500) {
                    ecuLost = true;
                    DiagnosticLog.log("HUD", "receiver: head unit lost its ECU data");
                    SpeedReading.postMessage(main, listener, TuneUtil.getStringOrFallback(context, 2480), true);
                }
                return;
            }
            boolean hasTrailer = (flags & 4) != 0;
            // {frame number, send time} when the trailer carries them
            long[] seq = null;
            // Trailer layout after the body: four floats at bodyEnd, then marker 81 at +28, a
            // 32-bit frame number at +29 and a 32-bit send time at +33, so the numbered form needs
            // wireLen + 37 bytes; the top byte uses 0xffL so values of 2^31 and more stay
            // positive.
            if (hasTrailer && n >= wireLen + 37 && p[wireLen + 28] == 81) {
                long num = ((p[wireLen + 29] & 0xffL) << 24) | ((p[wireLen + 30] & 0xff) << 16)
                        | ((p[wireLen + 31] & 0xff) << 8) | (p[wireLen + 32] & 0xff);
                long sentMs = ((p[wireLen + 33] & 0xffL) << 24) | ((p[wireLen + 34] & 0xff) << 16)
                        | ((p[wireLen + 35] & 0xff) << 8) | (p[wireLen + 36] & 0xff);
                seq = new long[]{num, sentMs};
            }
            if (seq != null) {
                // A frame older than the last one taken arrives late: drop it.
                if (lastFrameSeq >= 0 && seq[0] < lastFrameSeq && lastFrameSeq - seq[0] < 1000) return;
                lastFrameSeq = seq[0];
            }
            long now = SystemClock.elapsedRealtime();
            // A silence of more than 500 ms between data frames counts as a gap; the first frame,
            // with lastFrameMs still 0, never does.
            if (lastFrameMs > 0 && now - lastFrameMs > 500) {
                gapCount++;
                if (now - lastGapLogMs > 10000) {
                    lastGapLogMs = now;
                    DiagnosticLog.log("HUD", "receiver: no data frame for " + (now - lastFrameMs) + " ms ("
                            + gapCount + " gaps over 0.5 s so far)");
                }
            }
            lastFrameMs = now;
            if (ecuLost) {
                ecuLost = false;
                SpeedReading.postMessage(main, listener, TuneUtil.getStringOrFallback(context, 2481), false);
            }
            // The state flag comes from byte 7 and the mode flag from flag bit 2 of the type byte.
            boolean stateFlag = p[7] != 0;
            boolean modeFlag = (flags & 2) != 0;
            float speed = Float.intBitsToFloat(((p[8] & 0xff) << 24) | ((p[9] & 0xff) << 16)
                    | ((p[10] & 0xff) << 8) | (p[11] & 0xff));
            byte[] body;
            if (deflated) {
                body = null;
                // Raw deflate with no zlib header; the loop stops when the output is full, the
                // stream ends or inflate makes no progress, and the body is kept only when exactly
                // rawLen bytes came out.
                Inflater inflater = new Inflater(true);
                try {
                    inflater.setInput(p, 12, wireLen);
                    byte[] out = new byte[rawLen];
                    int done = 0;
                    while (true) {
                        int got;
                        if (done >= rawLen || inflater.finished() || (got = inflater.inflate(out, done, rawLen - done)) == 0) {
                            inflater.end();
                            if (done == rawLen) body = out;
                            break;
                        }
                        done += got;
                    }
                } catch (Throwable ignored) {
                    // a body that does not inflate is dropped
                    inflater.end();
                }
                if (body == null) return;
            } else {
                // rawLen equals wireLen here, so the copy stays within bodyEnd.
                body = new byte[rawLen];
                System.arraycopy(p, 12, body, 0, rawLen);
            }
            double valueAt0;
            double valueAt4;
            double valueAt8;
            double valueAt12;
            // The four floats only need wireLen + 28 bytes; frame number and send time are
            // optional, and without a trailer all four values are NaN.
            if (hasTrailer && n >= wireLen + 28) {
                valueAt0 = SpeedReading.readFloat(bodyEnd, p);
                valueAt4 = SpeedReading.readFloat(wireLen + 16, p);
                valueAt8 = SpeedReading.readFloat(wireLen + 20, p);
                valueAt12 = SpeedReading.readFloat(wireLen + 24, p);
            } else {
                valueAt0 = Double.NaN;
                valueAt4 = Double.NaN;
                valueAt8 = Double.NaN;
                valueAt12 = Double.NaN;
            }
            // The frame's speed goes to postMotion without a course.
            postMotion(main, speed, Double.NaN);
            if (++frameCount == 1) {
                DiagnosticLog.log("HUD", "receiver first data frame (" + rawLen + "B raw / " + wireLen + "B wire)");
                SpeedReading.postMessage(main, listener, TuneUtil.getStringOrFallback(context, 2481), false);
            }
            TrackState st = stats;
            // Only trailer frames enter the statistics, so the window never opens for a head unit
            // that sends none.
            if (hasTrailer) {
                if (st.windowStartMs == 0) {
                    st.windowStartMs = now;
                    st.bestWindowStartMs = now;
                }
                if (st.lastFrameMs > 0) {
                    long silence = now - st.lastFrameMs;
                    if (silence > st.longestSilenceMs) st.longestSilenceMs = silence;
                }
                st.lastFrameMs = now;
                if (seq == null) {
                    // Without a frame number every trailer frame counts and no loss can be seen.
                    st.frames++;
                } else {
                    long num = seq[0];
                    long last = st.lastSeq;
                    // A repeated number is not counted again; a forward step under 10000 adds step
                    // − 1 to the lost count (last 10, now 14: three lost), and larger or backward
                    // steps add none.
                    if (num != last) {
                        st.frames++;
                        if (last >= 0 && num > last) {
                            long step = num - last;
                            if (step < 10000) st.lost += (int) (step - 1);
                        }
                        st.lastSeq = num;
                        // The send time comes from the head unit's clock and now from this
                        // phone's, so only the excess over the lowest latency of this or the
                        // previous minute is recorded, which removes any fixed offset between
                        // them. Example: best 1200, latency 1215 adds 15.
                        long latency = now - seq[1];
                        // The best latency is kept per minute, compared with the previous minute's.
                        if (now - st.bestWindowStartMs > 60000) {
                            st.prevBestLatencyMs = st.bestLatencyMs;
                            st.bestLatencyMs = Long.MAX_VALUE;
                            st.bestWindowStartMs = now;
                        }
                        if (latency < st.bestLatencyMs) st.bestLatencyMs = latency;
                        st.latency.add(latency - Math.min(st.bestLatencyMs, st.prevBestLatencyMs));
                    }
                }
            }
            LatencyStats lat = st.latency;
            if (st.windowStartMs != 0) {
                long span = now - st.windowStartMs;
                // Every 30 s of window, one summary line is logged and the counters start again; a
                // window with no frames gives 0% lost instead of dividing by zero.
                if (span >= 30000) {
                    int total = st.frames + st.lost;
                    double lostPct = 0.0;
                    if (total != 0) lostPct = st.lost * 100.0 / total;
                    DiagnosticLog.log("HUD", String.format(Locale.US,
                            "relay, last %.0f s: %d frames, %d lost (%.0f%%) \u00b7 later than the link's best by %s \u00b7 longest silence %d ms%s",
                            span / 1000.0, st.frames, st.lost, lostPct, lat.summary(), st.longestSilenceMs,
                            st.lastSeq < 0L
                                    ? " (the head unit doesn't number its frames: update it to see losses)"
                                    : ""));
                    st.lost = 0;
                    st.frames = 0;
                    st.longestSilenceMs = 0L;
                    lat.reset();
                    st.windowStartMs = now;
                }
            }
            // The parsed frame is handed to the listener on the main thread.
            main.post(new DataFrameTask(listener, body, stateFlag, speed, modeFlag, valueAt0, valueAt4, valueAt8, valueAt12));
            return;
        }
        // Other types have a 5-byte header: magic, type and a 16-bit payload length, with the
        // payload starting at byte 5.
        if (n < 5) return;
        int flen = ((p[3] & 0xff) << 8) | (p[4] & 0xff);
        if (5 + flen > n) return;
        rememberSender(packet.getAddress(), packet.getPort());
        if (type == 83) {
            // The head unit's status text.
            if (flen < 1) return;
            // The first payload byte is an on/off flag; the remaining text keeps only printable
            // ASCII (0x20–0x7E) and is cut to 120 characters.
            final boolean on = p[5] != 0;
            String frame = "";
            try {
                frame = new String(p, 6, flen - 1, "UTF-8").replaceAll("[^\\x20-\\x7e]", "").trim();
            } catch (Throwable ignored) {
            }
            final String wave = frame.length() > 120 ? frame.substring(0, 120) : frame;
            main.post(new DeferredCall(listener, wave, on, 1));
            return;
        }
        if (type == 77) {
            // What dashboard the head unit is running.
            final int slot = flen >= 1 ? p[5] & 0xff : 0;
            String name;
            if (flen > 1) {
                try {
                    name = new String(p, 6, flen - 1, "UTF-8");
                } catch (Throwable t) {
                    name = "";
                }
            } else {
                name = "";
            }
            // Any name outside the pattern is stored as "", so it can never match a received
            // chunk's name at the check after a kept dashboard.
            if (!name.matches("(builtin|user|df):[a-z0-9_-]{1,190}")) name = "";
            // Stored for the check after a dashboard is kept, which reloads it when it is the one
            // running.
            activeSlot = slot;
            activeDashName = name;
            main.post(new BackgroundTask4(listener, slot, name));
            return;
        }
        if (type == 84) {
            // One chunk of a user or df dashboard the head unit sends to this phone.
            if (flen < 12 || (p[5] & 0xff) != 0xFF || (p[6] & 0xff) != 0xFF) return;
            long crc = ((long) (p[7] & 0xff) << 24) | ((p[8] & 0xff) << 16) | ((p[9] & 0xff) << 8) | (p[10] & 0xff);
            int total = ((p[11] & 0xff) << 8) | (p[12] & 0xff);
            int idx = ((p[13] & 0xff) << 8) | (p[14] & 0xff);
            int nlen = p[15] & 0xff;
            int off = 16 + nlen;
            int clen = flen - 11 - nlen;
            if (clen <= 0 || clen > 1200 || total == 0 || idx >= total) return;
            // Chunks carry at most 1200 bytes and a file at most 888 of them (888 × 1200 ≤ 1 066
            // 736).
            if (total <= 0 || total * 1200L > 1066736L) return;
            String nm;
            try {
                nm = new String(p, 16, nlen, "UTF-8");
            } catch (Throwable t) {
                return;
            }
            // Only user and df dashboards are accepted here, not builtin ones.
            if (!nm.matches("(user|df):[a-z0-9_-]{1,190}")) return;
            // Another dashboard or another version: start over.
            if (!nm.equals(dashName) || crc != dashCrc || dashChunks == null || dashChunks.length != total) {
                dashName = nm;
                dashCrc = crc;
                dashChunks = new byte[total][];
                dashChunksReceived = 0;
                dashComplete = false;
            }
            // A chunk already held, or any chunk after completion, is dropped.
            if (dashComplete || dashChunks[idx] != null) return;
            byte[] c = new byte[clen];
            System.arraycopy(p, off, c, 0, clen);
            dashChunks[idx] = c;
            if (++dashChunksReceived < total) return;
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            // All slots are filled at this point, because the count only grows for empty slots and
            // has reached the total.
            for (byte[] bc : dashChunks) bb.write(bc, 0, bc.length);
            byte[] data = bb.toByteArray();
            dashComplete = true;
            CRC32 crcCheck = new CRC32();
            crcCheck.update(data);
            // A failed check clears dashName, so the next chunk starts a fresh collection instead
            // of being dropped as complete.
            if (crcCheck.getValue() != crc) {
                DiagnosticLog.log("HUD", "dashboard " + nm + " from the head unit failed its check");
                dashName = null;
                return;
            }
            // Only kept in mode 2.
            final Context app = context;
            if (app == null || InstallIds.getMode(app) != 2) return;
            final String dFold = DashStore.sourcePrefix(nm);
            final boolean gotDash = "df".equals(dFold);
            // Also refuses a joined file larger than 1 065 536 bytes.
            if (!("user".equals(dFold) || gotDash) || data.length > 1065536) {
                dashName = null;
                return;
            }
            final String strip = DashStore.stripSourcePrefix(nm);
            // The name without its prefix becomes the file name, so it is checked on its own too.
            if (!strip.matches("[a-z0-9_-]{1,190}")) {
                dashName = null;
                return;
            }
            try {
                JSONObject dj = new JSONObject(new String(data, "UTF-8"));
                byte[] fb;
                if (gotDash) {
                    // For df, the "signed" string is what gets written, and only after
                    // verifySignedPayload returns its payload and that payload is passed to
                    // parseDashboard; any exception lands in the catch below and nothing is
                    // written.
                    fb = dj.getString("signed").getBytes("UTF-8");
                    byte[] pl = LocationState.verifySignedPayload(fb);
                    if (pl == null) throw new IOException("not a signed dashboard");
                    DashboardImporter.parseDashboard(app, new String(pl, "UTF-8"));
                } else {
                    // For user, the "tpl" text is written, capped at 1 000 000 bytes, after being
                    // passed to parseDashboard.
                    String tpl = dj.getString("tpl");
                    fb = tpl.getBytes("UTF-8");
                    if (fb.length > 1000000) {
                        dashName = null;
                        return;
                    }
                    DashboardImporter.parseDashboard(app, tpl);
                }
                File d = gotDash ? new File(app.getFilesDir(), "hud_dashes_df") : new File(app.getFilesDir(), "hud_dashes");
                if (!d.isDirectory() && !d.mkdirs()) {
                    dashName = null;
                    return;
                }
                // Written to a temporary file first, then renamed over the dashboard.
                File tmp = new File(d, strip + ".msdash.tmp"), realfile = new File(d, strip + ".msdash");
                try {
                    FileOutputStream os = new FileOutputStream(tmp);
                    // Syncing before the rename means the renamed file has its bytes on disk; a
                    // failed write removes the temporary file.
                    try { os.write(fb); os.getFD().sync(); } finally { os.close(); }
                } catch (IOException e) { tmp.delete(); throw e; }
                // If the rename fails, the existing file is deleted and the rename tried once
                // more; a second failure drops the temporary file.
                if (!tmp.renameTo(realfile)) {
                    realfile.delete();
                    if (!tmp.renameTo(realfile)) {
                        tmp.delete();
                        dashName = null;
                        return;
                    }
                }
                // Settings are keyed by the name qualified with "hudf" or "hud"; the old ones are
                // deleted first so keys missing from the new version don't linger.
                String dkws = gotDash ? "hudf" : "hud", rkey = DashStore.qualifyName(dkws, strip);
                DashPrefs.deleteDash(app, rkey);
                JSONObject vis = dj.optJSONObject("ch"), ml = dj.optJSONObject("su");
                // Channel ("ch") and subsource ("su") settings are copied only when the key is at
                // most 120 characters and the value at most 400.
                if (vis != null) { Iterator<String> ki = vis.keys(); while (ki.hasNext()) { String k = ki.next(), val = vis.optString(k, ""); if (k.length() <= 120 && val.length() <= 400) DashPrefs.setDashChannel(app, rkey, k, val); } }
                if (ml != null) { Iterator<String> ki = ml.keys(); while (ki.hasNext()) { String k = ki.next(), mv = ml.optString(k, ""); if (k.length() <= 120 && mv.length() <= 400) DashPrefs.setChannelSubsource(app, rkey, k, mv); } }
                JSONObject cells = dj.optJSONObject("sc"), shifts = dj.optJSONObject("ss");
                // Speed cells 0–7 take strings of up to 400 characters; shifts 0–3 take integers
                // from 0 to 29 999, and missing ones (-1) are skipped.
                if (cells != null) for (int i = 0; i < 8; i++) { String v = cells.optString(String.valueOf(i), null); if (v != null && v.length() <= 400) DashPrefs.setSpeedCell(app, rkey, i, v); }
                if (shifts != null) for (int s = 0; s < 4; s++) { int v = shifts.optInt(String.valueOf(s), -1); if (v >= 0 && v < 30000) DashPrefs.setSpeedShift(s, v, app, rkey); }
                DashStore.pruneOldDashes(app, d, strip, dkws);
                DashStore.cacheVersion++;
            } catch (Throwable t) {
                // Any failure in parsing, verifying or writing drops this dashboard and clears
                // dashName so the head unit can send it again.
                Utils.logThrowable(t, new StringBuilder("dashboard from the head unit not kept: "), "HUD");
                dashName = null;
                return;
            }
            Utils.logAppendIntText(Utils.newBuilderTriple("kept the head unit's ", nm, " ("), data.length, " B)", "HUD");
            // The head unit is showing this very dashboard: let the listener reload it.
            if (activeSlot == 0 && nm.equals(activeDashName))
                main.post(new TaskRunnable2(29, listener, nm));
            return;
        }
        if (type == 86) {
            // The head unit's own GPS: speed and course, with the age of the fix.
            if (flen < 12 || (p[5] & 0xff) != 0xFF || (p[6] & 0xff) != 0xFF) return;
            // GPS payload: FF FF, speed float at byte 7, course float at byte 11, and the fix age
            // in ms as 16 bits at bytes 15–16, which flen ≥ 12 keeps in range.
            int fixAge = ((p[15] & 0xff) << 8) | (p[16] & 0xff);
            double sp = SpeedReading.readFloat(7, p);
            double co = SpeedReading.readFloat(11, p);
            // Speeds that are NaN, negative or above 150 drop the whole message.
            if (Double.isNaN(sp) || sp < 0 || sp > 150) return;
            // The log line appears only when the head unit's GPS was silent for 3 s, so once per
            // spell rather than per packet.
            if (SystemClock.elapsedRealtime() - lastGpsTimeMs >= 3000)
                DiagnosticLog.log("GFORCE", "the head unit's GPS reaches this phone (speed and course)");
            // From here on, postMotion stays silent for 3 s.
            lastGpsTimeMs = SystemClock.elapsedRealtime();
            // The fix time is dated back by its age, and a course outside -360..720 is sent as
            // NaN.
            long fixTime = SystemClock.elapsedRealtime() - fixAge;
            double course = Double.isNaN(co) || co < -360 || co > 720 ? Double.NaN : co;
            main.post(new DelayedRunnable(fixTime, sp, course, 0));
            return;
        }
        if (type == 76) {
            // A lap timing sample (version 1, at least 34 bytes).
            final byte[] body = new byte[flen];
            System.arraycopy(p, 5, body, 0, flen);
            EcuSnapshot s = null;
            if (flen >= 34 && (body[0] & 0xff) == 1) {
                ByteBuffer buffer = ByteBuffer.wrap(body);
                s = new EcuSnapshot();
                buffer.get();
                s.active = buffer.get() != 0;
                s.lapNumber = buffer.getShort();
                s.sampleCount = buffer.get();
                s.lapElapsed = buffer.getInt();
                s.lastLapTime = buffer.getInt();
                s.pendingLapTime = buffer.getInt();
                int delta = buffer.getInt();
                int predicted = buffer.getInt();
                // Integer.MIN_VALUE marks a missing value
                s.delta = delta == Integer.MIN_VALUE ? Double.NaN : delta;
                s.predictedLapTime = predicted == Integer.MIN_VALUE ? Double.NaN : predicted;
                s.forwardG = buffer.getFloat();
                s.lateralG = buffer.getFloat();
            }
            if (s != null) {
                // An inactive sample clears the last sample but still updates its time; short or
                // other-version samples change nothing.
                LapTimer2.lastSample = s.active ? s : null;
                LapTimer2.lastSampleTime = SystemClock.elapsedRealtime();
            }
            return;
        }
        if (type == 67) {
            final byte[] body = new byte[flen];
            System.arraycopy(p, 5, body, 0, flen);
            // The payload goes to the listener as kind 1, without duplicate filtering.
            main.post(new ByteDispatchTask(listener, body, 1));
            return;
        }
        // Only types 78 and 82 reach this point: 82 always goes through as kind 2, while 78 is
        // filtered through duplicate cache 1.
        boolean isRaw = type == 82;
        if (isRaw || !isDuplicate(p, 1, n)) {
            final byte[] body = new byte[flen];
            System.arraycopy(p, 5, body, 0, flen);
            if (isRaw) {
                main.post(new ByteDispatchTask(listener, body, 2));
                return;
            }
            SensorSnapshot snapshot2 = AtomicHelper.parseHeader(body);
            // When parseHeader yields a snapshot, its slip and boostMin fields go to postMotion as
            // its two values.
            if (snapshot2 != null) postMotion(main, snapshot2.slip, snapshot2.boostMin);
            main.post(new ByteDispatchTask(listener, body, 0));
        }
    }

    public final void postMotion(Handler main, double vGForce, double lGForce) {
        if (SystemClock.elapsedRealtime() - lastGpsTimeMs < 3000) return; // the head unit's GPS is fresh: it is used instead
        // A NaN first value is never posted.
        if (Double.isNaN(vGForce)) return;
        // An unchanged pair is skipped; a NaN second value counts as unchanged here.
        if (vGForce == lastSpeed && (Double.isNaN(lGForce) || lGForce == lastCourse)) return;
        long now = SystemClock.elapsedRealtime();
        // Without a course, speed alone is posted at most every 3 s after the last course.
        if (Double.isNaN(lGForce) && now - lastCourseMs < 3000) return;
        if (!Double.isNaN(lGForce)) lastCourseMs = now;
        // When only the first value changed, the second is sent as NaN. Example: (10, 90) then
        // (12, 90) posts 12 with NaN.
        double course = lGForce == lastCourse && vGForce != lastSpeed ? Double.NaN : lGForce;
        lastSpeed = vGForce;
        lastCourse = lGForce;
        long d = SystemClock.elapsedRealtime();
        main.post(new DelayedRunnable(d, vGForce, course, 1));
    }

    /** Picks the sender heard last within 10 s as the send target, drops senders silent for 10
     * minutes, and sends each remaining sender a signed status packet at most once a second. */
    public final void pruneAndSend() {
        long now = SystemClock.elapsedRealtime();
        // Once a second, the most recently heard sender within the last 10 s becomes the only send
        // target; if there is none, the list is emptied.
        if (now - lastPruneMs >= 1000) {
            lastPruneMs = now;
            long bestT = now - 10000;
            InetSocketAddress best = null;
            for (Map.Entry<InetSocketAddress, long[]> e : senders.entrySet())
                if (e.getValue()[0] > bestT) {
                    bestT = e.getValue()[0];
                    best = e.getKey();
                }
            sendTargets = best != null ? new InetSocketAddress[]{best} : new InetSocketAddress[0];
        }
        if (senders.isEmpty()) return;
        byte[] sigpkt = null;
        Iterator<Map.Entry<InetSocketAddress, long[]>> it = senders.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<InetSocketAddress, long[]> e = it.next();
            long[] times = e.getValue();
            if (now - times[0] > 600000) { // silent for 10 minutes
                it.remove();
                // Forces a new target selection on the next call, since the removed sender may
                // have been the target.
                lastPruneMs = 0;
                continue;
            }
            // Each sender gets at most one status packet a second.
            if (now - times[1] < 1000) continue;
            times[1] = now;
            // The signed packet is built once per call and sent to every sender that is due.
            if (sigpkt == null) {
                // Status packet: 0xA5 0x5A 0xEE, then, when the outside temperature is known,
                // version 1, the temperature as a float and its age in seconds.
                PacketSigner stKey = HudPairing.getKeyFor(context, (byte) 2);
                // Without a key nothing is sent; this sender's send time was already updated, so
                // it waits another second.
                if (stKey == null) return;
                double t = OutsideTemperature.getOutsideTemp();
                // The age is -1 when no temperature is known; otherwise it is clamped to 0–65535
                // seconds, so 125 000 ms becomes 125.
                long tAge = Double.isNaN(OutsideTemperature.getOutsideTemp())
                        ? -1 : SystemClock.elapsedRealtime() - OutsideTemperature.sensorTime;
                if (!Double.isNaN(t) && !Double.isInfinite(t)) {
                    byte[] tb = new byte[10];
                    tb[0] = (byte) 0xA5;
                    // 'Z' is 0x5A, the same second magic byte that handlePacket checks.
                    tb[1] = 'Z';
                    tb[2] = (byte) 0xEE;
                    tb[3] = 0x01;
                    SpeedReading.writeFloat(tb, 4, (float) t);
                    long age10 = Math.max(0, Math.min(65535, tAge / 1000));
                    tb[8] = (byte) (age10 >> 8);
                    tb[9] = (byte) age10;
                    sigpkt = stKey.sign(tb);
                } else {
                    sigpkt = stKey.sign(new byte[]{(byte) 0xA5, 'Z', (byte) 0xEE});
                }
                // While a sender was heard within 10 s, ask for a fresh temperature at most every 5 s.
                long anyFresh = 0;
                for (long[] t2 : senders.values()) anyFresh = Math.max(anyFresh, t2[0]);
                if (now - anyFresh < 10000) {
                    final Context ctx = context;
                    if (ctx != null) {
                        long at = SystemClock.elapsedRealtime();
                        if (at - OutsideTemperature.requestTime >= 5000) {
                            OutsideTemperature.requestTime = at;
                            // The temperature request is posted to OutsideTemperature's main
                            // handler, not run on this thread.
                            OutsideTemperature.mainHandler.post(new BackgroundTask8(ctx, 4));
                        }
                    }
                }
            }
            try {
                // Any send failure, including a socket not yet set, is swallowed, so one sender
                // cannot stop the others.
                socket.send(new DatagramPacket(sigpkt, sigpkt.length, e.getKey()));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A new sender starts with a send time of 0, so its first status packet is due at once; status
     * packets go out only here, on packet arrival, since this class has no timer of its own.
     */
    public final void rememberSender(InetAddress a, int port) {
        InetSocketAddress sa = new InetSocketAddress(a, port);
        long[] times = senders.get(sa);
        if (times == null) {
            // At the cap of 8, all senders are forgotten and the newcomer starts a new map.
            if (senders.size() >= 8) senders.clear();
            times = new long[]{0, 0};
            senders.put(sa, times);
        }
        times[0] = SystemClock.elapsedRealtime();
        pruneAndSend();
    }

    public final void stop() {
        // started is read before it is cleared, so GForceSensor is unregistered only when start3
        // had run.
        boolean w = started;
        started = false;
        try {
            // Closing the socket makes a receive blocked on it throw, which lets the receive
            // thread leave its wait.
            if (socket != null) socket.close();
        } catch (Throwable ignored) {
        }
        try {
            WifiManager.MulticastLock lock = multicastLock;
            if (lock != null) lock.release();
        } catch (Throwable ignored) {
        }
        SpeedReading.releaseWifiLock(wifiLock);
        wifiLock = null;
        Thread thread = receiveThread;
        if (thread != null) thread.interrupt();
        if (w) GForceSensor.unregister();
    }
}
