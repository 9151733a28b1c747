/*
 * Applies a choice from a slot's channel dialog, where the clicked index selects the action. With
 * showReset set, index 2 opens a further assignment dialog for the slot's subsource, and index 1
 * opens a picker. Any other index clears the subsource, then either clears the channel (index 0)
 * or stores channelIds[which - offset]. It then refreshes the slot button. Both dialog paths hand
 * this listener to ChannelAssignCallbacks.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Button;

import cc.mibevo.dashforge.ChannelAssignActivity;

public final class ChannelAssignClickListener implements DialogInterface.OnClickListener {
    public final ChannelAssignActivity activity;
    public final boolean showReset;
    public final String channelCode;
    public final String label;
    public final ChannelSlot assignment;
    public final Button button;
    public final int offset;

    public ChannelAssignClickListener(ChannelAssignActivity activity, boolean showReset, String channelCode,
                        String label, ChannelSlot assignment, Button button, int offset) {
        super();
        this.activity = activity;
        this.showReset = showReset;
        this.channelCode = channelCode;
        this.label = label;
        this.assignment = assignment;
        this.button = button;
        this.offset = offset;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String key = assignment.key;
        if (showReset && which == 2) {
            // Drops the first three characters, so channelCode must be at least three characters
            // long.
            String channelSuffix = channelCode.substring(3);
            String current = DashPrefs.getChannelSubsource(activity, activity.profileKey, key);
            ChannelAssignCallbacks callback = new ChannelAssignCallbacks(this);
            ChannelAssignActivity.showAssignDialog(activity, channelSuffix, label, current, null, callback);
            return;
        }
        if (which == 1) {
            ChannelAssignCallbacks callback = new ChannelAssignCallbacks(this);
            activity.showPicker(
                    TuneUtil.getStringOrFallback(activity, 1063),
                    callback);
            return;
        }
        // Direct choices always reset the subsource before setting the channel.
        DashPrefs.setChannelSubsource(activity, activity.profileKey, key, null);
        if (which == 0) {
            DashPrefs.setDashChannel(activity, activity.profileKey, key, null);
        } else {
            // Without showReset, index 2 also lands here. offset maps a list position to the
            // channel array; with offset 3, index 5 picks channelIds[2].
            String channelId = activity.channelIds[which - offset];
            DashPrefs.setDashChannel(activity, activity.profileKey, key, channelId);
        }
        activity.updateSlotButton(button, assignment);
    }
}
