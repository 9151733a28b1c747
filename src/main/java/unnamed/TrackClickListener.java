/*
 * Handles clicks on the TrackActivity controls: one listener type serves every button, and the
 * index fixed at construction picks the action in onClick. Some actions act on the activity
 * directly, such as toasts, dialogs, a preference toggle or opening another screen. Others hand
 * work to background threads and helpers, passing a CallbackHub or TaskRunner2 that holds this
 * listener. Several actions call rebuildViews afterward so the screen shows the changed flag or
 * preference.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cc.mibevo.dashforge.CloudFilesActivity;
import cc.mibevo.dashforge.TrackActivity;

public final class TrackClickListener implements View.OnClickListener {
    public TrackClickListener(TrackActivity activity, int i) {
        this.index = i;
        this.activity = activity;
    }

    /**
     * Action selector read in onClick; 0 to 9 have their own cases, and any other value falls to
     * the default, which repeats case 0.
     */
    public final int index;
    /**
     * Activity every action works on; it is also the Context used for strings, preferences and
     * starting activities.
     */
    public final TrackActivity activity;

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0: {
                TrackActivity activity = this.activity;
                // Same call as the default branch, so index 0 and any unlisted index start the
                // same billing restore for the track product.
                PlayBilling.restore(2, 0, activity, "dashforge_track");
                break;
            }
            case 1: {
                TrackActivity activity2 = this.activity;
                // Any failure to start the view intent, such as no app able to handle it, is
                // caught and shown as a long toast instead of ending the click with an exception.
                try {
                    activity2.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/account/subscriptions?sku=dashforge_track&package=cc.mibevo.dashforge")));
                    return;
                } catch (Throwable th) {
                    activity2.showLongToast(TuneUtil.getStringOrFallback(activity2, 2630));
                    return;
                }
            }
            case 2: {
                TrackActivity activity3 = this.activity;
                TrackActivity tc = activity3;
                // syncPending stops a second tap from starting another monthly thread while one is
                // pending; a repeated tap returns without doing anything.
                if (!activity3.syncPending) {
                    activity3.syncPending = true;
                    // Views are rebuilt right after the flag is set, so the screen shows the
                    // pending state before the thread starts.
                    activity3.rebuildViews();
                    CallbackHub callbackHub = new CallbackHub(17,this);
                    // The application context is preferred so the background task does not hold
                    // the activity; the activity is used only if getApplicationContext returns
                    // null.
                    Context applicationContext = tc.getApplicationContext();
                    new Thread(new DispatchTask2(19,applicationContext != null ? applicationContext : tc, callbackHub, false),"track-monthly").start();
                    break;
                } else {
                    return;
                }
            }
            case 3: {
                SubscriptionManager.renewToken(this.activity,new CallbackHub(18,this));
                return;
            }
            case 4: {
                final TrackActivity activity4 = this.activity;
                activity4.showConfirmWithCancel(TuneUtil.getStringOrFallback(activity4, 2334), TuneUtil.getStringOrFallback(activity4, 2335), TuneUtil.getStringOrFallback(activity4, 2336), new TaskRunner2(22,this));
                return;
            }
            case 5: {
                TrackActivity activity5 = this.activity;
                // When startSync returns false a toast explains it, but views are rebuilt on both
                // paths.
                if (!SyncUtil.startSync(activity5, new CallbackHub(19,this))) {
                    activity5.showToast(TuneUtil.getStringOrFallback(activity5, 2344));
                }
                activity5.rebuildViews();
                break;
            }
            case 6: {
                TrackActivity activity6 = this.activity;
                // The stored flag defaults to true, so the first tap turns cloud sync off; each
                // later tap flips the saved value.
                boolean z = !activity6.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("cloudSync", true);
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so rebuildViews below already sees the new value.
                activity6.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("cloudSync", z).apply();
                activity6.rebuildViews();
                return;
            }
            case 7: {
                Context context = this.activity;
                context.startActivity(new Intent(context, CloudFilesActivity.class));
                return;
            }
            case 8: {
                TrackActivity activity7 = this.activity;
                // The share list is fetched on its own named thread, keeping that work off the UI
                // thread that delivers clicks.
                new Thread(new ShareFetcher(activity7, 0), "share-list").start();
                return;
            }
            case 9: {
                // While a sync is running the action is refused with a toast instead of opening
                // the confirm dialog.
                if (SyncUtil.syncRunning) {
                    TrackActivity activity8 = this.activity;
                    activity8.showToast(TuneUtil.getStringOrFallback(activity8, 2349));
                    return;
                } else {
                    final TrackActivity activity9 = this.activity;
                    activity9.showConfirmWithCancel(TuneUtil.getStringOrFallback(activity9, 2350), TuneUtil.getStringOrFallback(activity9, 2351), TuneUtil.getStringOrFallback(activity9, 2301), new TaskRunner2(24,this));
                    return;
                }
            }
            default: {
                TrackActivity activity10 = this.activity;
                PlayBilling.restore(2, 0, activity10, "dashforge_track");
                break;
            }
        }
    }
}
