/*
 * Handles clicks on DashActivity controls, and the action code given at construction chooses the
 * behavior. The codes cover exit confirmation, toggling the log, opening the menu, starting or
 * stopping the lap timer, connecting or disconnecting the ECU link, opening the nav feature and
 * acting on the current status text. Any code outside 0..7 opens the nav feature unless the menu
 * panel is visible. Stopping an active lap timer goes through a confirm dialog, while starting one
 * needs the lap-timer feature and a nearby track.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.HudActivity;
import cc.mibevo.dashforge.InstallIds;

public final class DashClickListener implements View.OnClickListener {


    public final int action;

    public final DashActivity activity;

    public DashClickListener(DashActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View ignored) {
        int action = this.action;
        DashActivity activity = this.activity;

        DashActivity dashActivity;
        switch (action) {
            case 6: {
                TaskRunnable3 d7 = new TaskRunnable3(11, this);
                boolean homeFolderChecked = DashActivity.homeFolderChecked;
                dashActivity = activity;
                // Exit needs confirmation, so the runnable built above is handed to confirmExit
                // rather than run here.
                dashActivity.confirmExit(d7);
                return;
            }
            case 5:
                activity.toggleLog();
                return;
            case 7:
                MenuController menuState = activity.menu;
                // Opens the menu only when its panel is not already showing.
                if (!menuState.isPanelVisible()) menuState.open();
                return;
            case 4:
                boolean homeFolderChecked = DashActivity.homeFolderChecked;
                LapTimer2 timer2 = LapTimer2.instance;
                boolean isActive = timer2.isActive();
                dashActivity = activity;
                // An active timer is not stopped directly: the user confirms in a dialog, and the
                // dialog's task receives the timer.
                if (isActive) {
                    String title = TuneUtil.getStringOrFallback(dashActivity, 647);
                    String message = TuneUtil.getStringOrFallback(dashActivity, 648);
                    String positiveButton = TuneUtil.getStringOrFallback(dashActivity, 649);
                    TaskRunnable2 task = new TaskRunnable2(15, dashActivity, timer2, false);
                    ForgeBaseActivity.showConfirmDialog(dashActivity, title, message, TuneUtil.getStringOrFallback(dashActivity, 11), positiveButton, task);
                } else {
                    // Without the lap-timer feature the click does nothing.
                    if (!InstallIds.hasFeature(dashActivity, DashFeature.LAP_TIMER)) {
                        return;
                    }

                    Track track = LapTimer2.findNearestLap(dashActivity);
                    // A null track means none was found nearby, so a toast reports it and the
                    // timer is not started.
                    if (track == null) {
                        Utils.showToast(dashActivity, 652, dashActivity, 1);
                    } else {
                        // The lapLog preference, false by default, is passed to the timer and also
                        // chooses which start message is shown.
                        boolean tee = dashActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("lapLog", false);
                        // The track id is stored before the start attempt, so it stays stored even
                        // if start returns false.
                        DashPrefs.setLapTrack(dashActivity, track.id);
                        boolean ok = timer2.start(dashActivity, track, tee);
                        if (ok) {
                            // There are three message variants: one without lap logging, one with
                            // logging while the log writer runs, and one with logging while it
                            // does not.
                            String msg = tee ? (dashActivity.logWriter.running ? TuneUtil.formatText(dashActivity, 654, track.name) : TuneUtil.formatText(dashActivity, 655, track.name)) : TuneUtil.formatText(dashActivity, 653, track.name);
                            Toast.makeText(dashActivity, msg, Toast.LENGTH_SHORT).show();
                            dashActivity.updateLapButton();
                            TextView logBtn = dashActivity.logButton;
                            // The log button may be absent, so its label is refreshed only when it
                            // exists.
                            if (logBtn != null)
                                logBtn.setText(dashActivity.logButtonText());
                        }
                    }
                }

                return;
            case 3:
                EcuLinkManager connector = activity.linkManager;
                // A link status of 0 clears blockedAfterDisconnect and opens the device picker,
                // and any other status disconnects.
                if (connector.linkStatus() == 0) {
                    DiagnosticLog.log("LINK", "showPicker (bar Connect button)");
                    EcuLinkManager.blockedAfterDisconnect = false;
                    dashActivity = activity;
                    dashActivity.pickDevice();
                } else {
                    dashActivity = activity;
                    dashActivity.disconnect();
                }

                // Runs after either branch, so the button shows the new link state.
                dashActivity.updateConnectButton();
                return;
            case 2:
                dashActivity = activity;
                dashActivity.openNavFeature(true);
                return;
            case 1:
                dashActivity = activity;
                // The wording of the status text decides the action. The permission text asks for
                // Bluetooth. A second fixed text, or any text containing a third string, asks for
                // local network access. Two update texts open HudActivity, and any other text does
                // nothing.
                CharSequence currentText = dashActivity.statusText.getText();
                String permPermission = TuneUtil.getStringOrFallback(dashActivity, 1343);
                if (permPermission.contentEquals(currentText)) {
                    PermissionHelper.ensureBluetooth(dashActivity);
                } else if (!TuneUtil.getStringOrFallback(dashActivity, 1344).contentEquals(currentText) && !String.valueOf(currentText).contains(TuneUtil.getStringOrFallback(dashActivity, 2473))) {
                    if (TuneUtil.getStringOrFallback(dashActivity, 2482).contentEquals(currentText) || TuneUtil.getStringOrFallback(dashActivity, 2483).contentEquals(currentText)) {
                        Intent fwUpdate = new Intent(dashActivity, HudActivity.class);
                        dashActivity.startActivity(fwUpdate);
                    }
                } else
                    PermissionHelper.ensureLocalNetwork(dashActivity);

                return;
            case 0:
                dashActivity = activity;
                // Unlike code 7, code 0 opens the menu without checking whether the panel is
                // already visible.
                dashActivity.menu.open();
                return;
            default:
                dashActivity = activity;
                if (!dashActivity.menu.isPanelVisible()) {
                    dashActivity.openNavFeature(true);
                }
        }

    }

}
