/*
 * Dialog click handler for NavActivity, with its behaviour chosen by kind. Kind 0 clears the saved
 * route. Any other kind dismisses the dialog and treats the tapped index as a map-source choice.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import cc.mibevo.dashforge.NavActivity;
import cc.mibevo.dashforge.TrackActivity;

// DialogInterface.OnClickListener for the nav menu.
public final class NavMenuListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final NavActivity navActivity;

    public NavMenuListener(NavActivity navActivity, int i) {
        this.kind = i;
        this.navActivity = navActivity;
    }
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                DashPrefs.clearSavedRoute(this.navActivity);
                return;
            default:
                dialogInterface.dismiss();
                // Item 2 opens the route dialog with false and keeps the current source. Item 0
                // switches to the "track" source only when SubscriptionManager.hasToken holds, and
                // otherwise opens TrackActivity instead. Every other index switches to "own",
                // reloads the style and opens the route dialog with true.
                if (which == 2) {
                    NavActivity.showRouteDialog(this.navActivity, false);
                    return;
                }
                if (which == 0) {
                    if (SubscriptionManager.hasToken(this.navActivity)) {
                        DashPrefs.setMapSource(navActivity, "track");
                        this.navActivity.reloadStyle();
                        return;
                    }
                    this.navActivity.startActivity(new Intent(navActivity, TrackActivity.class));
                    return;
                }
                DashPrefs.setMapSource(navActivity, "own");
                this.navActivity.reloadStyle();
                NavActivity.showRouteDialog(navActivity, true);
                return;
        }
    }
}
