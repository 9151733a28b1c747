/*
 * Compares one reply with the expected packet's payload and, when the reply is null or differs,
 * appends a line naming the packet type in hex to a report shared by the whole transfer. It then
 * calls TuneTransfer.sendPages with the same state, result, listener, report and stats, so each
 * callback drives the next step and the report accumulates across steps.
 */
package unnamed;

import android.content.Context;

import java.util.Arrays;

// Checks one reply against the expected bytes, notes a missing or different reply in the
// report, then goes on with the next page.
public final class ChecksumCallback implements BytesConsumer {
    public final StringBuilder report;
    public final Context context;
    public final UsbPacket expected;
    public final EcuConnection state;
    public final OfflineResult result;
    /**
     * Step count of the transfer; consume passes depth + 1 on, so a callback built with depth 2
     * continues at 3.
     */
    public final int depth;
    public final TuneMode listener;
    public final Logger2 stats;

    public ChecksumCallback(StringBuilder report, Context context,

            UsbPacket expected, EcuConnection state, OfflineResult result, int depth, TuneMode listener, Logger2 stats) {
        this.report = report;
        this.context = context;
        this.expected = expected;
        this.state = state;
        this.result = result;
        this.depth = depth;
        this.listener = listener;
        this.stats = stats;
    }

    @Override
    public void consume(byte[] bytes) {
        final Context context = this.context;
        StringBuilder report = this.report;
        final UsbPacket expected = this.expected;
        // Null and mismatched replies get different texts; an equal reply adds nothing.
        // Arrays.equals also treats a length difference as a mismatch.
        if (bytes == null) {
            report.append(TuneUtil.formatText(context, 1543, Integer.toHexString(expected.type)));
            report.append('\n');
        } else if (!Arrays.equals(bytes, expected.payload)) {
            report.append(TuneUtil.formatText(context, 1544, Integer.toHexString(expected.type)));
            report.append('\n');
        }
        // Keep sending either way.
        TuneTransfer.sendPages(context, this.state, this.result, this.depth + 1, false, this.listener, report, this.stats);
    }
}
