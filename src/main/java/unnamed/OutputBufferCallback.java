/*
 * Passes a freshly read buffer to a BytesReceiver, flagged true. When the read fails, it
 * substitutes the page the activity already holds at this index, flagged false.
 */
package unnamed;

import cc.mibevo.dashforge.OutputTestActivity;

public final class OutputBufferCallback implements BytesConsumer {
    public final OutputTestActivity activity;
    public final BytesReceiver callback;
    public final int index;
    public final int length;

    public OutputBufferCallback(OutputTestActivity activity, BytesReceiver callback, int index, int length) {
        this.activity = activity;
        this.callback = callback;
        this.index = index;
        this.length = length;
    }

    @Override
    public final void consume(byte[] data) {
        BytesReceiver callback = this.callback;
        if (data != null) {
            callback.receive(data, true);
            return;
        }
        // No fresh data: fall back to the page already shown, or zeros if it does not fit
        byte[] shown = this.activity.pageData.get(this.index);
        int length = this.length;
        // A missing page, or one whose size differs from length, is replaced by a zeroed array, so
        // on this path the receiver always gets exactly length bytes.
        if (shown == null || shown.length != length) {
            shown = new byte[length];
        }
        callback.receive(shown, false);
    }
}
