/*
 * Keeps the activity's set of selected log channels in step with one list row's checkbox and
 * refreshes the count label after each change.
 */
package unnamed;

import android.widget.CompoundButton;

import cc.mibevo.dashforge.LogChannelsActivity;

public final class LogChannelCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final ChannelListAdapter owner;

    public final int position;

    public LogChannelCheckListener(ChannelListAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LogChannelsActivity activity = owner.activity;
        // The position is fixed when the listener is created and indexes the activity's channels
        // list to get the name.
        String channelName = ((DataChannel) activity.channels.get(position)).name;
        if (isChecked) {
            activity.selectedKeys.add(channelName);
        } else {
            activity.selectedKeys.remove(channelName);
        }
        activity.updateCountLabel();
    }

}
