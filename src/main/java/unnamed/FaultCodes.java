/*
 * Maps a bitmask of fault flags to names and localized labels. decodeFlags assembles an 18-bit
 * mask from the output buffer, and faultNames turns its set bits into English names through
 * faultName. localizedFault maps such a name back to its bit and looks up the label in the
 * parallel string-id arrays. Bits 0-7, 8-15 and 16-17 select the three name groups, and each name
 * array lines up index for index with its id array.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Fault-bit names and their localized labels. */
public abstract class FaultCodes {
    public static final String[] SENSOR_NAMES = {"MAP sensor", "IAT sensor", "Coolant sensor", "TPS", "Battery voltage", "O2 / AFR sensor", "Loss of sync", "EGT sensor"};
    public static final String[] EXTRA_NAMES = {"Flex-fuel sensor", "MAF sensor", "Knock sensor", "Cam sensor", "Oil pressure", "Fuel pressure", "EGT safety shutdown", "AFR safety shutdown"};
    public static final String[] SAFETY_NAMES = {"Water-injection low", "Safety shutdown"};
    public static final int[] SENSOR_STRING_IDS = {2102, 2103, 2104, 2105, 2106, 2107, 2108, 2109};
    public static final int[] EXTRA_STRING_IDS = {2110, 2111, 2112, 2113, 2114, 2115, 2116, 2117};
    public static final int[] SAFETY_STRING_IDS = {2118, 2119};
    /**
     * 18 bits in all: eight sensor names, eight extra names, then the two safety names.
     */
    public static final int FAULT_COUNT = SAFETY_NAMES.length + 16;

    public static String join(String sep, List list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append((String) list.get(i));
        }
        return sb.toString();
    }

    /** Fault bits from bytes 86/87 (big-endian) plus the low two bits of byte 487; 0 when not supported. */
    public static int decodeFlags(byte[] outpc) {
        if (!TuneUtil.isNativeMs3()) {
            return 0;
        }
        // off() yields 0 past the buffer's end, so a short buffer reads as no faults rather than
        // throwing. Example: byte 86 = 0x01, byte 87 = 0x80 and byte 487 = 0x06 give (6 & 3) << 16
        // | 0x0180 = 0x20180.
        int word = off(86, outpc) << 8 | off(87, outpc);
        return (off(487, outpc) & 3) << 16 | word & 0xffff;
    }

    public static String faultName(int bit) {
        if (bit < 8) {
            return SENSOR_NAMES[bit];
        }
        if (bit < 16) {
            return EXTRA_NAMES[bit - 8];
        }
        // Covers bits 16 and 17; a negative bit, or one of 18 or more, throws
        // ArrayIndexOutOfBoundsException.
        return SAFETY_NAMES[bit - 16];
    }

    public static ArrayList faultNames(int mask) {
        ArrayList names = new ArrayList();
        // Mask bits at 18 and above are ignored.
        for (int i = 0; i < FAULT_COUNT; i++) {
            if ((mask & (1 << i)) != 0) {
                names.add(faultName(i));
            }
        }
        return names;
    }

    public static String localizedFault(Context c, String name) {
        for (int i = 0; i < FAULT_COUNT; i++) {
            if (faultName(i).equals(name)) {
                return TuneUtil.getStringOrFallback(c, i < 8 ? SENSOR_STRING_IDS[i] : i < 16 ? EXTRA_STRING_IDS[i - 8] : SAFETY_STRING_IDS[i - 16]);
            }
        }
        // A name that matches no fault comes back unchanged.
        return name;
    }

    /** Unsigned byte at offset o; an out-of-range offset yields 0. */
    public static int off(int o, byte[] p) {
        return (o >= 0 && o < p.length) ? (p[o] & 0xff) : 0;
    }
}
