/*
 * Handles clicks for one warning rule row, with the behavior fixed by the action given at
 * construction. Picker actions pass this listener or the rule and button to their callbacks. The
 * sound action opens the system document picker. The dismiss toggle updates the rule and the
 * button text directly.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cc.mibevo.dashforge.WarningsActivity;

// action: 0 and 1 open pickers, 2 picks a sound file, 3 toggles the dismiss mode,
// anything else opens the option dialog for the rule
public final class WarningClickListener implements View.OnClickListener {
    public final int action;
    public final WarningsActivity activity;
    public final WarningRule item;
    public final Button button;

    public WarningClickListener(WarningsActivity warningsActivity, WarningRule item, Button button, int action) {
        this.action = action;
        this.activity = warningsActivity;
        this.item = item;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        Button button = this.button;
        WarningRule item = this.item;
        WarningsActivity activity = this.activity;
        switch (action) {
            case 0:
                WarningsActivity.showPicker(activity, TuneUtil.getStringOrFallback(activity, 2759), new MultiCallback2(6, this));
                return;
            case 1:
                WarningsActivity.showPicker(activity, TuneUtil.getStringOrFallback(activity, 2760), new MultiCallback2(7, this));
                return;
            case 2:
                // Rule and button are stored on the activity before the picker starts. They stay
                // set even if starting the picker fails.
                activity.current = item;
                activity.toneLabel = button;
                try {
                    // The system document picker, limited to openable files of any audio type.
                    Intent i = new Intent("android.intent.action.OPEN_DOCUMENT");
                    i.addCategory("android.intent.category.OPENABLE");
                    i.setType("audio/*");
                    i.addFlags(65);
                    activity.startActivityForResult(i, 4201);
                    return;
                } catch (Throwable t) {
                    Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 2782), Toast.LENGTH_SHORT).show();
                    return;
                }
            case 3:
                // Any dismissMode other than 0 becomes 0, and 0 becomes 1. The button text follows
                // the new mode.
                int nextMode = item.dismissMode == 0 ? 1 : 0;
                item.dismissMode = nextMode;
                button.setText(TuneUtil.getStringOrFallback(activity, nextMode == 1 ? 2771 : 2772));
                return;
            default:
                // Reached for every other action value, including negative ones.
                activity.showPicker(TuneUtil.getStringOrFallback(activity, 2786), new VerificationCheck(activity, item, button, 7));
                return;
        }
    }
}
