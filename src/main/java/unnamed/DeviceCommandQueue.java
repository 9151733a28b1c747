/*
 * An EcuConnection that handles its traffic on the main looper. send() posts each frame as a
 * mode-15 TaskRunnable instead of processing it inline. parseFrame turns a raw command into a
 * PageData. Frames with an 0xF_ lead byte use fixed big-endian fields. Letter-coded commands carry
 * an offset in byte 2, and their words are little-endian for p, M, R and C.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cc.mibevo.dashforge.TuneLibraryActivity;

import java.util.Arrays;

/**
 * EcuConnection whose frames are handled locally on the main looper; also
 * holds the frame parser for incoming commands.
 */
public final class DeviceCommandQueue extends EcuConnection {

    public final Context appContext;

    public DeviceCommandQueue(TuneLibraryActivity activity) {
        super(new MultiTask(9), new Handler(Looper.getMainLooper()), new MultiTask(10), 0, null);
        this.appContext = activity.getApplicationContext();
    }

    @Override
    public final boolean usesRawFrames() {
        return false;
    }

    @Override
    public final boolean isActive() {
        return TuneController2.isActive();
    }

    @Override
    public final void send(byte[] frame, BaseListener2 listener) {
        // Posting means the frame is handled on a later main-loop turn, after send returns.
        handler.post(new TaskRunnable(15, this, frame, listener, false));
    }

    /** Reads a 16-bit word at {@code o}; the first byte is the low byte when {@code littleEndian}. */
    public static int readWord(byte[] d, int o, boolean littleEndian) {
        // The caller must ensure o+1 is in range. Example: bytes 0x34 0x12 read little-endian give
        // 0x1234, and big-endian give 0x3412.
        int a = d[o] & 0xff, b = d[o + 1] & 0xff;
        return littleEndian ? (b << 8) | a : (a << 8) | b;
    }

    public static PageData parseFrame(byte[] d) {
        PageData p = new PageData();
        if (d != null && d.length >= 2 && (d[0] & 0xf0) == 0xf0) { // frames with a 0xF_ lead byte
            int b0 = d[0] & 0xff;
            p.offset = d[1] & 0xff;
            if (b0 == 0xf3) { p.pageNo = 3; return p; }
            // The length is bytes 2-3 and the flags are bytes 4-5. A shorter 0xF1 frame falls
            // through with only the offset set.
            if (b0 == 0xf1 && d.length >= 6) {
                p.pageNo = 1; p.length = readWord(d, 2, false); p.flags = readWord(d, 4, false); return p;
            }
            if (b0 == 0xf2 && d.length > 4) {
                p.pageNo = 2; p.length = readWord(d, 2, false);
                // The payload is everything after the 4-byte header.
                p.payload = Arrays.copyOfRange(d, 4, d.length); return p;
            }
            if (b0 == 0xf4) { p.pageNo = 4; return p; }
            return p;
        }
        // A text command needs 3 bytes, since byte 2 is the offset.
        if (d == null || d.length < 3) { p.label = "bad command"; return p; }
        int c0 = d[0] & 0xff;
        p.offset = d[2] & 0xff;
        boolean littleEndian = c0 == 'p' || c0 == 'M' || c0 == 'R' || c0 == 'C';
        switch (c0) {
            case 'B': p.pageNo = 3; return p;
            case 'w': case 'C': case 'M':
                if (d.length < 7) { p.label = "bad write"; return p; }
                // Example: len 4 needs at least 11 bytes. Exactly len bytes are copied, and any
                // extra bytes are ignored.
                int len = readWord(d, 5, littleEndian);
                if (d.length < 7 + len) { p.label = "short write"; return p; }
                p.pageNo = 2; p.length = readWord(d, 3, littleEndian);
                p.payload = Arrays.copyOfRange(d, 7, 7 + len); return p;
            case 'r': case 'p': case 'R':
                if (d.length < 7) { p.label = "bad read"; return p; }
                p.pageNo = 1; p.length = readWord(d, 3, littleEndian); p.flags = readWord(d, 5, littleEndian); return p;
            case 'b': p.pageNo = 3; return p;
            case 'k': case 'd': p.pageNo = 4; return p;
        }
        // An unknown letter leaves pageNo and label unset.
        return p;
    }
}
