package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Action 0 wakes the HUD when auto start is enabled; any other action hands the intent on.
 */
public final class UtilityBroadcastReceiver extends BroadcastReceiver {
   public final int action;
   public final Reloader utility;

   public UtilityBroadcastReceiver(Reloader utility, int action) {
      this.action = action;
      this.utility = utility;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      switch (this.action) {
         case 0:
            // The setting is read when each broadcast arrives, so changing it needs no
            // re-registration.
            Context ctx = this.utility.activity;
            if (DashPrefs.dashPrefs(ctx).getBoolean("hudAutoStart", false)) {
               DiagnosticLog.log(
                  "BOOT",
                  "power connected — waking HUD"
               );
               // startHud() runs right away; command 14 is queued on the handler and runs after it.
               this.utility.startHud();
               this.utility.handler.post(new TaskRunnable3(14, this));
            }
   
            // Returning here keeps action 0 from reaching handleIntent.
            return;
         default:
            this.utility.onBattery(intent);
      }
   }
}
