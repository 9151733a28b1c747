/*
 * Handles bytes read back from flash page 8. A null result is logged through BurnHelper and
 * reported as a failed status. Otherwise it checksums the bytes, counts mismatches against the
 * page map, and sends a CRC request whose reply goes to a CrcReadCallback holding those results.
 */
package unnamed;

import android.content.Context;

public final class ReadBackCallback implements BytesConsumer {
    public final StatusCallback sink;

    public final long startTime;

    public final String name;

    public final Context context;

    public ReadBackCallback(Context ctx, String flashROM, long now, StatusCallback status) {
        super();

        context = ctx;
        name = flashROM;
        startTime = now;
        sink = status;
    }

    @Override
    public final void consume(byte[] bytes0) {

        int flashPageID = 8;
        int mismatches = 0;
        if (bytes0 == null) {
            long startTime = this.startTime;
            BurnHelper.logBurnForCode(this.context, flashPageID, name, -1L, -1L, "read-back failed", startTime);
            sink.onStatus("the read-back failed", false);
            return;
        }

        final long crc = OfflineResult.checksum(bytes0);
        int[] mismatches1 = {-1};
        // Without a context no comparison runs and the mismatch count stays 0.
        final int mis = this.context != null
                ? BurnHelper.countMismatches(BurnHelper.pageMapFor(flashPageID), bytes0, mismatches1)
                : mismatches;

        EcuConnection.current.send(EcuConnection.crcRequest(flashPageID), null,
                new CrcReadCallback(this, crc, mis, mismatches1, 1));
    }

}
