package unnamed;

import android.app.AlertDialog;

import cc.mibevo.dashforge.DashActivity;

/**
 * Asks on the dashboard what to do with a page held in the ECU's RAM: burn it or discard its
 * writes. Mode 0 is a hold restored from an earlier run, mode 1 a hold the ECU still reports as
 * unburned (Need Burn) at link-up.
 */
public final class PageRelinkTask implements Runnable {
    public final int page;
    public final int mode;

    public PageRelinkTask(int page, int mode) {
        this.page = page;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Only a hold that is still current is asked about.
        if (RamHold.currentHeldPage() != page) {
            return;
        }
        DashActivity activity = EcuLink.getInstance().dashboard;
        if (activity == null || !RamHold.isActivityAlive(activity)) {
            DiagnosticLog.log("PAGE", "page 0x" + RamHold.b2h(page) + " is held" + (mode == 1 ? " (Need Burn)" : "")
                    + ": no dashboard to ask on");
            return;
        }
        EcuConfig table = RamHold.loadPageMap(activity);
        int index = RamHold.findPageIndex(table, page);
        String label = index > 0 ? String.valueOf(index) : "0x" + RamHold.b2h(page);
        RamHold.showDialog(activity, new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.getStringOrFallback(activity, 1616))
                .setMessage(TuneUtil.formatText(activity, 1617, label))
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 1618), new BurnPageClickListener(activity, table, page, index, null, null))
                .setNeutralButton(TuneUtil.getStringOrFallback(activity, 1619), new DiscardChangesListener(page, activity, new int[0], () -> { }))
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null));
    }
}
