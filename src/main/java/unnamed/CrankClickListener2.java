/*
 * Handles button clicks for a CrankActivity, with the action index given at construction choosing
 * what a click does. The actions are closing the tables, stepping rpm by 10 either way, starting
 * and stopping cranking, cycling the rpm step size, and two confirmation flows. Closing asks first
 * when both a primary and a compare table are loaded. Both confirmation flows need an ECU
 * connection and build their message from localized strings. They add a warning when a valid rpm
 * above 50 is read.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.CrankActivity;

public final class CrankClickListener2 implements View.OnClickListener {
    /**
     * The values 0 to 6 select specific handlers; any other value, such as 7, falls to the default
     * branch.
     */
    public final int action;
    public final CrankActivity activity;

    public CrankClickListener2(CrankActivity crankActivity, int i) {
        this.action = i;
        this.activity = crankActivity;
    }

    @Override
    public final void onClick(View view) {
        String prefix;
        String message;
        int step = 10;
        int action = this.action;
        String warning = "";
        CrankActivity crankActivity = this.activity;
        switch (action) {
            case 0:
                TableSetting tableSetting = crankActivity.primaryTable;
                // Only when both tables are set does the click go through RamHold.askBeforeOpen,
                // with pages from both tables and a TaskRunnable3 wrapping this listener.
                // Otherwise the tables are saved and then closed directly.
                if (tableSetting != null) {
                    TableSetting tableSetting2 = crankActivity.compareTable;
                    if (tableSetting2 != null) {
                        RamHold.askBeforeOpen(crankActivity, tableSetting.table, new TaskRunnable3(8, this), null, RamHold.pagesOf(tableSetting, tableSetting2));
                        return;
                    }
                }
                CrankActivity.saveTables(crankActivity);
                CrankActivity.closeTables(crankActivity);
                return;
            case 1:
                // The step here is a fixed 10 in each direction, independent of the rpmStep that
                // action 5 changes.
                CrankActivity.stepRpm(crankActivity, -10);
                return;
            case 2:
                CrankActivity.stepRpm(crankActivity, 10);
                return;
            case 3:
                CrankActivity.startCrank(crankActivity, null);
                return;
            case 4:
                int screenMode = CrankActivity.screenMode;
                // Without a connection only a toast is shown and no dialog opens.
                if (!EcuConnection.isConnected()) {
                    crankActivity.showToast(TuneUtil.getStringOrFallback(crankActivity, 3115));
                    return;
                }
                StringBuilder sb = new StringBuilder();
                // Unburned changes add a notice paragraph, separated by a blank line, before the
                // main text; with none the prefix is empty.
                if (crankActivity.hasUnburnedChanges()) {
                    prefix = TuneUtil.getStringOrFallback(crankActivity, 3296) + "\n\n";
                } else {
                    prefix = "";
                }
                sb.append(prefix);
                sb.append(TuneUtil.getStringOrFallback(crankActivity, 3309));
                String body = sb.toString();
                // The extra warning is added only for a numeric rpm above 50: 800 adds it, while
                // 30 or NaN leaves the message unchanged.
                if (!Double.isNaN(crankActivity.rpm) && crankActivity.rpm > 50.0d) {
                    message = body + TuneUtil.getStringOrFallback(crankActivity, 3295);
                } else {
                    message = body;
                }
                CrankActionRunnable crankActionRunnable = new CrankActionRunnable(crankActivity, 2);
                String stringOrFallback = TuneUtil.getStringOrFallback(crankActivity, 3310);
                // Confirming runs a CrankActionRunnable with 2 inside a TaskRunnable2 with 13; the
                // default branch uses 1 and 12 instead.
                BurnHelper.showConfirmDialog(crankActivity, stringOrFallback, message, new TaskRunnable2(13, crankActivity, crankActionRunnable, false));
                return;
            case 5:
                // Cycles the step size 10 -> 5 -> 1 -> 10.
                int currentStep = crankActivity.rpmStep;
                // Traced: 5 becomes 1, 1 keeps the initial 10, and any other value, including 10
                // or an unexpected one, becomes 5.
                if (currentStep == 5) {
                    step = 1;
                } else if (currentStep != 1) {
                    step = 5;
                }
                crankActivity.rpmStep = step;
                // The button label is refreshed with the new step through a formatted string.
                crankActivity.rpmStepButton.setText(TuneUtil.formatText(crankActivity, 3274, Integer.valueOf(step)));
                return;
            case 6:
                CrankActivity.stopCrank(crankActivity, null);
                return;
            // Reached by any action outside 0 to 6. It mirrors action 4 but checks unsaved rather
            // than unburned changes and uses different title and body strings.
            default:
                int screen = CrankActivity.screenMode;
                if (!EcuConnection.isConnected()) {
                    crankActivity.showToast(TuneUtil.getStringOrFallback(crankActivity, 3115));
                    return;
                }
                StringBuilder builder = new StringBuilder();
                if (crankActivity.hasUnsavedChanges()) {
                    prefix = TuneUtil.getStringOrFallback(crankActivity, 3296) + "\n\n";
                } else {
                    prefix = "";
                }
                builder.append(prefix);
                builder.append(TuneUtil.getStringOrFallback(crankActivity, 3294));
                String text = builder.toString();
                if (!Double.isNaN(crankActivity.rpm) && crankActivity.rpm > 50.0d) {
                    warning = TuneUtil.getStringOrFallback(crankActivity, 3295);
                }
                BurnHelper.showConfirmDialog(crankActivity, TuneUtil.getStringOrFallback(crankActivity, 3297), text + warning, new TaskRunnable2(12, crankActivity, new CrankActionRunnable(crankActivity, 1), false));
                return;
        }
    }
}
