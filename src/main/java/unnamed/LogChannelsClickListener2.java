/*
 * Dispatches clicks on the log channel screen's buttons by a fixed action code. Code 0 rebuilds
 * the selection from the channel set resolved for the saved "lastSignature". Codes 1 and 2 call
 * setVisibleSelected with true or false. Any other code saves and finishes the activity. The
 * selection lives in the activity's selectedKeys, so the adapter and count label must be refreshed
 * after code 0 changes it.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.LogChannelsActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class LogChannelsClickListener2 implements View.OnClickListener {
    public final int action;
    public final LogChannelsActivity activity;

    public LogChannelsClickListener2(LogChannelsActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LogChannelsActivity logChannels = this.activity;
        switch (action) {
            case 0:
                String settingsKey = DashPrefs.dashPrefs(logChannels).getString("lastSignature", null);
                ArrayList channelList = logChannels.channels;
                HashSet channelNameSet = LogWriter.resolveChannels(logChannels, settingsKey, LogWriter.collectLoggedNames(channelList), channelList);
                // Clearing first means a channel missing from the resolved set ends up unselected.
                // Only names found both in channels and in the resolved set are added back.
                logChannels.selectedKeys.clear();
                Iterator it = channelList.iterator();
                while (it.hasNext()) {
                    DataChannel channel = (DataChannel) it.next();
                    if (channelNameSet.contains(channel.name)) {
                        logChannels.selectedKeys.add(channel.name);
                    }
                }
                // The list rows and the count label both read selectedKeys, so both are refreshed
                // once the loop has rebuilt it.
                logChannels.adapter.notifyDataSetChanged();
                logChannels.updateCountLabel();
                return;
            case 1:
                LogChannelsActivity.setVisibleSelected(logChannels, true);
                return;
            case 2:
                LogChannelsActivity.setVisibleSelected(logChannels, false);
                return;
            default:
                LogChannelsActivity.saveAndFinish(this.activity);
                return;
        }
    }
}
