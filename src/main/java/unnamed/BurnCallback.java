/*
 * Listens for the outcome of a burn on behalf of an AutoTuneController: each status update is kept
 * as text, a data reply starts a read-back of a page, and an error is logged and then reported to
 * the owner as a failure under this listener's tag.
 */
package unnamed;

import android.os.SystemClock;

public final class BurnCallback implements ResultListener {
    public final AutoTuneController owner;
    public final String tag;

    // Last status reported through onResult.
    public String burnStatus;

    public BurnCallback(AutoTuneController owner, String tag) {
        this.owner = owner;
        this.tag = tag;
        this.burnStatus = "none";
    }

    @Override
    public final void onError(String reason) {
        AutoTuneController batt = owner;
        BurnHelper.logBurnForCode(
                batt.activity,
                8,
                burnStatus,
                -1L,
                -1L,
                Utils.concatStrings("not burned: ", reason),
                0L);
        batt.reportFailure(
                tag,
                Utils.concatStrings("burn failed: ", reason),
                TuneUtil.formatText(batt.activity, 3237, reason));
    }

    @Override
    public final void onData(byte[] data) {
        // This listener is wrapped in a MultiCallback so the read-back answer returns to the same
        // object; the received bytes themselves are not used here.
        BurnHelper.readBackPage(
                owner.activity,
                TuneUtil.getSizeForId(8),
                burnStatus,
                SystemClock.elapsedRealtime(),
                new MultiCallback(9, this));
    }

    @Override
    public final void onResult(int code, String msg) {
        burnStatus = EcuConnection.statusText(code, msg);
    }
}
