/*
 * Handles two callbacks for one slot on the channel-assignment screen, both working through the
 * click listener's activity, profile key, slot and button. onResult runs when a data channel is
 * picked: it looks up the slot's saved subsource and opens the assign dialog with the channel's
 * units and a TaggedCallback tagged 1 that carries this object and the channel name. onMessage
 * stores a subsource string for the slot's channel under the activity's profile key, then redraws
 * the slot button.
 */
package unnamed;

import cc.mibevo.dashforge.ChannelAssignActivity;

public final class ChannelAssignCallbacks implements Listener, ResultCallback5 {
    public final ChannelAssignClickListener state;

    public ChannelAssignCallbacks(ChannelAssignClickListener channelAssignClickListener) {
        this.state = channelAssignClickListener;
    }

    @Override // unnamed.Listener
    public void onMessage(String str) {
        // The subsource is written under the profile key and channel that are current when the
        // message arrives, not when the dialog opened.
        ChannelAssignClickListener channelAssignClickListener = this.state;
        ChannelAssignActivity channelAssignActivity = channelAssignClickListener.activity;
        String profileKey = channelAssignActivity.profileKey;
        ChannelSlot channelAssignment = channelAssignClickListener.assignment;
        DashPrefs.setChannelSubsource(channelAssignActivity, profileKey, channelAssignment.channel, str);
        // Redraws the button after the write so it shows the new subsource.
        channelAssignActivity.updateSlotButton(channelAssignClickListener.button, channelAssignment);
    }

    @Override // unnamed.ResultCallback5
    public void onResult(DataChannel dataChannel) {
        String name = dataChannel.name;
        ChannelAssignClickListener channelAssignClickListener = this.state;
        ChannelAssignActivity channelAssignActivity = channelAssignClickListener.activity;
        String profileKey = channelAssignActivity.profileKey;
        ChannelSlot channelAssignment = channelAssignClickListener.assignment;
        String channelValue = DashPrefs.getChannelValue(channelAssignActivity, profileKey, channelAssignment.channel);
        // The saved subsource is offered only when the slot is already assigned to this same
        // channel, that is, when its stored value equals "ch:" plus the name. For example, a slot
        // holding "ch:RPM" with RPM picked again gets its saved subsource; picking any other
        // channel passes null.
        String subsource = ("ch:" + name).equals(channelValue) ? DashPrefs.getChannelSubsource(channelAssignActivity, channelAssignActivity.profileKey, channelAssignment.channel) : null;
        ChannelAssignActivity.showAssignDialog(channelAssignActivity, name, channelAssignClickListener.label, subsource, ChannelRegistry.getUnits(dataChannel), new TaggedCallback(1, this, name));
    }
}
