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
}
