package unnamed;

import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tasks sharing one started flag run their body at most once between them. Later runs return
 * before the status is set.
 */
public final class AutoTuneStartTask implements Runnable {
    public final Bibliography owner;
    public final AtomicBoolean started;
    public final boolean flag;
    public final int code;
    public final String label;
    public AutoTuneStartTask(final Bibliography owner, final AtomicBoolean started, final boolean flag, final int code, final String label) {
        this.owner = owner;
        this.started = started;
        this.flag = flag;
        this.code = code;
        this.label = label;
    }
    @Override
    public final void run() {
        // runs only once
        if (!started.compareAndSet(false, true)) return;
        TuneController.statusMessage = TuneUtil.getStringOrFallback((VeAutoTuneActivity) owner.third, 3020);
        ((TableSetting[]) owner.fourth)[1].scanTable(new MultiCallback2(0, this));
    }

    /**
     * Where the checks before the reading report to the session. The session holds first the car's
     * signature, second the callback that gets the TuneController (a RetryingResultCallback), third
     * the VeAutoTuneActivity, fourth its VE, rpm and load tables, fifth the car's descriptor
     * (LabeledValue) and sixth the user's option. An error ends the preparation; else the tables
     * are read, flag, code and label going on to the TuneController.
     */
    public static void report(Bibliography session, String error, boolean flag, int code, String label) {
        if (error != null) {
            ((EventCallback) session.second).onEvent(null, error);
            return;
        }
        new AutoTuneStartTask(session, new AtomicBoolean(), flag, code, label).run();
    }
}
