/*
 * Dialog click handler that starts a tune import in TuneLibraryActivity with the stored entry,
 * file and item list. The constructor used sets the mode: the five-argument one gives mode 0 and
 * imports with false, the four-argument one gives mode 1 and imports with true.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.TuneLibraryActivity;

import java.util.ArrayList;

public final class TuneConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final TuneLibraryActivity activity;
    public final TuneEntry first;
    public final OfflineResult second;
    public final ArrayList items;

    /**
     * The extra OfflineResult parameter is what distinguishes this overload from the four-argument
     * one.
     */
    public TuneConfirmListener(TuneLibraryActivity activity, TuneEntry tuneEntry, OfflineResult tuneFile2, OfflineResult otherFile, ArrayList uniqueItems) {
        this.mode = 0;
        this.activity = activity;
        this.first = tuneEntry;
        this.second = tuneFile2;
        this.items = uniqueItems;
    }

    public TuneConfirmListener(TuneLibraryActivity activity, TuneEntry tuneEntry, OfflineResult tuneFile2, ArrayList uniqueItems) {
        this.mode = 1;
        this.activity = activity;
        this.first = tuneEntry;
        this.second = tuneFile2;
        this.items = uniqueItems;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so any dialog button wired to this listener starts the
        // import.
        switch (this.mode) {
            case 0: {
                int DEFAULT_MODE = TuneLibraryActivity.DEFAULT_MODE;
                this.activity.startImport(this.first, this.second, this.items, false, null);
                break;
            }
            default: {
                int DEFAULT_MODE2 = TuneLibraryActivity.DEFAULT_MODE;
                this.activity.startImport(this.first, this.second, this.items, true, null);
                break;
            }
        }
    }
}
