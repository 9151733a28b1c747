package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One link to the ECU over an adapter's data stream. Its "ms-client" thread (BackgroundTask5 kind
 * 15) opens the adapter, runs the handshake and streams realtime frames; requests queued with send
 * are written between frames and their replies go back to the listener on the handler's thread.
 * Requests are command frames: 'r' read, 'w' write, 'b' burn and 'k' page CRC, each
 * {letter, 0, page, ...}, sent as FileUtil2.withCrcFrame frames; an MS1 (ecu type two) link takes
 * Ms1Link's job codes 0xF1-0xF5 and raw one-byte commands instead.
 */
public class EcuConnection {

    /** The connection in use: the live link, or an offline DeviceCommandQueue. */
    public static volatile EcuConnection current;
    public static int connectCount;
    public static int connectAttempts;
    public static int drops;
    public static int sessionsStarted;
    public static int signatureRetries;
    public static volatile boolean fastPolling;
    /** Counts link-ups; a new value means a new link. */
    public static final AtomicInteger generation = new AtomicInteger();
    /** Counts writes sent to the ECU, so a changed value means the ECU's tune changed. */
    public static final AtomicInteger tuneSequence = new AtomicInteger();
    /** The live link's session id (its generation, 0 before the first), recorded for each log file started. */
    public static volatile int MARKER;
    public static volatile byte[] lastFrame;
    public static volatile long lastFrameTime;

    public final TuneSource adapter;
    public final Handler handler;
    public final DataSink listener;
    public final int mode;
    public final Context context;
    public Thread thread;
    public DataStream transport;
    public Ms1Link ms1;
    public String state = "connecting";
    public boolean active;
    public volatile boolean running = true;
    public volatile boolean closed;
    public volatile boolean opened;
    public volatile boolean bluetooth;
    public volatile boolean handshaking;
    public volatile boolean skipStreaming;
    public volatile boolean streaming;
    public volatile boolean sessionLinked;
    public volatile boolean synced;
    public volatile boolean linkConnected;
    public volatile boolean noResponse;
    public volatile boolean notMs1;
    public volatile boolean relinkPending;
    public long ioMillis;
    public int badFrames;
    public long lastStatsLog;
    public final Timing frameTimer = new Timing();
    public final Timing latencyStats = new Timing();
    public final ArrayDeque<Job> jobs = new ArrayDeque<>();
    public final HashMap<Integer, Long> pageCrcs = new HashMap<>();

    public EcuConnection(TuneSource adapter, Handler handler, DataSink listener, int mode, Context context) {
        this.adapter = adapter;
        this.handler = handler;
        this.listener = listener;
        this.mode = mode;
        this.context = context;
        connectAttempts++;
    }

    /** Count, total and longest of a series of durations in milliseconds. */
    public static final class Timing {
        public int count;
        public long total;
        public long max;

        public final synchronized void record(long millis) {
            count++;
            total += millis;
            if (millis > max) max = millis;
        }

        public final synchronized String summary() {
            return count == 0 ? "none" : count + " \u00b7 avg " + total / count + " ms \u00b7 max " + max + " ms";
        }
    }

    /** A queued request and whom its reply goes to. */
    public static final class Job implements Runnable {
        public final byte[] request;
        public final BaseListener2 listener;
        public final long queuedAt = SystemClock.elapsedRealtime();
        public byte[] reply;
        public String error;

        public Job(byte[] request, BaseListener2 listener) {
            this.request = request;
            this.listener = listener;
        }

        @Override
        public final void run() {
            if (listener == null) return;
            if (error != null) listener.onError(error);
            else listener.onData(reply);
        }
    }

    /** The ECU refused a request with a nonzero status byte. */
    public static final class StatusException extends IOException {
        public final int code;

        public StatusException(int code) {
            super(statusText(code, statusMessage(code)));
            this.code = code;
        }
    }

    // ---- state ----

    /** Whether this connection carries requests: a live link past its handshake. */
    public boolean isActive() {
        return streaming && running && !closed;
    }

    public final boolean isOpen() {
        return running && !closed;
    }

    public final boolean isStreaming() {
        return streaming;
    }

    /** The live link and the offline queue differ here; see DeviceCommandQueue. */
    public boolean usesRawFrames() {
        return true;
    }

    /** Whether the frames handed on carry temperatures in Celsius; the live link sends the ECU's own units. */
    public final boolean sendFlag() {
        return false;
    }

    public static boolean isConnected() {
        EcuConnection c = current;
        return c != null && c.isActive();
    }

    /** A live link to the ECU is streaming (the offline queue does not count). */
    public static boolean isLinkUp() {
        EcuConnection c = current;
        return c != null && !(c instanceof DeviceCommandQueue) && c.streaming && c.running;
    }

    /** A live link exists, connecting or streaming. */
    public static boolean hasLink() {
        EcuConnection c = current;
        return c != null && !(c instanceof DeviceCommandQueue) && c.running && !c.closed;
    }

    /** Connected and the ECU's signature is known. */
    public static boolean isReady() {
        String sig = TuneUtil.signature;
        return isConnected() && sig != null && !sig.isEmpty();
    }

    public static boolean hasLiveSignature() {
        String sig = TuneUtil.signature;
        return isLinkUp() && sig != null && !sig.isEmpty();
    }

    /** The newest realtime frame when it is at most maxAgeMs old, else null. */
    public static TimedFrame lastReply(long maxAgeMs) {
        byte[] frame = lastFrame;
        long at = lastFrameTime;
        if (frame == null || !isLinkUp() || SystemClock.elapsedRealtime() - at > maxAgeMs) {
            return null;
        }
        return new TimedFrame(frame, at);
    }

    public final void showStatus(String status) {
        handler.post(new PendingCallRunnable(this, status, 0));
    }

    public final void setState(String state) {
        this.state = state;
        DiagnosticLog.log("LINK", "link " + adapter.getName() + ": " + state);
    }

    /** Stops the link thread; queued requests fail once it ends. */
    public final void disconnect() {
        running = false;
        closed = true;
        try {
            DataStream t = transport;
            if (t != null) t.close();
        } catch (Throwable ignored) {
        }
        if (adapter instanceof BluetoothConnector) {
            ((BluetoothConnector) adapter).cancelled = true;
        }
        Thread th = thread;
        if (th != null) th.interrupt();
    }

    // ---- requests ----

    public static byte[] readRequest(int page, int offset, int count) {
        if (page < 0 || page > 255 || offset < 0 || offset > 0xffff || count <= 0 || count > 0xffff) {
            throw new IllegalArgumentException("read out of range: page " + page + " offset " + offset + " count " + count);
        }
        if (TuneUtil.isTypeTwo()) {
            return new byte[]{(byte) 0xF1, (byte) page, (byte) (offset >> 8), (byte) offset, (byte) (count >> 8), (byte) count};
        }
        return new byte[]{'r', 0, (byte) page, (byte) (offset >> 8), (byte) offset, (byte) (count >> 8), (byte) count};
    }

    /** Reads a whole page. */
    public static byte[] readPage(int page) {
        return readRequest(page, 0, TuneUtil.getSizeForId(page));
    }

    public static byte[] writeRequest(byte[] data, int page, int offset) {
        int n = data.length;
        if (TuneUtil.isTypeTwo()) {
            byte[] r = new byte[4 + n];
            r[0] = (byte) 0xF2;
            r[1] = (byte) page;
            r[2] = (byte) (offset >> 8);
            r[3] = (byte) offset;
            System.arraycopy(data, 0, r, 4, n);
            return r;
        }
        byte[] r = new byte[7 + n];
        r[0] = 'w';
        r[2] = (byte) page;
        r[3] = (byte) (offset >> 8);
        r[4] = (byte) offset;
        r[5] = (byte) (n >> 8);
        r[6] = (byte) n;
        System.arraycopy(data, 0, r, 7, n);
        return r;
    }

    public static byte[] burnRequest(int page) {
        return TuneUtil.isTypeTwo() ? new byte[]{(byte) 0xF3, (byte) page} : new byte[]{'b', 0, (byte) page};
    }

    /** Asks for the CRC32 of a page; the reply is 4 bytes, big-endian. */
    public static byte[] crcRequest(int page) {
        return TuneUtil.isTypeTwo() ? new byte[]{(byte) 0xF4, (byte) page} : new byte[]{'k', 0, (byte) page};
    }

    /**
     * Builds a request from a definition's command text: "\\xNN" is a byte in hex, "$tsCanId" the
     * CAN id 0, "%2o" a two-byte offset 0 and "%2c" a two-byte count, in the ECU's byte order;
     * any other character stands for itself.
     */
    public static byte[] buildReadCommand(int count, String command, boolean littleEndian) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int i = 0;
        while (i < command.length()) {
            char c = command.charAt(i);
            if (c == '\\' && i + 3 < command.length() && command.charAt(i + 1) == 'x') {
                out.write(Integer.parseInt(command.substring(i + 2, i + 4), 16));
                i += 4;
            } else if (command.startsWith("$tsCanId", i)) {
                out.write(0);
                i += 8;
            } else if (c == '%' && i + 2 < command.length() && Character.isDigit(command.charAt(i + 1))
                    && (command.charAt(i + 2) == 'o' || command.charAt(i + 2) == 'c')) {
                int width = command.charAt(i + 1) - '0';
                long value = command.charAt(i + 2) == 'c' ? count : 0;
                for (int b = 0; b < width; b++) {
                    int shift = 8 * (littleEndian ? b : width - 1 - b);
                    out.write((int) (value >> shift));
                }
                i += 3;
            } else {
                out.write(c);
                i++;
            }
        }
        return out.toByteArray();
    }

    /** Whether a request reads the realtime data: 'A', 'O', or 'r' of table 7. */
    public static boolean isReadCommand(byte[] request) {
        if (request == null || request.length == 0) return false;
        int op = request[0];
        return op == 'A' || op == 'O' || op == 'r' && request.length >= 3 && request[2] == 7;
    }

    public static byte[] buildRealtimeRequest() {
        return TuneUtil.isTypeTwo() ? new byte[]{(byte) 0xF5, 0} : new byte[]{'A'};
    }

    public final void send(byte[] request, TuneMode purpose, BaseListener2 listener) {
        // A write to another page than the one held unburned is refused before it is queued.
        String refused = RamHold.checkWrite(request, purpose);
        if (refused != null) {
            Job job = new Job(request, listener);
            job.error = refused;
            handler.post(job);
            return;
        }
        send(request, listener);
    }

    public void send(byte[] request, BaseListener2 listener) {
        Job job = new Job(request, listener);
        // Requests are taken only while the link streams, so every queued one is answered.
        if (!isActive()) {
            RamHold.onDrop(request);
            job.error = "not connected";
            handler.post(job);
            return;
        }
        synchronized (jobs) {
            jobs.add(job);
        }
    }

    public static String statusMessage(int code) {
        switch (code) {
            case 0x82: return "CRC failure";
            case 0x83: return "unrecognised command";
            case 0x84: return "out of range";
            case 0x85: return "busy";
            case 0x86: return "flash locked";
            default: return "error";
        }
    }

    public static String statusText(int code, String message) {
        return String.format(java.util.Locale.US, "0x%02X %s", code & 0xff, message == null ? "" : message);
    }

    public static String describeError(Context ctx, Throwable e, boolean opened) {
        String msg = e.getMessage();
        if (!opened) {
            return "the adapter didn't open" + (msg != null ? " (" + msg + ")" : "");
        }
        if (e instanceof EOFException) return "the adapter closed the link";
        return msg != null ? msg : e.getClass().getSimpleName();
    }

    /** Discards the bytes waiting in the input, and returns how many there were. */
    public static int drainInput(DataInputStream in) throws IOException {
        int total = 0;
        byte[] buf = new byte[256];
        int av;
        while ((av = in.available()) > 0) {
            int r = in.read(buf, 0, Math.min(av, buf.length));
            if (r < 0) break;
            total += r;
        }
        return total;
    }

    // ---- the link thread ----

    /** One request and its reply over the stream. */
    public final byte[] exchange(OutputStream out, DataInputStream in, byte[] request) throws IOException, InterruptedException {
        if (ms1 != null) {
            return ms1.handleCommand(request);
        }
        long start = SystemClock.elapsedRealtime();
        out.write(FileUtil2.withCrcFrame(request));
        out.flush();
        RealtimeFrame f = FileUtil2.readFrame(in, bluetooth ? 3000L : 2000L);
        latencyStats.record(SystemClock.elapsedRealtime() - start);
        if (!f.ok) {
            drainInput(in);
            throw new IOException("reply failed its CRC check");
        }
        if (f.id != 0) {
            throw new StatusException(f.id);
        }
        return f.payload;
    }

    /** Asks for the signature: 'Q' in a frame, answered with the signature text. */
    public final String handshake(OutputStream out, DataInputStream in) throws IOException, InterruptedException {
        linkConnected = true;
        noResponse = false;
        IOException last = null;
        for (int attempt = 0; attempt < 3 && running; attempt++) {
            try {
                byte[] sig = exchange(out, in, new byte[]{'Q'});
                String s = new String(sig, "ISO-8859-1").replace('\0', ' ').trim();
                if (!s.isEmpty()) return s;
            } catch (StreamException e) {
                last = e;
                if (in.available() == 0) noResponse = true;
            } catch (IOException e) {
                last = e;
                noResponse = false;
            }
            drainInput(in);
        }
        throw last != null ? last : new IOException("no signature");
    }

    /** Publishes the signature and starts the link's page bookkeeping. */
    public final void onHandshake(String signature, OutputStream out, DataInputStream in) {
        TuneUtil.setSignature(signature);
        noResponse = false;
        MARKER = generation.incrementAndGet();
        pageCrcs.clear();
        showStatus("Connected: " + signature);
        setState("connected");
    }

    /**
     * The MS1 protocol: the signature comes from 'S', realtime data from 'A', requests go through
     * Ms1Link. With probe set, an answer that isn't an MS1 signature ends the link and sets notMs1.
     */
    public final void runSpecialMode(OutputStream out, DataInputStream in, boolean probe) throws IOException, InterruptedException {
        Ms1Link link = new Ms1Link(out, in);
        link.queryString = "A";
        link.drainInput();
        byte[] sig;
        try {
            sig = link.handleCommand(new byte[]{'S'});
        } catch (IOException e) {
            noResponse = in.available() == 0;
            throw e;
        }
        String s = new String(sig, "ISO-8859-1").replace('\0', ' ').trim();
        if (probe && !s.startsWith("MS1")) {
            notMs1 = true;
            throw new IOException("not an MS1 (" + s + ")");
        }
        ms1 = link;
        onHandshake(s, out, in);
        streaming = true;
        try {
            streamMs1(link, out, in);
        } finally {
            // The link loop settles requests only for standard sessions, so this one does it here.
            streaming = false;
            updateOutputs(true);
        }
    }

    private void streamMs1(Ms1Link link, OutputStream out, DataInputStream in) throws IOException, InterruptedException {
        long lastGood = SystemClock.elapsedRealtime();
        while (running) {
            serviceWrites(out, in);
            long start = SystemClock.elapsedRealtime();
            byte[] frame = link.readRealtime();
            if (frame != null) {
                frameTimer.record(SystemClock.elapsedRealtime() - start);
                synced = true;
                onRealtimeFrame(frame);
                lastGood = SystemClock.elapsedRealtime();
            } else {
                badFrames++;
            }
            if (SystemClock.elapsedRealtime() - lastGood > 10000L) {
                throw new IOException("no usable realtime frame for 10 s");
            }
            updateLogger(false);
            updateOutputs(false);
            Thread.sleep(fastPolling ? 5L : 60L);
        }
    }

    /** Writes the queued requests and hands their replies to the handler. */
    public final void serviceWrites(OutputStream out, DataInputStream in) throws IOException, InterruptedException {
        while (running) {
            Job job;
            synchronized (jobs) {
                job = jobs.poll();
            }
            if (job == null) return;
            int op = job.request.length > 0 ? job.request[0] & 0xff : -1;
            try {
                job.reply = exchange(out, in, job.request);
                if (op == 'w' || op == 0xF2) {
                    tuneSequence.incrementAndGet();
                } else if (op == 'b' || op == 0xF3) {
                    RamHold.onBurnWrite(job.request);
                }
            } catch (StatusException e) {
                if (job.listener instanceof ResultListener) {
                    handler.post(new ResultNotice((ResultListener) job.listener, e.code, statusMessage(e.code)));
                }
                job.error = e.getMessage();
            } catch (StreamException e) {
                job.error = "no reply";
                drainInput(in);
            } catch (IOException e) {
                job.error = e.getMessage();
                handler.post(job);
                throw e;
            }
            handler.post(job);
        }
    }

    /** Hands a response code to a ResultListener before its reply. */
    public static final class ResultNotice implements Runnable {
        public final ResultListener listener;
        public final int code;
        public final String message;

        public ResultNotice(ResultListener listener, int code, String message) {
            this.listener = listener;
            this.code = code;
            this.message = message;
        }

        @Override
        public final void run() {
            listener.onResult(code, message);
        }
    }

    public final RealtimeFrame readRealtime(OutputStream out, DataInputStream in, byte[] request, byte[] encoded) throws IOException {
        out.write(encoded);
        out.flush();
        return FileUtil2.readFrame(in, 1000L);
    }

    public final RealtimeFrame readRealtimeRetrying(OutputStream out, DataInputStream in, byte[] request, byte[] encoded, int tries) throws IOException {
        for (int i = 1; ; i++) {
            try {
                return readRealtime(out, in, request, encoded);
            } catch (StreamException e) {
                if (i >= tries) throw e;
                drainInput(in);
            }
        }
    }

    /** Keeps the frame for lastReply, passes the status bits to RamHold and the frame to the listener. */
    public final void onRealtimeFrame(byte[] data) {
        long now = SystemClock.elapsedRealtime();
        lastFrame = data;
        lastFrameTime = now;
        double status1 = ChannelRegistry2.getValue("status1", data, false);
        if (!Double.isNaN(status1)) {
            int bits = (int) status1;
            // status1 bit 0 is Need Burn, bit 1 Lost Data
            RamHold.onLinkUp(bits & 1);
            RamHold.onLostDataStatus(context, (bits >> 1) & 1);
        }
        handler.post(new PacketDelivery(this, now, data));
    }

    /** Logs the link's figures once a minute and when it ends. */
    public final void updateLogger(boolean ended) {
        long now = SystemClock.elapsedRealtime();
        if (!ended && now - lastStatsLog < 60000L) return;
        lastStatsLog = now;
        DiagnosticLog.log("LINK", (ended ? "link ended: " : "link: ") + "frames " + frameTimer.summary()
                + " \u00b7 bad " + badFrames + " \u00b7 requests " + latencyStats.summary() + " \u00b7 I/O " + ioMillis + " ms");
    }

    /** Fails requests that waited over 15 s, or all of them once the link has ended. */
    public final void updateOutputs(boolean ended) {
        long now = SystemClock.elapsedRealtime();
        while (true) {
            Job job;
            synchronized (jobs) {
                job = jobs.peek();
                if (job == null || !ended && now - job.queuedAt < 15000L) return;
                jobs.poll();
            }
            RamHold.onDrop(job.request);
            job.error = ended ? "the link closed" : "no reply (request waited too long)";
            handler.post(job);
        }
    }

    /** Compares the page CRCs with those seen before on this link; a changed page's cached map is forgotten. */
    public final void pollPages(OutputStream out, DataInputStream in) throws IOException, InterruptedException {
        if (ms1 != null) return;
        for (int page : TuneUtil.getActiveIds()) {
            if (!running) return;
            byte[] reply;
            try {
                reply = exchange(out, in, crcRequest(page));
            } catch (StatusException e) {
                continue;
            }
            if (reply == null || reply.length != 4) {
                throw new PageException("page 0x" + Integer.toHexString(page) + ": bad CRC reply");
            }
            long crc = TuneUtils.readBigEndianUInt32(reply);
            Long before = pageCrcs.put(page, crc);
            if (before != null && before != crc) {
                DiagnosticLog.log("PAGE", "page 0x" + Integer.toHexString(page) + " changed in the ECU");
                BurnHelper.forgetPageMap(page);
            }
        }
    }
}
