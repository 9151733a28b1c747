/*
 * Runs one action on a TuneLibraryActivity, chosen by the code given at construction. Codes 0, 1
 * and 3 refresh the tune list, 2 imports from the activity's current intent, and any other code
 * calls the activity's superBackPressed.
 */
package unnamed;

import android.content.Intent;

import cc.mibevo.dashforge.TuneLibraryActivity;

public final class TuneLibraryTask implements Runnable {
    public final int code;
    public final TuneLibraryActivity activity;

    public TuneLibraryTask(TuneLibraryActivity activity, int code) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.code) {
            case 0:
                int i = TuneLibraryActivity.DEFAULT_MODE;
                this.activity.refreshTuneList();
                return;
            case 1:
                int i2 = TuneLibraryActivity.DEFAULT_MODE;
                this.activity.refreshTuneList();
                return;
            case 2:
                Intent intent = this.activity.getIntent();
                int i3 = TuneLibraryActivity.DEFAULT_MODE;
                // The intent is read when the task runs, not when it is built, so the import sees
                // the activity's intent at that moment.
                this.activity.importFromIntent(intent);
                return;
            case 3:
                int i4 = TuneLibraryActivity.DEFAULT_MODE;
                this.activity.refreshTuneList();
                return;
            default:
                // Any code outside 0 to 3, including a negative one, ends up here.
                TuneLibraryActivity.superBackPressed(this.activity);
                return;
        }
    }
}
