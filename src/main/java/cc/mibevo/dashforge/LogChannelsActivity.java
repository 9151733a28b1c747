/*
 * Lets the user choose which ECU channels the datalog records, narrow the list by a search,
 * bulk-select and save. onCreate loads the channels for the saved "lastSignature", builds display
 * and search texts index-aligned with them, resolves the saved selection into selectedKeys and
 * snapshots it in savedKeys, then builds the screen. The search watcher, the buttons and the
 * dialog listeners are each given this activity and a mode number. Comparing selectedKeys with
 * savedKeys decides whether leaving asks about unsaved changes.
 */
package cc.mibevo.dashforge;

import android.content.Context;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import unnamed.ChannelListAdapter;
import unnamed.ChannelRegistry;
import unnamed.DashPrefs;
import unnamed.DataChannel;
import unnamed.ForgeBaseActivity;
import unnamed.LogChannelsClickListener;
import unnamed.LogChannelsClickListener2;
import unnamed.LogPreferenceListener;
import unnamed.LogWriter;
import unnamed.TaggedTextWatcher;

/**
 * Picks the channels the datalog writes. The selection is kept by channel name in selectedKeys and
 * saved as the "logSel" set, which LogWriter maps onto the connected ECU's channels when a log
 * starts. The list shows the channels of the saved "lastSignature", filtered by the search field.
 */
public class LogChannelsActivity extends ForgeBaseActivity {
    /**
     * channels, subtitles and searchTexts share one index; filteredIndices holds Integer positions
     * into channels for the rows now shown.
     */
    public ArrayList channels = new ArrayList();
    public final ArrayList subtitles = new ArrayList();
    public final ArrayList searchTexts = new ArrayList();
    public ArrayList filteredIndices = new ArrayList();
    /**
     * Both sets hold channel names; savedKeys is the last saved or loaded state, the baseline
     * onBackPressed compares against.
     */
    public final HashSet selectedKeys = new HashSet();
    public HashSet savedKeys = new HashSet();
    public ChannelListAdapter adapter;
    public TextView countLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.log_channels_title));
        String signature = DashPrefs.dashPrefs(this).getString("lastSignature", null);
        this.channels = new ArrayList(ChannelRegistry.getChannelList(this, signature));
        for (Object o : this.channels) {
            DataChannel channel = (DataChannel) o;
            this.subtitles.add(ChannelRegistry.getLocalizedName(this, channel) + ChannelRegistry.getUnitsSuffix(channel));
            this.searchTexts.add(ChannelRegistry.getFullLabel(channel));
        }
        // The saved selection, mapped onto these channels; the default set when nothing is saved.
        Set saved = DashPrefs.dashPrefs(this).getStringSet("logSel", new HashSet());
        // A null or empty saved set falls back to LogWriter.collectLoggedNames. So after saving
        // with nothing selected, the next visit starts from that default set instead.
        this.selectedKeys.addAll(LogWriter.resolveChannels(this, signature,
                saved != null && !saved.isEmpty() ? saved : LogWriter.collectLoggedNames(this.channels), this.channels));
        // A separate copy, so later edits to selectedKeys leave the baseline untouched.
        this.savedKeys = new HashSet(this.selectedKeys);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // -16777216 is opaque black, matching the white (-1) text set on the search field below.
        root.setBackgroundColor(-16777216);
        int pad = dp(12.0f);
        root.setPadding(pad, dp(4.0f), pad, 0);

        EditText search = new EditText(this);
        search.setHint(getString(R.string.log_channels_search));
        search.setSingleLine(true);
        search.setTextColor(-1);
        search.setHintTextColor(-7696231);
        search.addTextChangedListener(new TaggedTextWatcher(1, this));
        root.addView(search);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // The mode number tells the shared listener class which button was tapped: 0 defaults, 1
        // all, 2 none, 3 save.
        buttons.addView(addButton(getString(R.string.log_channels_defaults), new LogChannelsClickListener2(this, 0)));
        buttons.addView(addButton(getString(R.string.log_channels_all), new LogChannelsClickListener2(this, 1)));
        buttons.addView(addButton(getString(R.string.log_channels_none), new LogChannelsClickListener2(this, 2)));
        buttons.addView(addButton(getString(R.string.log_channels_save), new LogChannelsClickListener2(this, 3)));
        root.addView(buttons);

        SharedPreferences prefs = getSharedPreferences("dashforge", Context.MODE_PRIVATE);
        // When the preference is unset, "logEvents" starts checked and "logStdNames" unchecked.
        // The mode tells LogPreferenceListener which of the two to change.
        root.addView(addPreferenceBox(getString(R.string.log_channels_events), prefs.getBoolean("logEvents", true), 0));
        root.addView(addPreferenceBox(getString(R.string.log_channels_std_names), prefs.getBoolean("logStdNames", false), 1));

        this.countLabel = new TextView(this);
        this.countLabel.setTextColor(-6643546);
        this.countLabel.setPadding(0, dp(4.0f), 0, dp(4.0f));
        root.addView(this.countLabel);

        this.adapter = new ChannelListAdapter(this);
        ListView list = new ListView(this);
        list.setAdapter(this.adapter);
        // A height of 0 with weight 1 makes the list take all the vertical space the fixed rows
        // above leave.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        // Must come after adapter and countLabel are created, since applyFilter uses both. Called
        // with "" it lists every channel.
        applyFilter("");
        setContentView(root);
    }

    public final CheckBox addPreferenceBox(String text, boolean checked, int mode) {
        CheckBox box = new CheckBox(this);
        box.setText(text);
        box.setTextColor(-3222310);
        box.setChecked(checked);
        box.setOnClickListener(new LogPreferenceListener(this, box, mode));
        return box;
    }

    /** Shows the channels whose lower-case label contains the query; an empty query shows all. */
    public final void applyFilter(String query) {
        // Locale.US keeps the lower-casing the same on every device locale. For example, " RPM "
        // becomes "rpm".
        String needle = query.trim().toLowerCase(Locale.US);
        ArrayList indices = new ArrayList();
        for (int i = 0; i < this.channels.size(); i++) {
            if (needle.isEmpty() || ((String) this.searchTexts.get(i)).contains(needle)) {
                indices.add(i);
            }
        }
        this.filteredIndices = indices;
        this.adapter.notifyDataSetChanged();
        updateCountLabel();
    }

    public final void updateCountLabel() {
        // Only names among the current channels are counted, and the total is the whole list, not
        // the filtered rows. With 3 of 10 selected and a filter showing 2 rows, the label still
        // reports 3 of 10.
        int selected = 0;
        for (Object o : this.channels) {
            if (this.selectedKeys.contains(((DataChannel) o).name)) {
                selected++;
            }
        }
        this.countLabel.setText(getString(R.string.log_channels_count, selected, this.channels.size()));
    }

    /** Selects or clears every channel the filter shows; hidden ones keep their state. */
    public static void setVisibleSelected(LogChannelsActivity activity, boolean selected) {
        for (Object index : activity.filteredIndices) {
            String name = ((DataChannel) activity.channels.get((Integer) index)).name;
            if (selected) {
                activity.selectedKeys.add(name);
            } else {
                activity.selectedKeys.remove(name);
            }
        }
        activity.adapter.notifyDataSetChanged();
        activity.updateCountLabel();
    }

    public static void saveAndFinish(LogChannelsActivity activity) {
        // A copy is stored, so later edits cannot reach the saved set. savedKeys is updated too,
        // so the selection now counts as saved.
        DashPrefs.dashPrefs(activity).edit().putStringSet("logSel", new HashSet(activity.selectedKeys)).apply();
        activity.savedKeys = new HashSet(activity.selectedKeys);
        activity.finish();
    }

    /** Leaves without saving. */
    public static void callSuperBackPressed(LogChannelsActivity activity) {
        // Goes through leave(), which reaches the base back handling directly and so skips the
        // unsaved-changes prompt in onBackPressed.
        activity.leave();
    }

    public final void leave() {
        super.onBackPressed();
    }

    /** Leaving with unsaved changes asks whether to save them first. */
    @Override
    public void onBackPressed() {
        // HashSet equality compares contents. Clearing a channel and selecting it again counts as
        // unchanged and leaves without asking.
        if (this.selectedKeys.equals(this.savedKeys)) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.log_channels_unsaved))
                .setPositiveButton(getString(R.string.log_channels_save), new LogChannelsClickListener(this, 0))
                .setNegativeButton(getString(R.string.log_channels_discard), new LogChannelsClickListener(this, 1))
                .show();
    }
}
