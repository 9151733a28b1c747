/*
 * Receives two asynchronous results for the upsell screen: the offer list and a purchase response.
 * Both are ignored once the activity is finishing or destroyed. Otherwise each stores its outcome
 * on the activity and rebuilds the screen.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Toast;

import cc.mibevo.dashforge.UpsellActivity;

import java.util.List;

public final class UpsellCallback2 implements ResultCallback4, ListResultListener {
    public final UpsellActivity activity;

    public UpsellCallback2(UpsellActivity upsellActivity) {
        this.activity = upsellActivity;
    }


    @Override
    public void onResult(int code, List offers) {
        UpsellActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.purchaseStatus = code;
        // Offers are kept only for code 0. Any other code clears them to null.
        activity.offers = code == 0 ? offers : null;
        activity.rebuild();
    }

    @Override
    public void onResult(Response response) {
        UpsellActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // pendingRefresh is cleared before any branch, whatever the code.
        activity.pendingRefresh = false;
        // For any code other than 5, a failed response with a message shows a long toast before
        // the rebuild.
        if (response.code != 5) {
            if (!response.success && response.errorMessage != null) {
                Toast.makeText(activity, response.errorMessage, Toast.LENGTH_LONG).show();
            }
            activity.rebuild();
            return;
        }
        // code 5: let the user pick from the offered choices or the linked devices
        List choices = response.choices;
        List<LinkedDevice> linked = response.linkedDevices;
        // Choices take precedence over linked devices. If there are neither, no dialog is shown
        // and only the rebuild runs.
        if (choices != null) {
            activity.showItemChooser(choices, new MultiCallback3(12, activity, response));
        } else if (linked != null && !linked.isEmpty()) {
            // Labels keep the order of linkedDevices, so a dialog index matches the position in
            // that list.
            String[] labels = new String[linked.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = ((LinkedDevice) linked.get(i)).label;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(TuneUtil.getStringOrFallback(activity, 2323))
                    .setItems(labels, new DialogClickListener2(27, activity, response))
                    .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                    .show();
        }
        // The rebuild runs right after the chooser or dialog is shown, not after the user picks.
        activity.rebuild();
    }
}
