/*
 * Handles the bytes read back after a page burn. If the read-back is null or the link has gone,
 * the page is recorded as failed, logged, and the burn continues at the next page through
 * burnPagesFrom. Otherwise the local checksum and an optional byte comparison are handed to a
 * CrcReadCallback together with a CRC request.
 */
package unnamed;

public final class CrcCheckCallback implements BytesConsumer {
    public final PageLoader task;
    public final String label;
    public final long expectedCrc;

    public CrcCheckCallback(PageLoader task, String label, long expectedCrc) {
        this.task = task;
        this.label = label;
        this.expectedCrc = expectedCrc;
    }

    @Override
    public final void consume(byte[] data2) {
        // A null array means the read-back failed.
        if (data2 == null) {
            task.failedPages.add(task.pageIndex);
            task.log.append(TuneUtil.formatText(task.context, 2733, task.pageIndex)).append(" ");
            // -1 marks CRC values that could not be obtained.
            BurnHelper.logBurn(task.context, task.pageStore, task.pageIndex, task.requestId, label, -1L, -1L, "read-back failed", task.verbose, 0L);
            BurnHelper.burnPagesFrom(task.context, task.pageStore, task.allPages, task.currentIndex + 1, task.resultList, task.failedPages, task.log, task.verbose, task.progressView, task.sink, task.nextStep);
            return;
        }
        // The checksum is computed before the link check, so the dropped-link log entry still
        // records it.
        long actualCrc = OfflineResult.checksum(data2);
        EcuConnection eq = EcuConnection.current;
        if (eq == null || !eq.isConnected()) {
            task.failedPages.add(task.pageIndex);
            task.log.append(TuneUtil.formatText(task.context, 2734, task.pageIndex)).append(" ");
            BurnHelper.logBurn(task.context, task.pageStore, task.pageIndex, task.requestId, label, actualCrc, -1L, "link dropped before the CRC", task.verbose, 0L);
            BurnHelper.burnPagesFrom(task.context, task.pageStore, task.allPages, task.currentIndex + 1, task.resultList, task.failedPages, task.log, task.verbose, task.progressView, task.sink, task.nextStep);
            return;
        }
        // A one-element array lets countMismatches return a position alongside the count. -1 stays
        // if none is set.
        int[] mismatch = new int[] {-1};
        // When verbose is true the comparison is skipped and the count is 0.
        int mismatches = task.verbose ? 0 : BurnHelper.countMismatches(BurnHelper.pageMapFor(task.requestId), data2, mismatch);
        eq.send(EcuConnection.crcRequest(task.requestId), null, new CrcReadCallback(this, actualCrc, mismatches, mismatch, 0));
    }
}
