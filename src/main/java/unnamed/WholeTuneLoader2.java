/*
 * Handles the read-back result for one chunk of a whole-tune load. When enough data arrives, it is
 * copied into the shared buffer and the transfer continues at the next offset with the same
 * attempt. An error or a short read is logged against the target's type code, a message is
 * appended to log, and the whole page send restarts with attempt raised by one.
 */
package unnamed;

import android.content.Context;

public final class WholeTuneLoader2 implements BaseListener2 {
    public final int size;
    public final Context context;
    public final UsbPacket target;
    public final String path;
    public final StringBuilder log;
    public final EcuConnection callback;
    public final OfflineResult sink;
    public final int attempt;
    public final Logger2 listener;
    public final byte[] buffer;
    public final int offset;
    public final long timestamp;
    
    public WholeTuneLoader2(
        int size, Context context, UsbPacket target, String path, StringBuilder log, EcuConnection callback,
        OfflineResult sink, int attempt, Logger2 listener, byte[] buffer, int offset, long timestamp) {
        this.size = size;
        this.context = context;
        this.target = target;
        this.path = path;
        this.log = log;
        this.callback = callback;
        this.sink = sink;
        this.attempt = attempt;
        this.listener = listener;
        this.buffer = buffer;
        this.offset = offset;
        this.timestamp = timestamp;
    }

    @Override
    public void onError(String e) {
        final UsbPacket d = target;
        final int v = d.type;
        final Context ctx = context;
        // Logs the failure against the target's type code and path before the retry, so each
        // failed attempt leaves a record.
        BurnHelper.logBurnForCode(ctx, v, path, -1, -1, Utils.concatStrings("whole-tune load: read-back failed: ", e), 0);
        // The target type appears in hex in the message appended to log.
        Object[] a = new Object[]{Integer.toHexString(d.type)};
        final String m = TuneUtil.formatText(ctx, 1548, a);
        log.append(m).append('\n');
        TuneTransfer.sendPages(ctx, callback, sink, attempt + 1, true, TuneMode.TUNE, log, listener);
    }

    @Override
    public void onData(byte[] e) {
        final Logger2 l = listener;
        final String d = path;
        final OfflineResult f = sink;
        final StringBuilder s = log;
        final Context ctx = context;
        // A null result counts as short. With size 256 and offset 512, bytes 0..255 land at buffer
        // 512..767 and the next chunk starts at 768; any bytes past size are ignored.
        if (e != null && e.length >= size) {
            System.arraycopy(e, 0, buffer, offset, size);
            TuneTransfer.sendPageChunk(ctx, callback, f, attempt, buffer, offset + size, s, d, timestamp, l);
            return;
        }
        final UsbPacket target = this.target;
        final int t = target.type;
        BurnHelper.logBurnForCode(ctx, t, d, -1, -1, "whole-tune load: short read-back", 0);
        Object[] a;
        a = new Object[]{Integer.toHexString(target.type)};
        s.append(TuneUtil.formatText(ctx, 1547, a)).append('\n');
        // Same retry as onError, but with the short-read message.
        TuneTransfer.sendPages(ctx, callback, f, attempt + 1, true, TuneMode.TUNE, s, l);
    }
}
