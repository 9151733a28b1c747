/*
 * A Runnable for NavActivity whose kind picks the job. Kind 0 requests local network access when
 * the screen is resumed, not finishing, able to prompt and unlocked. Kind 1 is a status loop that
 * re-posts itself every 2 s on the activity's handler. Any other kind hides the controls.
 */
package unnamed;

import android.os.SystemClock;

import cc.mibevo.dashforge.NavActivity;

public final class NavTask implements Runnable {
    
    public final int kind;

    public NavTask(final NavActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final NavActivity activity;

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                if (this.activity.resumed && !this.activity.isFinishing() && PermissionHelper.canShowPrompt(this.activity) && !ForgeBaseActivity.isDeviceLocked(this.activity)) {
                    DiagnosticLog.log("HUD", "asking for local network access (Nav)");
                    PermissionHelper.requestLocalNetwork(this.activity);
                }
                break;
            case 1:
                this.activity.updateStatus();
                // Location updates are requested only while the HUD is active and the screen is
                // resumed: with 10000 ms during a route and 500 ms otherwise.
                if (this.activity.hudActive && this.activity.resumed) {
                    if (this.activity.routeController.isActive()) {
                        this.activity.requestLocationUpdates(10000L);
                    }
                    else {
                        this.activity.requestLocationUpdates(500L);
                    }
                }
                // An active HUD with no route shows the outside temperature. With the HUD off and
                // the head unit preferred, it shows the last SpeedReading value. In other cases
                // the temperature is left unchanged.
                if (this.activity.hudActive && !this.activity.routeController.isActive()) {
                    this.activity.setTemperature(OutsideTemperature.getOutsideTemp());
                }
                else if (!this.activity.hudActive && FileUtil2.isHeadUnitPreferred(this.activity)) {
                    final double temperature = SpeedReading.temperature;
                    double hudTemp;
                    // a reading older than 30 minutes is not shown
                    if (!Double.isNaN(temperature)) {
                        // Example: a reading taken 29 minutes ago is shown, while one from 31
                        // minutes ago becomes NaN.
                        if (SystemClock.elapsedRealtime() - SpeedReading.temperatureTime <= 1800000L) {
                            hudTemp = temperature;
                        }
                        else {
                            hudTemp = Double.NaN;
                        }
                    }
                    else {
                        hudTemp = Double.NaN;
                    }
                    this.activity.setTemperature(hudTemp);
                }
                // Re-posted on every pass whatever the branches did, so the loop runs until it is
                // removed from the handler.
                this.activity.handler.postDelayed(this, 2000L);
                break;
            default:
                this.activity.setControlsVisible(false);
        }
    }
}
