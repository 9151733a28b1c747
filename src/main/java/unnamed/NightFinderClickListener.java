/*
 * A click handler for NightFinderActivity whose kind is fixed at construction. Kinds 0 and 1 start
 * a scan with true and false, kind 2 shows the diff, and any other kind shares the diff report as
 * text.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.NightFinderActivity;

public final class NightFinderClickListener implements View.OnClickListener {

    public final NightFinderActivity activity;

    public final int kind;

    public NightFinderClickListener(final NightFinderActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        switch (this.kind) {
            default:
                // Without a report, a toast is shown instead of sharing; if shareText returns
                // false, a different toast is shown.
                if (this.activity.diffReport == null) {
                    this.activity.showToast(TuneUtil.getStringOrFallback(this.activity, 2612));
                    return;
                }
                if (!AtomicHelper.shareText(this.activity, TuneUtil.getStringOrFallback(this.activity, 2613), this.activity.diffReport, TuneUtil.getStringOrFallback(this.activity, 2614))) {
                    this.activity.showToast(TuneUtil.getStringOrFallback(this.activity, 2615));
                    return;
                }
                break;
            case 0:
                final NightFinderActivity activity3 = this.activity;
                NightFinderActivity.startScan(activity3, true);
                return;
            case 1:
                final NightFinderActivity activity2 = this.activity;
                NightFinderActivity.startScan(activity2, false);
                return;
            case 2:
                final NightFinderActivity activity = this.activity;
                activity.showDiff();
        }
    }
}
