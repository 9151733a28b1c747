/*
 * Builds and parses the byte packets exchanged with a HUD device over the local network, chooses
 * where to send them, and holds the Wi-Fi lock and local-network permission wait that a link
 * needs. On the sending side, buildPacket may deflate a payload and wraps it in a header and a
 * trailer stamped from the shared sequence counter, while buildSimplePacket frames a typed payload
 * without compression. On the receiving side, hasValidHeader gates decodeTemperature, whose
 * reading updateTemperature keeps in the shared volatile temperature fields. wakeListeners signals
 * every registered ReportingService through its own lock, and each lock from acquireWifiLock is
 * meant to be handed back to releaseWifiLock.
 */
package unnamed;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

/**
 * Holds only static helpers and shared static state, so the class is used without ever being
 * instantiated.
 */
public abstract class SpeedReading {
    private static final String TAG_HUD = "HUD";
    private static final byte[] PACKET_MAGIC = new byte[] { (byte)0xa5, 'Z', (byte)0xee };
    /**
     * Bit values OR-ed into the flags byte of a buildPacket header: bit 0 marks a deflated
     * payload, bit 1 asks for lag data, and bit 2 marks the presence of the lag trailer.
     */
    private static final int PACKET_FLAG_COMPRESSED = 1, PACKET_FLAG_WANT_LAG = 2, PACKET_FLAG_LAG = 4;
    private static final byte PACKET_LAG_TYPE = 'Q';
    /**
     * Poll interval of the permission wait loop; the loop counts these one-second sleeps to decide
     * when to repeat its message.
     */
    private static final long DATA_WAIT_MILLISECONDS = 1000;
    /**
     * Layout of an incoming temperature packet: a version byte at index 3, a big-endian float at
     * bytes 4 to 7, and a two-byte age in seconds at bytes 8 and 9, which puts the minimum length
     * at 10 bytes.
     */
    private static final int TEMPERATURE_PAYLOAD_VERSION = 1, TEMPERATURE_TIMESTAMP_OFFSET = 8, TEMPERATURE_VALUE_OFFSET = 4, TEMPERATURE_MIN_PAYLOAD = 10, TEMPERATURE_MIN_CELSIUS = -90, TEMPERATURE_MAX_CELSIUS = 70;
    /**
     * Raw list whose elements wakeListeners casts to ReportingService.
     */
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    /**
     * Stays NaN until the first accepted reading, and updateTemperature treats NaN as meaning
     * there is no reading to compare against.
     */
    public static volatile double temperature = Double.NaN;
    public static volatile long temperatureTime;
    public static volatile boolean temperatureLogged;
    /**
     * Starts at zero, so the first packet that carries a trailer is numbered 1.
     */
    public static final AtomicInteger sequence = new AtomicInteger();

    /**
     * Blocks the calling thread, so it must not run on the handler's thread. It returns false only
     * when the connection handle goes inactive before permission is granted.
     */
    public static boolean waitForLocalNetwork(Context context, Handler handler, TelemetryListener callback, String who, boolean client, MultiCallback connectionHandle) {
        if (PermissionHelper.hasLocalNetwork(context)) return true;
        DiagnosticLog.log(TAG_HUD, who.concat(" waiting for local network access"));
        postMessage(handler, callback, TuneUtil.getStringOrFallback(context, 1344), true);
        int elapsed = 1;
        while (connectionHandle.isActive() && !PermissionHelper.hasLocalNetwork(context)) {
            try { Thread.sleep(DATA_WAIT_MILLISECONDS); } catch (Throwable ignore) { }
            // Because elapsed starts at 1, a client repeats the message after about 10 seconds and
            // any other caller after about 30.
            if (elapsed % (client ? 10 : 30) == 0 && connectionHandle.isActive()) postMessage(handler, callback, TuneUtil.getStringOrFallback(context, 1344), true);
            ++elapsed;
        }
        if (!connectionHandle.isActive()) return false;
        DiagnosticLog.log(TAG_HUD, who.concat(": local network access allowed"));
        return true;
    }

    public static WifiManager.WifiLock acquireWifiLock(Context context, String tag) {
        try {
            WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return null;
            int type;
            // The low-latency mode exists only from API 29, so older releases fall back to
            // high-performance mode.
            if (Build.VERSION.SDK_INT >= 29)
                type = WifiManager.WIFI_MODE_FULL_LOW_LATENCY;
            else
                type = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            WifiManager.WifiLock lock = wm.createWifiLock(type, tag);
            // Without reference counting, a single release frees the lock however many times it
            // was acquired.
            lock.setReferenceCounted(false);
            lock.acquire();
            DiagnosticLog.log(TAG_HUD, "Wi-Fi " + (type == WifiManager.WIFI_MODE_FULL_LOW_LATENCY ? "low-latency" : "high-performance") + " lock held (" + tag + ")");
            return lock;
        }
        catch (Throwable error) {
            Utils.logWithError("no Wi-Fi lock: ", TAG_HUD, error);
            return null;
        }
    }

    public static void releaseWifiLock(WifiManager.WifiLock lock) {
        try {
            if (lock != null && lock.isHeld())
                lock.release();
        }
        catch (Throwable ignore) { }
    }

    public static ArrayList getBroadcastAddresses(Context context) {
        ArrayList destinations = new ArrayList();
        // A "hudTarget" host in the "dashforge" settings replaces every broadcast destination, so
        // a run or test sends only to that host (this machine) and never to the broadcast address.
        String target = context == null ? "" : context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("hudTarget", "");
        if (!target.isEmpty()) {
            try { destinations.add(InetAddress.getByName(target)); } catch (Throwable ignore) { }
            return destinations;
        }
        try {
            WifiManager manager = context == null ? null : (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo info = manager == null ? null : manager.getDhcpInfo();
            if (info != null && info.ipAddress != 0) {
                InetAddress address = intToInetAddress(info.ipAddress & info.netmask | ~info.netmask);
                if (address != null) destinations.add(address);
                InetAddress gateway = info.gateway != 0 ? intToInetAddress(info.gateway) : null;
                if (gateway != null) destinations.add(gateway);
            }
        }
        catch (Throwable ignore) { }
        try {
            // Interface broadcasts already found through DHCP are skipped, and interfaces that are
            // down or loopback, or whose state cannot be read, are passed over.
            for (Enumeration interfaces = NetworkInterface.getNetworkInterfaces(); interfaces != null && interfaces.hasMoreElements();) {
                NetworkInterface networkInterface = (NetworkInterface)interfaces.nextElement();
                try {
                    if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                }
                catch (Throwable ignore) {
                    continue;
                }
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    InetAddress destination = address.getBroadcast();
                    if (destination != null && !destinations.contains(destination)) destinations.add(destination);
                }
            }
        }
        catch (Throwable ignore) { }
        // The limited broadcast address is always added last, so this branch never returns an
        // empty list unless that lookup fails.
        try { destinations.add(InetAddress.getByName("255.255.255.255")); } catch (Throwable ignore) { }
        return destinations;
    }

    public static InetAddress intToInetAddress(int address) {
        // Reads the integer with its lowest byte first, which is how DhcpInfo stores addresses;
        // for example, 0x0100A8C0 becomes 192.168.0.1.
        byte[] parts = new byte[] { (byte)(address & 255), (byte)((address >> 8) & 255), (byte)((address >> 16) & 255), (byte)((address >> 24) & 255) };
        try { return InetAddress.getByAddress(parts); } catch (Throwable ignore) { return null; }
    }

    public static void postMessage(Handler handler, TelemetryListener callback, String disposition, boolean doAction) {
        // Runs the callback later on the handler's thread rather than on the caller's thread.
        handler.post(new DeferredCall(callback, disposition, doAction, 0));
    }

    /**
     * Writes the IEEE 754 bits in big-endian order, so 1.0f becomes 3F 80 00 00; readFloat
     * reverses it.
     */
    public static void writeFloat(byte[] bytes, int index, float value) {
        int word = Float.floatToIntBits(value);
        bytes[index] = (byte)(word >> 24);
        bytes[index + 1] = (byte)(word >> 16);
        bytes[index + 2] = (byte)(word >> 8);
        bytes[index + 3] = (byte)word;
    }

    public static float readFloat(int index, byte[] bytes) {
        int word = ((bytes[index] & 0xFF) << 24) | ((bytes[index + 1] & 0xFF) << 16) | ((bytes[index + 2] & 0xFF) << 8) | (bytes[index + 3] & 0xFF);
        return Float.intBitsToFloat(word);
    }

    /**
     * A caller-supplied deflater is reset and reused but left open, so it still belongs to the
     * caller. An empty payload gives a bare 12-byte header with no trailer and uses no sequence
     * number.
     */
    public static byte[] buildPacket(byte[] compressedPayload, boolean hasTemperature, float compressedTemperatureCelsius, boolean wantLag, float x, float y, float z, float elapsedTimeStamp, Deflater deflater) {
        byte[] payload = compressedPayload;
        int uncompressedLength = payload.length;
        int flags = 0;
        if (uncompressedLength != 0) {
            byte[] compressed = null;
            Deflater active = deflater;
            try {
                if (active != null) active.reset();
                else active = new Deflater(Deflater.BEST_COMPRESSION, true);
                active.setInput(payload);
                active.finish();
                // The buffer starts slightly larger than the input and doubles whenever it fills,
                // so output of any size fits.
                byte[] scratch = new byte[payload.length + 16];
                int offset = 0;
                while (!active.finished()) {
                    if (offset == scratch.length) {
                        byte[] larger = new byte[scratch.length * 2];
                        System.arraycopy(scratch, 0, larger, 0, offset);
                        scratch = larger;
                    }
                    offset += active.deflate(scratch, offset, scratch.length - offset);
                }
                compressed = new byte[offset];
                System.arraycopy(scratch, 0, compressed, 0, offset);
            }
            catch (Throwable ignore) { }
            // a deflater created here is not kept
            if (active != null && active != deflater) active.end();
            // The compressed form is kept only when it is strictly shorter, and a failed
            // compression leaves compressed null so the raw bytes are sent instead. For example,
            // 100 bytes that deflate to 60 are sent compressed and the packet totals 12 + 60 + 25
            // = 97 bytes.
            if (compressed != null && compressed.length < uncompressedLength) {
                payload = compressed;
                flags |= PACKET_FLAG_COMPRESSED;
            }
        }

        if (wantLag) flags |= PACKET_FLAG_WANT_LAG;
        if (uncompressedLength != 0) flags |= PACKET_FLAG_LAG;

        int compressedLength = payload.length;
        // non-empty payloads get a trailer: four floats, the lag type, a sequence number and a timestamp
        byte[] packet = new byte[12 + compressedLength + (uncompressedLength != 0 ? 25 : 0)];
        packet[0] = PACKET_MAGIC[0];
        packet[1] = PACKET_MAGIC[1];
        packet[2] = (byte)flags;
        // Each length takes two big-endian bytes, and receivers use the uncompressed length to
        // size the inflated payload.
        packet[3] = (byte)(uncompressedLength >> 8);
        packet[4] = (byte)uncompressedLength;
        packet[5] = (byte)(compressedLength >> 8);
        packet[6] = (byte)compressedLength;
        packet[7] = (byte)(hasTemperature ? 1 : 0);
        int word = Float.floatToIntBits(compressedTemperatureCelsius);
        packet[8] = (byte)(word >> 24);
        packet[9] = (byte)(word >> 16);
        packet[10] = (byte)(word >> 8);
        packet[11] = (byte)word;
        System.arraycopy(payload, 0, packet, 12, compressedLength);

        if (uncompressedLength != 0) {
            writeFloat(packet, 12 + compressedLength, x);
            writeFloat(packet, 16 + compressedLength, y);
            writeFloat(packet, 20 + compressedLength, z);
            writeFloat(packet, 24 + compressedLength, elapsedTimeStamp);

            // The atomic counter keeps sequence numbers unique even when packets are built on
            // several threads at once.
            int sequenceNumber = sequence.incrementAndGet();
            long milliseconds = SystemClock.elapsedRealtime();
            packet[28 + compressedLength] = PACKET_LAG_TYPE;
            packet[29 + compressedLength] = (byte)(sequenceNumber >> 24);
            packet[30 + compressedLength] = (byte)(sequenceNumber >> 16);
            packet[31 + compressedLength] = (byte)(sequenceNumber >> 8);
            packet[32 + compressedLength] = (byte)sequenceNumber;
            // Only the low 32 bits of the elapsed-realtime clock fit in the trailer.
            packet[33 + compressedLength] = (byte)(milliseconds >> 24);
            packet[34 + compressedLength] = (byte)(milliseconds >> 16);
            packet[35 + compressedLength] = (byte)(milliseconds >> 8);
            packet[36 + compressedLength] = (byte)milliseconds;
        }
        return packet;
    }

    /**
     * Frames a payload behind a five-byte header made of the magic, a type byte and a two-byte
     * big-endian length, and never compresses it.
     */
    public static byte[] buildSimplePacket(byte what, byte[] payload) {
        int length = payload.length;
        byte[] packet = new byte[5 + length];
        packet[0] = PACKET_MAGIC[0];
        packet[1] = PACKET_MAGIC[1];
        packet[2] = what;
        packet[3] = (byte)(length >> 8);
        packet[4] = (byte)length;
        System.arraycopy(payload, 0, packet, 5, length);
        return packet;
    }

    public static boolean hasValidHeader(int length, byte[] bytes) {
        // Also rejects a length larger than the array, so later reads at fixed offsets stay within
        // the bytes actually received.
        return length >= PACKET_MAGIC.length && length <= bytes.length && bytes[0] == PACKET_MAGIC[0] && bytes[1] == PACKET_MAGIC[1] && bytes[2] == PACKET_MAGIC[2];
    }

    public static double decodeTemperature(int length, byte[] bytes) {
        if (!hasValidHeader(length, bytes) || length < TEMPERATURE_MIN_PAYLOAD || (bytes[3] & 0xFF) < TEMPERATURE_PAYLOAD_VERSION) return Double.NaN;
        float celsius = readFloat(TEMPERATURE_VALUE_OFFSET, bytes);
        // Written as negated comparisons, the range test keeps -90 and 70 themselves as valid
        // readings.
        if (!Float.isNaN(celsius) && !(celsius < TEMPERATURE_MIN_CELSIUS) && !(celsius > TEMPERATURE_MAX_CELSIUS)) return celsius;
        return Double.NaN;
    }

    /**
     * Synchronized so that comparing against and replacing the stored reading happens as one step
     * among concurrent callers.
     */
    public static synchronized void updateTemperature(int length, byte[] bytes) {
        double celsius = decodeTemperature(length, bytes);
        if (Double.isNaN(celsius)) return;
        // the packet carries the reading's age in seconds
        long timeMilliseconds = SystemClock.elapsedRealtime()
                - (Double.isNaN(decodeTemperature(length, bytes)) ? -1L : ((bytes[TEMPERATURE_TIMESTAMP_OFFSET] & 0xFF) << 8 | (bytes[TEMPERATURE_TIMESTAMP_OFFSET + 1] & 0xFF)) * 1000L);
        // A reading whose computed time is older than the stored one is dropped, unless no reading
        // has been stored yet; for example, an age of 00 05 puts the reading 5000 ms before now.
        if (!Double.isNaN(temperature) && timeMilliseconds < temperatureTime) return;
        temperature = celsius;
        temperatureTime = timeMilliseconds;
        // Only the first accepted reading is logged.
        if (!temperatureLogged) {
            temperatureLogged = true;
            DiagnosticLog.log(TAG_HUD, "outside temperature from the HUD phone: " + Math.round(celsius) + "°C");
        }
    }

    public static void wakeListeners() {
        // Iterates a snapshot, so listeners added or removed meanwhile don't disturb the loop.
        // Every element must be a ReportingService or the cast throws.
        for (ReportingService outgoing : (CopyOnWriteArrayList<ReportingService>)listeners) {
            // Setting the flag under the same lock used for notifyAll means a thread waiting on
            // that lock sees positionDue as true when it wakes.
            synchronized (outgoing.lock) {
                outgoing.positionDue = true;
                outgoing.lock.notifyAll();
            }
        }
    }

}
