/*
 * Handles one read response during a page transfer. A full response is copied into the shared page
 * buffer at offset and counters[0] is bumped. TuneTransfer.writePageChunk is then called for the
 * next chunk, starting just past the copied bytes. A short or failed read while attempt is below 3
 * and the same connection is current and active is handed to a TaskDispatcher after 60 ms.
 * Otherwise the error goes to the sink unless cancelled.
 */
package unnamed;

import android.content.Context;

public final class ReadCallback4 implements BaseListener2 {
    public final int readLength;
    public final byte[] buffer;
    public final int offset;
    public final int[] counters;
    public final StatusListener sink;
    public final Context context;
    public final EcuConnection mode;
    public final OfflineResult logger;
    public final int pageId, errorCode;
    public final boolean retry;
    public final CancelCheck canceller;
    public final int attempt;

    public ReadCallback4(int readLength, byte[] buffer, int off, int[] count, StatusListener sink,
                  Context context, EcuConnection mode, OfflineResult logger, int pageId, int bytesPerBurn, boolean retry, CancelCheck canceller,
                  int attempt) {
        this.readLength = readLength;
        this.buffer = buffer;
        this.offset = off;
        this.counters = count;
        this.sink = sink;
        this.context = context;
        this.mode = mode;
        this.logger = logger;
        this.pageId = pageId;
        this.errorCode = bytesPerBurn;
        this.retry = retry;
        this.canceller = canceller;
        this.attempt = attempt;
    }

    @Override
    public void onData(byte[] responseData) {
        // Null or short responses take the error path instead of letting arraycopy read past the
        // data.
        if (responseData == null || responseData.length < readLength) {
            reportError("short read");
            return;
        }
        System.arraycopy(responseData, 0, buffer, offset, readLength);
        counters[0]++;
        if (sink instanceof SavedTuneCheck cb) {
            SetupRun owner = cb.run;
            if (SetupRun.isCurrent(owner, cb.v)) {
                SetupRun.restart(owner);
            }
        }
        // The next chunk resumes right after the bytes just copied and reuses the same buffer and
        // counters.
        TuneTransfer.writePageChunk(context, mode, logger, pageId, errorCode, buffer,
                offset + readLength, 0, retry, counters, canceller, sink);
    }


    @Override
    public void onError(String error) {
        reportError(error);
    }


    public void reportError(String msg) {
        // A held message, an attempt of 3 or more, or a changed or inactive connection ends the
        // rescheduling and falls through to reporting.
        if (!RamHold.isHeldMessage(msg) && attempt < 3
                && EcuConnection.current == mode && mode.isActive()) {
            TuneTransfer.mainHandler.postDelayed(new TaskDispatcher(1, this), 60);
            return;
        }
        if (canceller != null && canceller.isCancelled()) return;
        // The message shows errorCode in hex, so a value of 64 appears as 40, along with the chunk
        // offset.
        sink.error(TuneUtil.formatText(context, 1525,
                Integer.toHexString(errorCode), offset, RamHold.expandHeldMessage(context, msg)));
    }
}
