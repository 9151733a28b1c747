/*
 * Carries an activity, tune entry, offline result and name into a dialog click and forwards them
 * to LapStorage.exportTune, choosing the boolean from the which value fixed at construction.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog button listener: runs exportTune with its flag true for button 0, false otherwise.
 */
public final class ConfirmClickListener3 implements DialogInterface.OnClickListener {
    public final int which;
    public final Activity activity;
    public final TuneEntry config;
    public final OfflineResult item;
    public final String text;

    public ConfirmClickListener3(Activity a, TuneEntry e, OfflineResult f, String name, int which) {
        this.which = which;
        this.activity = a;
        this.config = e;
        this.item = f;
        this.text = name;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        // The button index w the dialog reports is ignored: which 0 passes true, and any other
        // value, e.g. 1 or -2, passes false.
        switch (which) {
            case 0:
                LapStorage.exportTune(activity, config, item, text, true);
                break;
            default:
                LapStorage.exportTune(activity, config, item, text, false);
                break;
        }
    }
}
