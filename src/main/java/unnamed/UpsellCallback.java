/*
 * Handles replies for the upsell screen: an ApiResult from a request, or a message or item list
 * through onReceived. Both handlers return early once the activity is finishing. Otherwise they
 * end by rebuilding it, unless a chooser is shown. A 409 reply that lists linked devices opens a
 * picker, and the choice goes to a DialogClickListener2 holding this callback and the device list.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Toast;

import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.UpsellActivity;

import java.util.ArrayList;

public final class UpsellCallback implements DataCallback, ResponseCallback {
    public final UpsellActivity activity;
    public final String name;

    public UpsellCallback(UpsellActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onResult(ApiResult result) {
        UpsellActivity upsell = this.activity;
        // Unlike onReceived, this also bails out when the activity is already destroyed.
        if (upsell.isFinishing() || upsell.isDestroyed()) return;
        if (result.isSuccess()) {
            InstallIds.upsellFlags = -2305843009213693952L;
            Toast.makeText(upsell, TuneUtil.getStringOrFallback(upsell, 2322), Toast.LENGTH_LONG).show();
        } else if (result.code == 409 && !SubscriptionManager.parseDevices(result.body).isEmpty()) {
            final ArrayList devices = SubscriptionManager.parseDevices(result.body);
            String[] labels = new String[devices.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = ((LinkedDevice) devices.get(i)).label;
            new AlertDialog.Builder(activity)
                    .setTitle(TuneUtil.getStringOrFallback(activity, 2323))
                    .setItems(labels, new DialogClickListener2(28, this, devices))
                    .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                    .show();
        } else {
            Toast.makeText(upsell, result.message, Toast.LENGTH_LONG).show();
        }
        upsell.rebuild();
    }

    @Override
    public void onReceived(String message, boolean isError, ArrayList data) {
        UpsellActivity upsell = this.activity;
        if (upsell.isFinishing()) return;
        // A non-null list, even an empty one, goes to the chooser and skips the toast and the
        // rebuild.
        if (data != null) {
            CallbackHub chooser = new CallbackHub(21, this);
            upsell.showItemChooser(data, chooser);
            return;
        }
        // A null message falls back to an error or a neutral string, chosen by isError.
        Toast.makeText(upsell,
                message != null ? message : TuneUtil.getStringOrFallback(upsell, isError ? 117 : 80),
                Toast.LENGTH_LONG).show();
        upsell.rebuild();
    }
}
