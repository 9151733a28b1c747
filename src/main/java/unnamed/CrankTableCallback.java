package unnamed;

import cc.mibevo.dashforge.CrankActivity;

/**
 * End of the crank screen's curve read, after its coolant axis: kind 0 when all three curves were
 * read, which shows them; kind 1 when a read failed.
 */
public final class CrankTableCallback implements Runnable {
    public final CrankDataListener listener;
    public final int kind;

    public CrankTableCallback(CrankDataListener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        CrankActivity activity = listener.activity;
        if (kind == 0) {
            activity.tableStatus.setText("");
            CrankActivity.refresh(activity);
        } else {
            activity.tableStatus.setText(TuneUtil.getStringOrFallback(activity, 3266));
        }
    }
}
