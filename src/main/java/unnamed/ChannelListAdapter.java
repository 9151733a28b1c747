/*
 * Backs a list of checkboxes, one row per entry in the activity's filteredIndices. Each row
 * position maps through filteredIndices to an index into the activity's channels and subtitles. A
 * row's checked state mirrors whether that channel's name is in selectedKeys. The adapter holds no
 * data of its own and reads everything from the activity on each call.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import cc.mibevo.dashforge.LogChannelsActivity;

public final class ChannelListAdapter extends BaseAdapter {
    public final LogChannelsActivity activity;

    public ChannelListAdapter(LogChannelsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return activity.filteredIndices.size();
    }

    @Override
    public final Object getItem(int position) {
        LogChannelsActivity activity = this.activity;
        return activity.channels.get((Integer) activity.filteredIndices.get(position));
    }

    @Override
    public final long getItemId(int position) {
        // The id is the channel's index in channels, not the row position, so a channel keeps its
        // id however the filter changes.
        return ((Integer) activity.filteredIndices.get(position)).intValue();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LogChannelsActivity activity = this.activity;
        CheckBox row = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(activity);
        // Styling is applied only to freshly created rows; a recycled CheckBox keeps the styling
        // it got when it was first built.
        if (convertView == null) {
            row.setTextColor(-3222310);
            row.setTextSize(14.0f);
            row.setMinHeight(activity.dp(48.0f));
        }
        int ci = (Integer) activity.filteredIndices.get(position);
        // The old listener is detached first so that setting the checked state for a recycled row
        // doesn't fire the previous row's listener and change the selection.
        row.setOnCheckedChangeListener(null);
        row.setText((CharSequence) activity.subtitles.get(ci));
        row.setChecked(activity.selectedKeys.contains(((DataChannel) activity.channels.get(ci)).name));
        // The listener is bound to the channel index ci, not to the position, so it refers to the
        // same channel whatever the filter.
        row.setOnCheckedChangeListener(new LogChannelCheckListener(this, ci));
        return row;
    }
}
