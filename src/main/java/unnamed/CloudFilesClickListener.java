/*
 * Handles clicks in CloudFilesActivity, choosing the action by the index given at construction:
 * index 0 starts a background cloud sync, and any other index reloads the file list.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import cc.mibevo.dashforge.CloudFilesActivity;

/**
 * Click listeners for CloudFilesActivity.
 */
public final class CloudFilesClickListener implements View.OnClickListener {
    public final int index;
    public final CloudFilesActivity activity;

    public CloudFilesClickListener(CloudFilesActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0: {
                // While the loading flag is set, a click only shows a message, so a second sync is
                // not started.
                if (activity.loading) {
                    activity.showMessage(TuneUtil.getStringOrFallback(activity, 2379));
                    return;
                }

                activity.loading = true;
                activity.showMessage(TuneUtil.getStringOrFallback(activity, 2380));
                final Context appCtx = activity.getApplicationContext();
                // The task runs on its own thread named cloud-web-code and receives the
                // application context along with the activity.
                new Thread(new CloudSyncTask(activity, appCtx, 1), "cloud-web-code").start();

                break;
            }
            default: {
                final int[] tabs = CloudFilesActivity.tabLabelIds;
                activity.loadFiles();
                return;
            }
        }
    }
}
