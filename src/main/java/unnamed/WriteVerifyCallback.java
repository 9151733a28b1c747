/*
 * Handles the read-back after one constant is written: it copies the returned bytes into the
 * activity's cached page, formats the value and compares it with the expected text. The outcome
 * goes to the activity's summary line, colored by success, and to DiagnosticLog under SETWRITE.
 * Group rows are redrawn only while pageIndex equals the activity's generation. After a good
 * check, if the active ValueCache for the source path holds the constant, the cache is dropped and
 * reloaded.
 */
package unnamed;

import cc.mibevo.dashforge.SettingsViewerActivity;

/**
 * Compares the value read back after a write with the expected text and reports the outcome
 * in the activity's summary line.
 */
public final class WriteVerifyCallback implements ReadCallback3 {
    public final SettingsViewerActivity activity;
    public final boolean useUserStrings;
    public final PacketField constant;
    public final int pageIndex;
    public final String label;
    public final int offset;
    public final byte[] data;
    public final String expected;
    public final String typed;

    public WriteVerifyCallback(SettingsViewerActivity activity, boolean useUserStrings,
                               PacketField constant, int pageIndex, String label, int offset,
                               byte[] data, String expected, String typed) {
        this.activity = activity;
        this.useUserStrings = useUserStrings;
        this.constant = constant;
        this.pageIndex = pageIndex;
        this.label = label;
        this.offset = offset;
        this.data = data;
        this.expected = expected;
        this.typed = typed;
    }

    @Override
    public final void onResult(ChunkedMessage result) {
        SettingsViewerActivity a = activity;
        // Cleared first, whatever the result, so the activity no longer treats the edit as
        // pending.
        a.editsPending = false;
        if (result.isFinal && !useUserStrings) {
            a.pendingChanges.add(constant.unusedInt);
        }
        byte[] page = result.join();
        byte[] reread = (byte[]) a.rawValues.get(constant.unusedInt);
        // A null join means no data came back: the error name is shown and the cached page stays
        // unchanged.
        if (page == null) {
            if (pageIndex == a.generation) a.renderGroupRows();
            a.summaryView.setTextColor(0xFFFF7A72);
            a.summaryView.setText("⚠ " + label + ": " + result.name);
            return;
        }
        // Only data.length bytes are copied, at offset; when pageIndex no longer equals generation
        // the cached bytes are left alone.
        if (reread != null && pageIndex == a.generation) {
            System.arraycopy(page, 0, reread, offset, data.length);
        }
        String now = reread != null ? a.formatFieldValue(constant, reread) : "?";
        // Success needs result.compressed to be true and the formatted read-back to equal
        // expected; without a cached page the value is "?".
        boolean ok = result.compressed && now.equals(expected);
        String text = label + " → " + now
                + (useUserStrings
                ? TuneUtil.getStringOrFallback(a, 3570)
                : TuneUtil.getStringOrFallback(a, TuneController2.isActive() ? 3571
                : 3572));
        if (pageIndex == a.generation) a.renderGroupRows();
        a.summaryView.setTextColor(ok ? 0xFF54D081 : 0xFFFF7A72);
        a.summaryView.setText(ok ? text
                : TuneUtil.formatText(a, 3592,
                label, now, expected));
        DiagnosticLog.log("SETWRITE", constant.name + " off=" + offset
                + " typed=" + typed
                + " expected=" + expected + " readback=" + now + " ok=" + ok);
        // Reload the cached values when the written constant is one of them.
        if (ok) {
            String path = a.sourcePath;
            String field = constant.name;
            ValueCache table = ValueCache.activeFor(path);
            if (table != null && field != null && table.numbers.containsKey(field)) {
                // current is cleared before loadTable is called, and the DispatchTask2 passed to
                // it receives this callback and the summary text.
                ValueCache.current = null;
                ValueCache.loadTable(a, a.sourcePath,
                        new DispatchTask2(4, this, text));
            }
        }
    }
}
