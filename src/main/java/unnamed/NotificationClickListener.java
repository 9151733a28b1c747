/*
 * Handles a tap on the notification rule at index, choosing by mode. Mode 1 removes the rule;
 * every other mode, 0 included, opens its edit dialog.
 */
package unnamed;

import android.os.Handler;
import android.view.View;

import cc.mibevo.dashforge.NotificationsActivity;

import java.util.ArrayList;

public final class NotificationClickListener implements View.OnClickListener {

	public final int mode;
	
	public final NotificationsActivity activity;
	
	public final int index;
	
    public NotificationClickListener(NotificationsActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
            default:
                this.activity.showEditDialog((LinkSettings) this.activity.items.get(this.index), false);
                return;
            case 1:
                ArrayList items = this.activity.items;
                // The removed rule and its old position go into pendingItem and pendingIndex
                // before the shortened list is saved and the views are rebuilt.
                this.activity.pendingItem = (LinkSettings) items.remove(this.index);
                this.activity.pendingIndex = this.index;
                
                DashForgeUtils.saveNotifyRules(this.activity, items);
                this.activity.rebuildViews();
                
                Handler handler = this.activity.handler;
                // Removing before posting leaves only one pending refreshTask5, so repeated
                // removals push it back to 8 seconds after the latest one.
                handler.removeCallbacks(this.activity.refreshTask5);
                handler.postDelayed(this.activity.refreshTask5, 8000L);
                return;
        }
    }
}
