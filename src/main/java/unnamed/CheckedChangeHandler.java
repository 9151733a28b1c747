/*
 * Reacts to a compound button toggle in one of two ways chosen by mode. Mode 0 treats the target
 * as a GearCalActivity, saves the checked state as gearOverride in the private "dashforge"
 * preferences and refreshes the screen. Any other mode enables or disables the target EditText to
 * match.
 */
package unnamed;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;

import cc.mibevo.dashforge.GearCalActivity;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    /** Selector 0 stores the gear override; any other selector enables an EditText. */
    static final int GEAR_OVERRIDE = 0;

    public final int mode;
    public final KeyEvent.Callback target;

    public CheckedChangeHandler(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
        switch (mode) {
            case GEAR_OVERRIDE: {
                GearCalActivity host = (GearCalActivity) target;
                host.getSharedPreferences("dashforge", Activity.MODE_PRIVATE)
                    .edit().putBoolean("gearOverride", checked).apply();
                // apply() updates the in-memory preferences at once, so updateDisplay already sees
                // the new flag.
                host.updateDisplay(); break;
            }
            default:
                ((EditText) target).setEnabled(checked); break;
        }
    }
}
