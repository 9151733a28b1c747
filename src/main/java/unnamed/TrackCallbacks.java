/*
 * One object serves three TrackActivity callbacks: the purchase-plan list, the device response and
 * the track API result. Each updates activity fields and then calls rebuildViews. Every path
 * returns early for a finishing activity, and the first two also do so for a destroyed one. mode
 * affects only the API result handler.
 */
package unnamed;

import android.app.AlertDialog;

import cc.mibevo.dashforge.TrackActivity;

import java.util.List;

public final class TrackCallbacks implements ResponseCallback, ResultCallback4, ListResultListener {
    public final TrackActivity activity;
    public final int mode;

    public TrackCallbacks(TrackActivity trackActivity, int mode) {
        this.mode = mode;
        this.activity = trackActivity;
    }

    @Override
    public void onResult(int i, List list) {
        if (this.activity.isFinishing() || this.activity.isDestroyed()) {
            return;
        }
        this.activity.purchaseState = i;
        // Plans are kept only for code 0; any other code clears them.
        this.activity.plans = i == 0 ? list : null;
        this.activity.rebuildViews();
    }

    @Override
    public void onResult(Response response) {
        if (this.activity.isFinishing() || this.activity.isDestroyed()) {
            return;
        }
        // Cleared before any branch, so every response ends the pending state.
        this.activity.refreshPending = false;
        int i = response.code;
        List<LinkedDevice> list = response.linkedDevices;
        // Code 5 with linked devices opens a picker. Each item is the device label followed by its
        // formatted trip date, and the chosen index goes to the handler together with the whole
        // response.
        if (i == 5 && list != null && !list.isEmpty()) {
            int size = list.size();
            String[] strArr = new String[size];
            for (int i2 = 0; i2 < size; i2++) {
                strArr[i2] = list.get(i2).label + this.activity.formatTripDate(list.get(i2));
            }
            new AlertDialog.Builder(this.activity).setTitle(TuneUtil.getStringOrFallback(this.activity, 2323)).setItems(strArr, new DialogClickListener2(22, this.activity, response)).setNegativeButton(TuneUtil.getStringOrFallback(this.activity, 11), null).show();
        } else {
            // A toast appears only for a failure that carries a message. The refresh and the Play
            // step still follow.
            if (!response.success && response.errorMessage != null) {
                this.activity.showToast(response.errorMessage);
            }
            if (SubscriptionManager.hasToken(this.activity)) {
                this.activity.refreshTrackBackground();
            }
            if (PlayBilling.isPlayInstalled(this.activity)) {
                TrackListCallback activityCallback = new TrackListCallback(1, this.activity);
                BillingHelper.runOnMain(new BackgroundTask7(21, this.activity, activityCallback, false));
            }
        }
        this.activity.rebuildViews();
    }

    @Override
    public void onResult(ApiResult apiResult) {
        // Mode 0 toasts a failure and refreshes when a token exists. Other modes keep the old
        // tracks on failure and show the message as statusText instead, clearing it on success.
        switch (this.mode) {
            case 0:
                if (this.activity.isFinishing()) {
                    return;
                }
                if (apiResult.isSuccess()) {
                    this.activity.tracks = SubscriptionManager.parseDevices(apiResult.body);
                } else {
                    this.activity.showToast(apiResult.message);
                }
                this.activity.rebuildViews();
                if (SubscriptionManager.hasToken(this.activity)) {
                    this.activity.refreshTrackBackground();
                    return;
                }
                return;
            default:
                if (this.activity.isFinishing()) {
                    return;
                }
                this.activity.tracks = apiResult.isSuccess() ? SubscriptionManager.parseDevices(apiResult.body) : this.activity.tracks;
                this.activity.statusText = apiResult.isSuccess() ? null : apiResult.message;
                this.activity.rebuildViews();
                return;
        }
    }
}
