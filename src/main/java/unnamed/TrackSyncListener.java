/*
 * For a zero result code with an app context, confirms every purchase in the list. One product id
 * uses the pending track code, and every other purchase uses "buy".
 */
package unnamed;

import android.content.Context;

import java.util.List;

import cc.mibevo.dashforge.InstallIds;

public final class TrackSyncListener implements ItemsCallback {
    @Override
    public final void onItems(int code, List list) {
        Context context = InstallIds.appContext;
        if (context != null && code == 0) {
            for (Purchase purchase : (List<Purchase>) list) {
                PlayBilling.confirm(context, purchase, "dashforge_track".equals(purchase.productId) ? PlayBilling.pendingTrackCode : "buy", false, new MultiTask(16));
            }
        }
    }
}
