/*
 * The activity's lower or upper limit takes the decoded value, the display is refreshed, and then
 * the result view and a message report match or mismatch.
 */
package unnamed;

import android.widget.TextView;

import cc.mibevo.dashforge.TpsCalActivity;

// Checks the read-back value of a TPS calibration setting against the value written
public final class TpsCalCallback implements ByteConsumer {
    public final TableSetting reader;
    public final TpsCalActivity uiActivity;
    public final TpsCalActivity contextActivity;
    public final boolean showDelta;
    public final int baseValue;
    public final int expected;
    public final String label;

    public TpsCalCallback(TpsCalActivity target, TpsCalActivity context, TableSetting settingReader,
                          int value, boolean delta, int baseline, String tag) {
        this.uiActivity = target;
        this.contextActivity = context;
        this.reader = settingReader;
        this.expected = value;
        this.showDelta = delta;
        this.baseValue = baseline;
        this.label = tag;
    }

    @Override
    public final void accept(byte[] bytes) {
        TpsCalActivity ctx = this.contextActivity;
        TpsCalActivity a = this.uiActivity;
        // Null bytes mean nothing was read back: the limits and display stay as they were and only
        // the failure texts appear.
        if (bytes == null) {
            a.resultView.setTextColor(0xFFE8C65A);
            a.resultView.setText(TuneUtil.getStringOrFallback(ctx, 1193));
            a.showMessage(TuneUtil.getStringOrFallback(ctx, 1194));
            return;
        }
        // readBits from position 0 decodes the setting, and the long result is cast to int before
        // use.
        int seen = (int) this.reader.readBits(0, bytes);
        // Any reader other than tpsMinSetting is taken as the upper limit.
        if (this.reader == a.tpsMinSetting) {
            a.lowerLimit = seen;
        } else {
            a.upperLimit = seen;
        }
        a.refreshDisplay();
        if (seen == this.expected) {
            a.resultView.setTextColor(0xFF80CBC4);
            // With showDelta the text also carries the distance from baseValue, e.g. seen 850 and
            // baseValue 120 give 730.
            a.resultView.setText(this.showDelta
                    ? TuneUtil.formatText(ctx, 1208,
                            Integer.valueOf(seen), Integer.valueOf(this.baseValue), Math.abs(seen - this.baseValue))
                    : TuneUtil.formatText(ctx, 1195, this.label, seen));
            a.showMessage(TuneUtil.formatText(ctx, 1196, this.label));
            return;
        }
        // On a mismatch the limit already holds the read-back value, not the one written.
        a.resultView.setTextColor(0xFFFF7A72);
        a.resultView.setText(TuneUtil.formatText(ctx, 1197, Integer.valueOf(expected), Integer.valueOf(seen)));
        a.showMessage(TuneUtil.getStringOrFallback(ctx, 1198));
    }
}
