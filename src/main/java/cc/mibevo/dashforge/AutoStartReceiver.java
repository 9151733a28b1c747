/*
 * Starts the dashboard activity when a boot broadcast arrives, but only if the "hudAutoStart"
 * preference is on and the HUD feature is available. A full boot-completed broadcast always
 * launches. A quick-boot broadcast launches only if no other quick-boot launch happened within the
 * last 30 minutes. The time of each quick-boot launch is kept in the "dashforge" preferences.
 * Launch failures are logged rather than thrown.
 */
package cc.mibevo.dashforge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import unnamed.DashPrefs;
import unnamed.DiagnosticLog;

public class AutoStartReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context c, Intent i) {
        if(c == null || i == null) return;
        if(!DashPrefs.dashPrefs(c).getBoolean("hudAutoStart", false)) return;
        // Boot auto-start only runs when the HUD feature is available.
        if (!InstallIds.hasFeature(c, DashFeature.HUD)) return;

        String action = i.getAction();
        long now = SystemClock.elapsedRealtime();
        // Both vendor quick-boot action strings get the same 30-minute de-duplication.
        boolean quick = "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action);
        long last = c.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getLong("quickbootAt", -1);
        // After a reboot, elapsedRealtime starts ~0 and grows (ms since boot), so a current
        // last near now is a duplicate; > now means last was before a reboot — stale, allow.
        boolean dupQuickBoot = last >= 0 && last <= now && (now - last) < 30 * 60 * 1000L;

        // Any action other than boot-completed or quick-boot returns here without logging.
        // Example: a quick boot was stored at 600000 ms and a second one arrives at now 900000 ms;
        // the gap of 300000 is below 1800000, so it is ignored and logged.
        if(!Intent.ACTION_BOOT_COMPLETED.equals(action) && !(quick && (last < 0 || last > now || !dupQuickBoot))) {
            if(quick) DiagnosticLog.log("BOOT", "auto-start: " + action + " again within 30 min, ignored");
            return;
        }
        // The stamp is written only when the launch will go ahead, so the next quick boot within
        // 30 minutes is suppressed.
        if(quick) c.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit()
                .putLong("quickbootAt", now).apply();
        try {
            DiagnosticLog.init(c.getApplicationContext());
            Intent launch = new Intent(c, DashActivity.class);
            // A receiver context has no task of its own, so NEW_TASK is needed for startActivity
            // to work.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launch.putExtra("hudAutoStart", true);
            c.startActivity(launch);
            DiagnosticLog.log("BOOT", "auto-start: launched dashboard on " + action);
        } catch(Throwable t) {
            DiagnosticLog.log("BOOT", "auto-start launch failed on " + action + ": " + t.getMessage()
                    + " (grant \"Display over other apps\" if on Android 10+)");
        }
    }
}
