/*
 * Runs one of four actions on a cranking settings screen, chosen by the action code given at
 * construction. Code 0 shows a looked-up string in a fixed colour on the primary status label.
 * Codes 1 and 2 write the pages of the primary group (with its paired group) or of the secondary
 * group. Any other code saves to the chiptune and then reads it back. Before a write, a page set
 * that conflicts with a RAM hold goes to a confirmation dialog that receives this runnable, so the
 * same action can run again once the user answers.
 */
package unnamed;

import android.widget.TextView;

import cc.mibevo.dashforge.CrankActivity;

import java.util.ArrayList;

public final class CrankActionRunnable implements Runnable {
    public final int action;
    public final CrankActivity activity;

    public CrankActionRunnable(CrankActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The dialog and the callbacks get this same object, and the stored action code is what
        // sends a repeated run down the same branch.
        switch (action) {
            case 0: {
                activity.primaryStatus.setTextColor(-34190);
                activity.primaryStatus.setText(TuneUtil.getStringOrFallback(activity, 3291));
                return;
            }
            case 1: {
                CrankActivity a = activity;
                // The primary write covers the pages of both the primary and the paired group, so
                // the hold check and the burn use the same combined set.
                int[] pages = RamHold.pagesOf(a.primaryGroup, a.pairedGroup);
                if (RamHold.conflictsWithHold(a.primaryGroup.table, pages)) {
                    RamHold.askBeforeOpen(a, a.primaryGroup.table, this, null, pages);
                } else {
                    EcuConfig table = a.primaryGroup.table;
                    ArrayList pageNums = BurnHelper.pageNumbersOf(a.primaryGroup, a.pairedGroup);
                    // Each write reports on its own group's status label, so the primary and
                    // secondary writes update separate TextViews.
                    TextView label = a.primaryStatus;
                    TuneMode mode = TuneMode.TUNE;
                    MultiCallback cb = new MultiCallback(6, this);
                    CrankingSettingsHolder holder = new CrankingSettingsHolder(label, a, cb, 16);
                    BurnHelper.burnPages(a, table, pageNums, label, mode, holder);
                }
                return;
            }
            case 2: {
                CrankActivity a = activity;
                int[] pages = RamHold.pagesOf(a.secondaryGroup);
                if (RamHold.conflictsWithHold(a.secondaryGroup.table, pages)) {
                    RamHold.askBeforeOpen(a, a.secondaryGroup.table, this, null, pages);
                } else {
                    EcuConfig table = a.secondaryGroup.table;
                    ArrayList pageNums = BurnHelper.pageNumbersOf(a.secondaryGroup);
                    TextView label = a.secondaryStatus;
                    TuneMode mode = TuneMode.TUNE;
                    MultiCallback cb = new MultiCallback(7, this);
                    CrankingSettingsHolder holder = new CrankingSettingsHolder(label, a, cb, 16);
                    BurnHelper.burnPages(a, table, pageNums, label, mode, holder);
                }
                return;
            }
            // Any code other than 0, 1 or 2, negatives included, lands here and does a save
            // followed by a read.
            default: {
                CrankActivity a = activity;
                CrankActivity.saveToChiptune(a);
                CrankActivity.readFromChiptune(a);
            }
        }
    }
}
