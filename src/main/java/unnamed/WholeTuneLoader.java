/*
 * Callback for loading one page during a whole-tune transfer. onResult records a status string
 * from the response code and message. onData sends a zero-filled buffer, sized for the type of the
 * page at index, through TuneTransfer.sendPageChunk along with that status and a start time.
 * onError logs a not-burned entry for the entry's type with the last status and reports a
 * formatted error. The status is "none" until onResult has run.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;

public final class WholeTuneLoader implements ResultListener {

    public final Context context;
    public final EcuConnection session;
    public final OfflineResult tuneFile;
    public final int index;
    public final StringBuilder log;
    public final Logger2 output;
    public final UsbPacket entry;

    public String status = "none";

    public WholeTuneLoader(Context context, EcuConnection session, OfflineResult tuneFile,
                    int index, StringBuilder log, Logger2 output, UsbPacket entry) {
        this.context = context;
        this.session = session;
        this.tuneFile = tuneFile;
        this.index = index;
        this.log = log;
        this.output = output;
        this.entry = entry;
    }

    @Override
    public final void onData(byte[] bytes) {
        String startedAt = status;
        long startMs = SystemClock.elapsedRealtime();
        ArrayList<UsbPacket> pages = tuneFile.pages;
        UsbPacket p = pages.get(index);
        // The buffer is all zeros, and its length comes from TuneUtil.getSizeForId for the page
        // type.
        byte[] EMPTY_BYTES = new byte[TuneUtil.getSizeForId(p.type)];
        TuneTransfer.sendPageChunk(context, session, tuneFile, index, EMPTY_BYTES, 0, log, startedAt, startMs, output);
    }

    @Override
    public final void onError(String reason) {
        BurnHelper.logBurnForCode(context, entry.type, status, -1L, -1L,
                Utils.concatStrings("whole-tune load: not burned: ", reason), 0L);
        // The error text uses string id 1542 with the entry type in hexadecimal and the reason.
        output.error(TuneUtil.formatText(context, 1542,
                Integer.toHexString(entry.type), reason));
    }

    @Override
    public final void onResult(int responseCode, String message) {
        status = EcuConnection.statusText(responseCode, message);
    }
}
