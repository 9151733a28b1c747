package unnamed;

import cc.mibevo.dashforge.VeAutoTuneActivity;

/**
 * Background work of the VE auto-tune screen. Action 2 lists the datalogs that a session can learn
 * from and hands them to DispatchTask2 26 on the main thread. Action 3 writes the VE table back as
 * it was when the session started; CallbackHub 26 reports the outcome.
 */
public final class ActionRunnable implements Runnable {
    public final VeAutoTuneActivity activity;
    public final int action;

    public ActionRunnable(VeAutoTuneActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        VeAutoTuneActivity activity = this.activity;
        switch (this.action) {
            case 2: {
                java.util.ArrayList logs = LogFile.listLogs(activity);
                activity.runOnUiThread(new DispatchTask2(26, this, logs));
                return;
            }
            default: {
                final TuneController session = activity.session;
                final CallbackHub done = new CallbackHub(26, this);
                if (session == null) {
                    done.onResult((String) null);
                    return;
                }
                TableSetting table = session.veTable;
                // The table as read at the start goes back in one write; a compressed reply is success.
                MemoryBlockReader.writeBytes(activity, table.table, TuneMode.TUNE, table.setting.unusedInt, table.index, table.setting.byteOffset, session.tuneBytes,
                        message -> activity.runOnUiThread(() -> done.onResult(message.compressed ? null : (message.name != null ? message.name : TuneUtil.getStringOrFallback(activity, 3061)))));
                return;
            }
        }
    }
}
