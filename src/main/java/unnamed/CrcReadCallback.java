/*
 * Handles the result of reading a page's CRC back after a burn, in two modes chosen by kind. Kind
 * 0 serves a multi-page burn driven through a CrcCheckCallback and its PageLoader. Any other kind
 * serves a single read-back through a ReadBackCallback. In mode 0 every outcome records the page
 * in resultList or failedPages, logs it, and then calls BurnHelper.burnPagesFrom at currentIndex +
 * 1, so the page loop goes on whatever happened. In the other mode the outcome is logged under
 * code 8 and reported to the StatusCallback.
 */
package unnamed;

import android.content.Context;

public final class CrcReadCallback implements BaseListener2 {
    public final int kind;
    public final BytesConsumer owner;
    public final long expectedCrc;
    /**
     * This is the count of written bytes that the page no longer held, and a non-zero count turns
     * a matching CRC into a failure. offsets[0] is read whenever the count is non-zero, so offsets
     * then needs at least one element.
     */
    public final int byteCount;
    public final int[] offsets;
    

    public CrcReadCallback(BytesConsumer owner, long expectedCrc, int byteCount, int[] offsets, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.expectedCrc = expectedCrc;
        this.byteCount = byteCount;
        this.offsets = offsets;
    }


    @Override
    public final void onError(String message) {

        switch (kind) {
            case 0: {
                CrcCheckCallback crcCheckCallback = (CrcCheckCallback) owner;
                PageLoader burnContext = crcCheckCallback.task;
                burnContext.failedPages.add(Integer.valueOf(burnContext.pageIndex));
                burnContext.log.append(TuneUtil.formatText(burnContext.context, 2737, burnContext.pageIndex, message)).append(" ");
                BurnHelper.logBurn(burnContext.context, burnContext.pageStore, burnContext.pageIndex,
                        burnContext.requestId, crcCheckCallback.label, expectedCrc, -1, Utils.concatStrings("CRC read failed: ", message), burnContext.verbose, 0L);
                // Continuing from currentIndex + 1 keeps the chain going; without this call the
                // remaining pages would not be processed.
                BurnHelper.burnPagesFrom(burnContext.context, burnContext.pageStore, burnContext.allPages,
                        burnContext.currentIndex + 1, burnContext.resultList, burnContext.failedPages, burnContext.log,
                        burnContext.verbose, burnContext.progressView, burnContext.sink, burnContext.nextStep);
                break;
            }
            default: {
                ReadBackCallback readBackCallback = (ReadBackCallback) owner;
                BurnHelper.logBurnForCode(readBackCallback.context, 8,
                        readBackCallback.name,
                        expectedCrc,
                        -1, Utils.concatStrings("CRC read failed: ", message), readBackCallback.startTime);
                // The read-back path reports the failure to its sink with false.
                readBackCallback.sink.onStatus("CRC read failed (" + message + ")", false);
                break;
            }
        }
    }


    @Override
    public final void onData(byte[] value) {

        String errorMessage = "ok";
        switch (kind) {
            case 0: {
                CrcCheckCallback crcCheckCallback = (CrcCheckCallback) owner;
                PageLoader burnContext = crcCheckCallback.task;
                long j = -1;
                // -1 stands for "no CRC" when fewer than four bytes, or none, arrive; any negative
                // j is treated as unavailable.
                if (value == null || value.length < 4) {
                    j = -1;
                } else {
                    j = TuneUtils.readBigEndianUInt32(value);
                }
                // A match needs a real CRC equal to expectedCrc. For example, with expectedCrc
                // 0x1234, a read of 0x1234 with byteCount 0 succeeds. The same read with byteCount
                // 3 fails and names 3 bytes at offsets[0]. A read of 0x1235 fails as "CRC
                // mismatch".
                boolean match = j >= 0 && j == expectedCrc;
                if (match && byteCount == 0) {
                    burnContext.resultList.add(Integer.valueOf(burnContext.pageIndex));
                } else if (match) {
                    burnContext.failedPages.add(Integer.valueOf(burnContext.pageIndex));
                    burnContext.log.append(TuneUtil.formatText(burnContext.context, 2724, burnContext.pageIndex, byteCount)).append(" ");
                    StringBuilder append = new StringBuilder("the page no longer held ").append(byteCount);
                    append.append(" byte(s) written since its last burn (first at offset ");
                    errorMessage = Utils.appendIntAndTextTo(append, offsets[0], ")");
                } else {
                    burnContext.failedPages.add(Integer.valueOf(burnContext.pageIndex));
                    if (j < 0) {
                        burnContext.log.append(TuneUtil.formatText(burnContext.context, 2735, burnContext.pageIndex)).append(" ");

                        errorMessage = "CRC unavailable";
                    } else {
                        burnContext.log.append(TuneUtil.formatText(burnContext.context, 2736, burnContext.pageIndex)).append(" ");

                        errorMessage = "CRC mismatch";
                    }
                }
                // The page map for this request is forgotten on every CRC match, including the
                // lost-bytes case.
                if (match) {
                    BurnHelper.forgetPageMap(burnContext.requestId);
                }
                BurnHelper.logBurn(burnContext.context, burnContext.pageStore, burnContext.pageIndex, burnContext.requestId,
                        crcCheckCallback.label, expectedCrc, j, errorMessage, burnContext.verbose, crcCheckCallback.expectedCrc);
                // Whatever the outcome, the burn goes on with the next page.
                BurnHelper.burnPagesFrom(burnContext.context, burnContext.pageStore, burnContext.allPages, burnContext.currentIndex + 1, burnContext.resultList, burnContext.failedPages, burnContext.log, burnContext.verbose, burnContext.progressView, burnContext.sink, burnContext.nextStep);
                break;
            }
            default: {
                ReadBackCallback readBackCallback = (ReadBackCallback) owner;
                StatusCallback sink = readBackCallback.sink;
                long j = -1;
                if (value == null || value.length < 4) {
                } else {
                    j = TuneUtils.readBigEndianUInt32(value);
                }
                String reason;
                if (j != expectedCrc) {
                    reason = j < 0 ? "CRC unavailable" : "CRC mismatch";
                } else if (byteCount != 0) {
                    StringBuilder sb = new StringBuilder("the page no longer held ").append(byteCount);
                    sb.append(" byte(s) written since its last burn (first at offset ");
                    reason = Utils.appendIntAndTextTo(sb, offsets[0], ")");
                } else {
                    // When nothing failed, the reason stays "ok".
                    reason = errorMessage;
                }
                Context context = readBackCallback.context;
                String str = readBackCallback.name;

                BurnHelper.logBurnForCode(context, 8, str, expectedCrc, j, reason, readBackCallback.startTime);
                // This forgets page map 8, the same code used for the log call, and only when a
                // context is present and the CRC matched.
                if (readBackCallback.context != null && j == expectedCrc) BurnHelper.forgetPageMap(8);
                // The sink receives exactly one status: lost bytes, unavailable CRC, or mismatch,
                // each with false, or an empty message with true on success.
                if (j >= 0 && j == expectedCrc && byteCount > 0) {
                    sink.onStatus("the page no longer held what was written since its last burn", false);
                } else if (j < 0 || j != expectedCrc) {
                    if (j < 0) {
                        sink.onStatus("CRC unavailable", false);
                    } else {
                        sink.onStatus("CRC mismatch after the burn", false);
                    }
                } else {
                    sink.onStatus("", true);
                }
            }
        }
    }

    
}
