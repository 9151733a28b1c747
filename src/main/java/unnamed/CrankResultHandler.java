/*
 * Handles the reply to a crank pulse-width request tagged with requestId. A null reply only shows
 * a red failure status. Otherwise an id and a number are decoded from the reply and the number is
 * stored into the activity's pulse state whether or not the id matches. The id check then chooses
 * between a success message that runs onSuccess, and a mismatch message that shows both
 * expectedValue and the confirmed number.
 */
package unnamed;

import android.widget.TextView;

import cc.mibevo.dashforge.CrankActivity;

public final class CrankResultHandler implements ByteConsumer {
    public final CrankActivity activity; public final long requestId;

    public final Runnable onSuccess; public final double expectedValue;

    public CrankResultHandler(CrankActivity activity,

                              long requestId, Runnable onSuccess,
                              double expectedValue) {
        this.activity = activity;
        this.requestId = requestId;
        this.onSuccess = onSuccess;
        this.expectedValue = expectedValue;
    }

    @Override

    public final void accept(byte[] reply) {
        CrankActivity a = this.activity;
        if (reply == null) {
            a.statusView.setTextColor(0xFFFF7A72);
            a.statusView.setText(TuneUtil.getStringOrFallback(a, 3305));
            a.showStatus(TuneUtil.getStringOrFallback(a, 3116));
            return;
        }
        long id = a.decoder.readBits(0, reply);
        double confirmed = a.decoder.readNumber(0, reply);
        a.crankPulseWidth = confirmed;
        a.pulseLoaded = true;
        // The slider works in tenths and is clamped to 0..250: a confirmed 12.34 gives
        // round(123.4) = 123, while 30.0 gives 300 and is clamped to 250.
        a.pulseSliderPos = CrankActivity.clamp((int) Math.round(confirmed * 10.0),
                0, 250);
        a.updatePulseViews();
        if (id == requestId) {
            a.statusView.setTextColor(0xFF80CBC4);
            a.statusView.setText(TuneUtil.formatText(
                    a,3306, confirmed));
            a.showStatus(TuneUtil.getStringOrFallback(a, 3307));
            // onSuccess is optional and runs only when the reply's id matches this request.
            if (onSuccess != null) {
                onSuccess.run();
            }
        } else {
            a.statusView.setTextColor(0xFFFF7A72);
            a.statusView.setText(TuneUtil.formatText(
                    a, 3308, expectedValue, confirmed));
            a.showStatus(TuneUtil.getStringOrFallback(a, 3290));
        }
    }
}
