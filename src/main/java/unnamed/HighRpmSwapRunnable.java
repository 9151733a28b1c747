/*
 * Runs one of two menu actions on the host's session. Action 0 handles the allowHighRpmSwap
 * preference: when it reads true, the flag is turned off at once, a toast is shown and the row tap
 * is handled. When it reads false, a confirmation dialog opens instead, and its positive button
 * goes to DialogClickListener2 with mode 13. Any other action reloads the dash and then handles
 * the row tap.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;

public final class HighRpmSwapRunnable implements Runnable {
    public final int action;
    
    public final MenuBuilder host;
    
    public HighRpmSwapRunnable(MenuBuilder host, int action) {
        this.action = action;
        this.host = host;
    }
    
    @Override
    public final void run() {
        int action = this.action;
        MenuBuilder host = this.host;
        
        MenuController session = host.session;
        
        switch (action) {
            case 0:
                Context context = host.activity;
                
                boolean allow = DashPrefs.dashPrefs(context).getBoolean("allowHighRpmSwap", false);
                
                if (allow) {
                    // Writes false to a preferences file opened here by name, while the read above
                    // goes through DashPrefs.dashPrefs.
                    context.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("allowHighRpmSwap", false)
                            .apply();
                    Toast.makeText(context, TuneUtil.getStringOrFallback(context, 2205), Toast.LENGTH_SHORT).show();
                    session.onRowTapped();
                } else {
                    DashActivity activity = session.activity;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(TuneUtil.getStringOrFallback(context, 2207))
                            .setMessage(TuneUtil.getStringOrFallback(context, 2209))
                            .setNegativeButton(TuneUtil.getStringOrFallback(context, 11), null);
                    
                    builder.setPositiveButton(TuneUtil.getStringOrFallback(context, 2210),
                            new DialogClickListener2(13, this, activity)).show();
                }
                break;
            default:
                DashActivity dashActivity = session.activity;
                dashActivity.reloadDash();
                session.onRowTapped();
                break;
        }
    }
}
