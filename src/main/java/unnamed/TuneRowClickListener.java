package unnamed;

import android.app.AlertDialog;
import android.view.View;

import cc.mibevo.dashforge.R;
import cc.mibevo.dashforge.TuneLibraryActivity;

/**
 * A saved tune's row in the tune library, and its "⋮" button: both open the tune's actions (load,
 * rename, delete, share, send to the car), which ActionDialogListener carries out. A locked tune
 * still lists them; ActionDialogListener sends every action but delete through the feature gate.
 */
public final class TuneRowClickListener implements View.OnClickListener {
    public final TuneLibraryActivity activity;
    public final TuneEntry entry;
    public final boolean locked;

    public TuneRowClickListener(TuneLibraryActivity activity, boolean locked, TuneEntry entry) {
        this.activity = activity;
        this.locked = locked;
        this.entry = entry;
    }

    /**
     * Same fields as the other constructor, with parameters in a different order.
     */
    public TuneRowClickListener(TuneLibraryActivity activity, TuneEntry entry, boolean locked) {
        this.activity = activity;
        this.entry = entry;
        this.locked = locked;
    }

    @Override
    public final void onClick(View v) {
        new AlertDialog.Builder(this.activity)
                .setTitle(this.entry.name)
                .setItems(this.activity.getResources().getStringArray(R.array.tune_row_actions), new ActionDialogListener(this.activity, this.entry, this.locked, 3))
                .setNegativeButton(TuneUtil.getStringOrFallback(this.activity, 11), null)
                .show();
    }
}
