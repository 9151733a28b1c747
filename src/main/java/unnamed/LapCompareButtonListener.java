/*
 * Click listener that opens LapCompareActivity's session picker, always passing both buttons in
 * the same order; the stored choice decides only the boolean flag.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

import cc.mibevo.dashforge.LapCompareActivity;

public final class LapCompareButtonListener implements View.OnClickListener {
    public final LapCompareActivity activity;
    public final Button buttonA;
    public final Button buttonB;
    public final int choice;

    public LapCompareButtonListener(LapCompareActivity activity, Button buttonA, Button buttonB, int choice) {
        this.choice = choice;
        this.activity = activity;
        this.buttonA = buttonA;
        this.buttonB = buttonB;
    }

    public final void onClick(View view) {
        int choice = this.choice;
        Button second = this.buttonB;
        Button first = this.buttonA;
        LapCompareActivity activity = this.activity;
        // Choice 0 passes true; every other value, including negative ones, passes false.
        switch (choice) {
            case 0:
                LapCompareActivity.showSessionPicker(activity, true, first, second);
                break;
            default:
                LapCompareActivity.showSessionPicker(activity, false, first, second);
        }

    }
}
