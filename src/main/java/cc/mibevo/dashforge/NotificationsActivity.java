/*
 * Manages the dashboard's notification rules as a list of LinkSettings loaded through
 * DashForgeUtils.loadNotifyRules. rebuildViews redraws that list, with each row wired to a
 * NotificationClickListener that carries the row index and an action code of 0 or 1.
 * showEditDialog changes a rule's fields in place only when the user presses save. It then appends
 * the rule if it is new, writes the whole list back with saveNotifyRules and redraws. pendingItem,
 * when set, adds an undo row above the rules, and the main-thread handler holds refreshTask5.
 */
package cc.mibevo.dashforge;

import android.content.Context;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.ActionClickListener;
import unnamed.ActivityRunnable;
import unnamed.ChannelRegistry;
import unnamed.ClickActionListener;
import unnamed.ClickHandler;
import unnamed.DashForgeUtils;
import unnamed.DataChannel;
import unnamed.ForgeBaseActivity;
import unnamed.LinkSettings;
import unnamed.NotificationClickListener;
import unnamed.TuneUtil;

/**
 * The dashboard's notification rules, built in code: each watches an ECU channel and, while its
 * condition holds, shows a tile or a message in the dashboard's status row (TuneStatusPanel reads
 * them with DashForgeUtils.loadNotifyRules). A deleted rule can be brought back for 8 s.
 */
public class NotificationsActivity extends ForgeBaseActivity {
    public static final int ZERO = 0;

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread and can touch views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Ends the undo offer for a deleted rule. */
    public final ActivityRunnable refreshTask5 = new ActivityRunnable(this, 1);
    /**
     * Row listeners capture positions in this list, so any change to its order or size must be
     * followed by rebuildViews.
     */
    public ArrayList items = new ArrayList();
    /** The rule deleted last and where it stood, while its undo is offered. */
    public LinkSettings pendingItem;
    public int pendingIndex;
    public LinearLayout list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TuneUtil.getStringOrFallback(this, 2175));
        LinearLayout content = createScrollContent();
        Button add = addFullButton(content, getString(R.string.notifications_add));
        add.setOnClickListener(new ActionClickListener(6, this));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        content.addView(list);
        // The loaded rules replace the initial empty list, and the list view must already exist
        // because rebuildViews begins by clearing it.
        items = DashForgeUtils.loadNotifyRules(this);
        rebuildViews();
    }

    @Override
    public void onDestroy() {
        // Removing the pending task first keeps it from running against an activity that has been
        // destroyed.
        handler.removeCallbacks(refreshTask5);
        super.onDestroy();
    }

    public final void rebuildViews() {
        // Every row is rebuilt from scratch because each one captures an index, and rows left over
        // from before would point at the wrong rules.
        list.removeAllViews();
        // The undo row is drawn before the empty check, so it still appears when the deleted rule
        // was the last one.
        if (pendingItem != null) {
            LinearLayout undo = new LinearLayout(this);
            undo.setGravity(Gravity.CENTER_VERTICAL);
            TextView note = new TextView(this);
            note.setText(getString(R.string.notifications_deleted));
            note.setTextColor(0xffe8eaed);
            undo.addView(note, new LinearLayout.LayoutParams(0, -2, 1));
            undo.addView(addButton(getString(R.string.notifications_undo), new ClickHandler(8, this, pendingItem)));
            list.addView(undo);
        }
        if (items.isEmpty()) {
            addNote(list, getString(R.string.notifications_empty));
            return;
        }
        String[] comparisons = getResources().getStringArray(R.array.notifications_comparisons);
        for (int i = 0; i < items.size(); i++) {
            LinkSettings rule = (LinkSettings) items.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Clamps the stored comparison into 0..2 before indexing the array, so a stored 5
            // reads as 2 and -1 reads as 0.
            String when = comparisons[Math.max(0, Math.min(2, rule.comparison))];
            String text = rule.value + "  (" + describe(rule.label) + " " + when
                    + (rule.comparison == 0 ? "" : " " + WarningsActivity.formatNumber(rule.threshold)) + ")";
            Button open = addButton(text, new NotificationClickListener(this, i, 0));
            open.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            // A disabled rule is drawn grey, and an enabled one uses its stored colour narrowed to
            // int, which keeps the low 32 ARGB bits.
            open.setTextColor(rule.enabled ? (int) rule.color : 0xff9aa0a6);
            row.addView(open, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(addButton("\u2715", new NotificationClickListener(this, i, 1)));
            list.addView(row);
        }
    }

    /** The display name of an ECU channel, or the name itself when this ECU has no such channel. */
    public final String describe(String name) {
        DataChannel channel = findEntry(name);
        return channel == null ? name : ChannelRegistry.getDisplayName(channel);
    }

    public final DataChannel findEntry(String name) {
        // A missing or blank name returns null at once, without reading preferences or the channel
        // list.
        if (name == null || name.isEmpty()) return null;
        // Which channels are visible depends on the last ECU signature stored in the "dashforge"
        // preferences, and a null signature is passed through unchanged.
        String signature = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("lastSignature", null);
        ArrayList channels = ChannelRegistry.getVisibleChannels(this, signature);
        for (int i = 0; i < channels.size(); i++) {
            DataChannel channel = (DataChannel) channels.get(i);
            // The first channel whose name matches exactly wins.
            if (name.equals(channel.name)) return channel;
        }
        return null;
    }

    /** Edits the rule in place; a new rule is added to the list when saved. */
    public final void showEditDialog(final LinkSettings rule, final boolean isNew) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16.0f);
        form.setPadding(pad, pad / 2, pad, pad / 2);
        // A one-element array lets ClickActionListener replace the chosen channel while the dialog
        // stays open, and the save handler reads the final value.
        final String[] channel = {rule.label};

        addText(form, getString(R.string.notifications_text), 13.0f, 0xff9aa0a6);
        final EditText text = new EditText(this);
        text.setSingleLine(true);
        text.setText(rule.value);
        form.addView(text);
        final Button channelButton = addFullButton(form, TuneUtil.formatText(this, 1035, describe(channel[0])));
        final EditText threshold = new EditText(this);
        threshold.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        threshold.setText(WarningsActivity.formatNumber(rule.threshold));
        DataChannel known = findEntry(channel[0]);
        // The units suffix goes into the hint only for a known channel that is not writable, and
        // every other case gets an empty string.
        threshold.setHint(TuneUtil.formatText(this, 1036, known == null || known.writable ? "" : ChannelRegistry.getUnitsSuffix(known)));
        channelButton.setOnClickListener(new ClickActionListener(this, channel, text, channelButton, threshold));

        // Holds the clamped comparison and mode, which the two buttons below cycle through and the
        // save handler copies back.
        final int[] choice = {Math.max(0, Math.min(2, rule.comparison)), Math.max(0, Math.min(2, rule.mode))};
        final String[] comparisons = getResources().getStringArray(R.array.notifications_comparisons);
        final String[] modes = getResources().getStringArray(R.array.notifications_modes);
        addText(form, getString(R.string.notifications_when), 13.0f, 0xff9aa0a6);
        final Button comparison = addFullButton(form, comparisons[choice[0]]);
        comparison.setOnClickListener(v -> {
            // Wraps around, so pressing the button at 2 gives (2 + 1) % 3 = 0, the first choice.
            choice[0] = (choice[0] + 1) % 3;
            comparison.setText(comparisons[choice[0]]);
        });
        form.addView(threshold);
        addText(form, getString(R.string.notifications_how), 13.0f, 0xff9aa0a6);
        final Button mode = addFullButton(form, modes[choice[1]]);
        mode.setOnClickListener(v -> {
            choice[1] = (choice[1] + 1) % 3;
            mode.setText(modes[choice[1]]);
        });
        final int[] color = {(int) rule.color};
        final Button colour = addFullButton(form, getString(R.string.notifications_colour));
        colour.setBackgroundColor(color[0]);
        colour.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setItems(getResources().getStringArray(R.array.warnings_colour_names), (d, which) -> {
                    // The picked row indexes WarningsActivity.colors directly, so that array must
                    // be at least as long as warnings_colour_names.
                    color[0] = WarningsActivity.colors[which];
                    colour.setBackgroundColor(color[0]);
                })
                .show());
        final CheckBox enabled = new CheckBox(this);
        enabled.setText(getString(R.string.warnings_enabled));
        enabled.setChecked(rule.enabled);
        form.addView(enabled);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        new AlertDialog.Builder(this)
                .setTitle(TuneUtil.getStringOrFallback(this, 2175))
                .setView(scroll)
                .setPositiveButton(getString(R.string.warnings_save), (d, which) -> {
                    // The rule is written only here, so cancelling leaves both an existing rule
                    // and a new one unchanged.
                    rule.label = channel[0];
                    String shown = text.getText().toString().trim();
                    // A blank message falls back to the channel's display name, or to the bare
                    // channel name when this ECU has no such channel.
                    rule.value = shown.isEmpty() ? describe(channel[0]) : shown;
                    rule.comparison = choice[0];
                    rule.mode = choice[1];
                    try {
                        rule.threshold = Double.parseDouble(threshold.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        // An empty or unreadable threshold keeps the previous one.
                    }
                    // Stored unsigned, as LinkSettings keeps colours.
                    rule.color = color[0] & 0xffffffffL;
                    rule.enabled = enabled.isChecked();
                    // A new rule joins the end of the list only on save, so a cancelled new rule
                    // never enters the list, and the whole list is saved before the redraw.
                    if (isNew) items.add(rule);
                    DashForgeUtils.saveNotifyRules(this, items);
                    rebuildViews();
                })
                .setNegativeButton(TuneUtil.getStringOrFallback(this, 11), null)
                .show();
    }
}
