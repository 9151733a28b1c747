/*
 * Carries the full export state from one chunk request to the next: a successful reply calls
 * TuneTransfer.sendChunk with the same session, table, output and sink and an advanced offset,
 * while an error is formatted into a line for the sink.
 */
package unnamed;

import android.content.Context;

// One chunk of a table export: on success the next chunk is requested, on failure the
// error is reported
public final class TuneExportCallback implements BaseListener2 {
    public final UsbPacket tracker;
    public final int length;
    public final int tableId;
    public final TuneMode options;
    public final Context context;
    public final OfflineResult table;
    public final EcuConnection session;
    public final int offset;
    public final boolean useHex;
    public final StringBuilder output;
    public final Logger2 sink;

    public TuneExportCallback(Context ctx, EcuConnection session, OfflineResult table, int tableId,
                              int offset, int length, boolean useHex, TuneMode options,
                              StringBuilder output, Logger2 sink, UsbPacket tracker) {
        this.context = ctx;
        this.session = session;
        this.table = table;
        this.tableId = tableId;
        this.offset = offset;
        this.length = length;
        this.useHex = useHex;
        this.options = options;
        this.output = output;
        this.sink = sink;
        this.tracker = tracker;
    }

    @Override
    public final void onError(String message) {
        // The template id follows the hex setting; the tracker's type is printed in hex either
        // way.
        int format = this.useHex ? 1540 : 1541;
        String errorString = RamHold.expandHeldMessage(this.context, message);
        sink.error(TuneUtil.formatText(this.context, format,
                        Integer.toHexString(this.tracker.type), this.offset, errorString));
    }

    @Override
    public final void onData(byte[] data) {
        // The next offset is offset plus length, e.g. 256 and 128 continue at 384; the received
        // data is not read in this method.
        TuneTransfer.sendChunk(this.context, this.session, this.table,
                this.tableId, this.offset + this.length, this.useHex, this.options,
                this.output, this.sink);
    }
}
