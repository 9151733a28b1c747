/*
 * Forwards result and gesture callbacks to a DashActivity: result names become toasts, pans may
 * toggle the HUD, flings and zooms switch dashboards, and status or crank-read results update the
 * HUD overlay and the retry timers.
 */
package unnamed;

import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.InstallIds;

public final class DashActivityCallbacks implements ResultCallback3, ChartGestureListener {
    public final DashActivity activity;

    public DashActivityCallbacks(DashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String name) {
        final DashActivity activity = this.activity;

        final String _name;
        // A null name shows a fixed message; otherwise the name is formatted into a second
        // message.
        if (name == null) {
            _name = TuneUtil.getStringOrFallback(activity, 661);
        } else {
            _name = TuneUtil.formatText(activity, 662, name);
        }

        final Toast toast = Toast.makeText(activity, _name, Toast.LENGTH_LONG);
        toast.show();
        activity.hudOverlay.refreshStatus();
    }

    @Override
    public void onPan(float x, float y) {
        final DashActivity activity = this.activity;

        // Pans do nothing unless InstallIds.getMode returns 1.
        if (InstallIds.getMode(activity) == 1) {
            // If the bar was hidden when the touch went down, the touch is marked consumed and the
            // HUD is toggled without any hit test.
            if (activity.barHiddenAtDown) {
                activity.consumeTouch = true;
                DashActivity.toggleHud(activity);
            } else {
                boolean hitLayer = false;

                final Dashboard dashView = activity.dashView;

                if (dashView != null) {
                    final int[] pos = new int[2];
                    dashView.getLocationOnScreen(pos);
                    // Screen coordinates become dashboard-local by subtracting the view's
                    // on-screen origin. For example, x 500 with the view at 120 gives 380.
                    final float localX = x - (float) pos[0];
                    final float localY = y - (float) pos[1];

                    final TplElement hit = dashView.hitTest(localX, localY);

                    if (hit != null) {
                        hitLayer = true;
                    }
                }

                // The HUD toggles only when the pan hits no dashboard element and also falls
                // outside dashContainer.
                if (!hitLayer && !TouchHelper.isTouchInside(activity.rootLayout, activity.dashContainer, x, y)) {
                    DashActivity.toggleHud(activity);
                }
            }
        }
    }

    @Override
    public void onFling() {
        DashActivity.switchDash(activity, 1);
    }

    @Override
    public void onZoom(float factor) {
       final DashActivity activity = this.activity;

        // The zoom factor is not read; any zoom switches one dashboard back.
        DashActivity.switchDash(activity, -1);
    }

    public void setStatus(String status) {
        final TuneStatusPanel2 overlay = activity.hudOverlay;
        overlay.bannerCache = status;
        // The banner text is cached with a time 30 seconds past now on the elapsedRealtime clock.
        overlay.bannerTimestamp = 30000L + SystemClock.elapsedRealtime();

        if (overlay.bannerView != null) {
            overlay.bannerView.setText(status);
            overlay.bannerView.setTextColor(0xFF000000);
            overlay.bannerView.setBackgroundColor(0xFFFFC107);
            overlay.bannerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReset() {
        activity.openNavFeature(false);
    }

    public void onCrankTablesRead(boolean success) {
        activity.crankSettingsRequested = false;
        // The requested flag is cleared in both cases. After a failure, the next crank check may
        // run no sooner than 10 seconds from now.
        if (!success) {
            activity.crankCheckAt = 0L;
            activity.crankCheckNotBefore = SystemClock.elapsedRealtime() + 10000L;
            DiagnosticLog.log("CRANK", "cranking tables not read: trying again in 10 s");
        }
    }

    public void clearStatus() {
        activity.hudOverlay.refreshDirtyCount();
    }

    public void openTable(String name, boolean flag) {
        activity.setStatus(name, flag);
    }
}
