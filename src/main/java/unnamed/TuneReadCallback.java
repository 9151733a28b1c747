/*
 * Each instance handles the CRC read-back of one page during a whole-tune load. Whether the check
 * passes or fails, and even when the read errors, it ends by calling TuneTransfer.sendPages with
 * attempt + 1. The same log builder, connection, tune and listener are passed along, so messages
 * pile up across pages. A page counts as verified only when its four-byte CRC equals expectedCrc
 * and the packet payload equals expectedBytes.
 */
package unnamed;

import android.content.Context;

import java.util.Arrays;

// Whole-tune load: checks one page's CRC, logs the result, then goes on to the next page.
public final class TuneReadCallback implements BaseListener2 {
    public final UsbPacket page;
    public final long expectedCrc;
    public final byte[] expectedBytes;
    public final OfflineResult tuneSource;
    public final EcuConnection cache;
    public final Context context;
    public final String fileName;
    public final long startTime;
    public final int attempt;
    public final Logger2 listener;
    public final StringBuilder log;

    public TuneReadCallback(long expectedCrc, byte[] expectedBytes, UsbPacket pg, Context context, String fileName,
                            long startTime, StringBuilder log, EcuConnection cache, OfflineResult tuneSource,
                            int attempt, Logger2 listener) {
        this.page = pg;
        this.expectedCrc = expectedCrc;
        this.expectedBytes = expectedBytes;
        this.tuneSource = tuneSource;
        this.cache = cache;
        this.context = context;
        this.fileName = fileName;
        this.startTime = startTime;
        this.attempt = attempt;
        this.listener = listener;
        this.log = log;
    }

    @Override
    public void onData(byte[] readCrc) {
        int page = this.page.type;
        // compare the CRC read back and the page's bytes with the tune
        boolean crcMatch = readCrc != null && readCrc.length >= 4
                && TuneUtils.readBigEndianUInt32(readCrc) == expectedCrc;
        boolean bytesMatch = Arrays.equals(expectedBytes, this.page.payload);
        // -1 stands for no usable CRC when fewer than four bytes, or none, came back.
        long crc = readCrc != null && readCrc.length >= 4 ? TuneUtils.readBigEndianUInt32(readCrc) : -1;
        // A CRC failure takes priority in the detail text, so a page failing both checks reads as
        // a CRC mismatch.
        String detail = "whole-tune load: " + (crcMatch && bytesMatch
                ? "ok"
                : !crcMatch
                ? "CRC mismatch or unavailable"
                : "page differs from the tune");
        BurnHelper.logBurnForCode(context, page, fileName, expectedCrc, crc, detail, startTime);
        StringBuilder w = this.log;
        Context ctx = context;
        // At most one line is logged: a CRC mismatch when a CRC was read, otherwise a byte
        // difference. A short or null CRC with matching bytes adds no line.
        if (readCrc != null && readCrc.length >= 4 && !crcMatch) {
            w.append(TuneUtil.formatText(ctx, 1545, Integer.toHexString(this.page.type))).append('\n');
        } else if (!bytesMatch) {
            w.append(TuneUtil.formatText(ctx, 1544, Integer.toHexString(this.page.type))).append('\n');
        }
        if (crcMatch && bytesMatch) {
            // verified: drop the page from the pending set
            BurnHelper.forgetPageMap(page);
            // Any failure resolving the descriptor is swallowed, so the load still moves on.
            try {
                LabeledValue d = SignatureVerifier.resolveDescriptor(context, TuneUtil.getSignatureForDisplay(context));
                EcuConfig db = d.database;
                if (db != null) {
                    // Page numbers run from 1 to pageCount; every number whose code equals this
                    // page's type is removed from the profile's pending set.
                    for (int i = 1; i <= db.pageCount; i++) {
                        if (EcuConfig.pageCode(db, i) == page) {
                            BurnHelper.pendingPagesFor(db.profileName).remove(i);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // verified or not, go on with the next page
        TuneTransfer.sendPages(context, cache, tuneSource, attempt + 1, true, TuneMode.TUNE, log, listener);
    }

    @Override
    public void onError(String reason) {
        int page = this.page.type;
        String detail = Utils.concatStrings("whole-tune load: CRC read failed: ", reason);
        // The start time is passed as 0 here, unlike in onData.
        BurnHelper.logBurnForCode(context, page, fileName, expectedCrc, -1, detail, 0);
        this.log.append(TuneUtil.formatText(context, 1546, Integer.toHexString(this.page.type), reason)).append('\n');
        // the page's bytes still differ from the tune: note that too
        if (!Arrays.equals(expectedBytes, this.page.payload)) {
            this.log.append(TuneUtil.formatText(context, 1544, Integer.toHexString(this.page.type))).append('\n');
        }
        // Continues exactly as onData does, so a failed read does not stop the load.
        TuneTransfer.sendPages(context, cache, tuneSource, attempt + 1, true, TuneMode.TUNE, log, listener);
    }
}
