package unnamed;

import android.content.DialogInterface;
import android.widget.Button;

import cc.mibevo.dashforge.ChannelAssignActivity;

/**
 * The pick of the channel-assign screen's cell dialog (DialogClickListener kind 0). Items: 0 picks
 * an ECU channel by name, then its label; with hasName, 1 edits the label of the "ch:" channel the
 * cell holds; with hasDef, headers - 1 puts the cell back to its default; from headers on, the
 * registry channels. The cell's button then shows the new value.
 */
public final class ChannelPickListener implements DialogInterface.OnClickListener {
    public final ChannelAssignActivity activity;
    public final boolean hasDef;
    public final int headers;
    public final int slot;
    public final Button button;
    public final boolean hasName;
    public final String current;
    public final int chPipe;

    public ChannelPickListener(ChannelAssignActivity activity, boolean hasDef, int headers, int slot, Button button, boolean hasName, String current, int chPipe) {
        this.activity = activity;
        this.hasDef = hasDef;
        this.headers = headers;
        this.slot = slot;
        this.button = button;
        this.hasName = hasName;
        this.current = current;
        this.chPipe = chPipe;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ChannelAssignActivity a = this.activity;
        // The cell's row as the picker and label callbacks (MultiCallback 2, TaggedCallback 2) take it.
        DialogClickListener row = new DialogClickListener(a, this.slot, this.button, 0);
        if (which == 0) {
            a.showPicker(TuneUtil.getStringOrFallback(a, 1063), new MultiCallback(2, row));
            return;
        }
        if (this.hasName && which == 1) {
            String name = this.current.substring(3, this.chPipe);
            ChannelAssignActivity.showAssignDialog(a, name, TuneUtil.formatText(a, 1070, this.slot + 1), this.current.substring(this.chPipe + 1), null, new TaggedCallback(2, row, name));
            return;
        }
        if (this.hasDef && which == this.headers - 1) {
            DashPrefs.setSpeedCell(a, a.profileKey, this.slot, null);
        } else if (which >= this.headers) {
            DashPrefs.setSpeedCell(a, a.profileKey, this.slot, a.channelIds[which - this.headers]);
        }
        this.button.setText(a.describeSlot(this.slot));
    }
}
