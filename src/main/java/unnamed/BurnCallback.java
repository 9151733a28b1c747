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
    public final void onFailure(String reason) {
        AutoTuneController batt = owner;
        BurnHelper.recordBurn(
                batt.context,
                8,
                burnStatus,
                -1L,
                -1L,
                StringUtil.concatStrings("not burned: ", reason),
                0L);
        batt.showBurnError(
                tag,
                StringUtil.concatStrings("burn failed: ", reason),
                TuneUtil.formatText(batt.context, 3237, reason));
    }

    @Override
    public final void onData(byte[] data) {
        BurnHelper.reburn(
                owner.context,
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
