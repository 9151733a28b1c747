/*
 * Receives the bytes of one page read for the output test screen. It copies them into the
 * activity's buffer for that page at the given offset, then rebuilds the output views. A null
 * block means the read failed, and an error naming the label is shown instead.
 */
package unnamed;

import cc.mibevo.dashforge.OutputTestActivity;

/** Copies a finished page read into the activity's page buffer and rebuilds
 *  its views; a failed read shows an error instead. */
public final class ReadCallback implements BytesConsumer {
    public final OutputTestActivity activity;
    public final String label;
    public final int page;
    public final int length;
    public final int offset;
    public ReadCallback(OutputTestActivity activity, String label, int page, int length, int offset) {
        this.activity = activity;
        this.label = label;
        this.page = page;
        this.length = length;
        this.offset = offset;
    }
    @Override
    public final void consume(byte[] block) {
        OutputTestActivity activity = this.activity;
        // No views are rebuilt on failure, so the old values stay on screen under the red message.
        if (block == null) {
            activity.valueView.setTextColor(0xffff7a72);
            activity.valueView.setText(TuneUtil.formatText(activity, 2705, label));
            return;
        }
        byte[] buffer = (byte[]) activity.pageData.get(page);
        if (buffer != null) {
            // Example: with a 256-byte buffer, offset 250, a 10-byte block and length 4, n =
            // min(10, 6) = 6, then min(4, 6) = 4, so 4 bytes are copied. An offset at or past the
            // buffer's end copies nothing, but the views are still rebuilt.
            int n = Math.min(block.length, buffer.length - offset);
            n = Math.min(length, n);
            if (n > 0) {
                System.arraycopy(block, 0, buffer, offset, n);
            }
        }
        activity.buildOutputViews();
    }
}
