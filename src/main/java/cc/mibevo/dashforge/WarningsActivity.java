/*
 * Keeps an in-memory list of warning rules, loaded once in onCreate, and redraws one coloured
 * button per rule from it whenever refreshList runs. The row dialog and the edit dialog change
 * that list, then write the whole list back with WarningRule.saveAll, so a rule's position in the
 * list is the index each dialog is given. Editing works on a JSON copy that replaces the stored
 * rule only on Save. A picked sound file arrives later in onActivityResult, which relies on the
 * current and toneLabel fields pointing at the rule and button being edited.
 */
package cc.mibevo.dashforge;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.ActionClickListener;
import unnamed.ActionTask2;
import unnamed.ChannelRegistry2;
import unnamed.ClickHandler;
import unnamed.ClickHandler3;
import unnamed.DialogActionListener;
import unnamed.DialogClickListener;
import unnamed.ForgeBaseActivity;
import unnamed.GaugeInfo;
import unnamed.LocationState;
import unnamed.MultiActionClickListener;
import unnamed.MultiCallback2;
import unnamed.TuneUtil;
import unnamed.WarningClickListener;
import unnamed.WarningRule;
import unnamed.WarningsDismissListener;

/**
 * The stored warning rules that DashActivity checks on every frame, built in code. Each row opens
 * the rule's actions (edit, on/off, delete); the edit dialog sets the channel, threshold, delay,
 * colours, sound, flashing, dismiss mode and severity, with a preview of the warning. Every change
 * is saved at once with WarningRule.saveAll, and the dashboard rereads the rules when it resumes.
 */
public class WarningsActivity extends ForgeBaseActivity {
    /** Colours offered for a warning's background and text, in the order of the picker's items. */
    public static final int[] colors = {0xffb71c1c, 0xffe65100, 0xfff9a825, 0xff2e7d32,
            0xff1565c0, 0xff6a1b9a, 0xff000000, 0xffffffff};

    /**
     * Runs the edit preview's blink task on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Refresher refresher = new Refresher();
    /**
     * Raw list of WarningRule; a rule's position here is the index passed to its row and edit
     * dialogs, so rows must be rebuilt after any insert or removal.
     */
    public ArrayList rules = new ArrayList();
    /**
     * Holds only the rule rows or the empty note; refreshList clears and refills it.
     */
    public LinearLayout list;
    /** The rule and the button whose sound file is being picked (request 4201). */
    public WarningRule current;
    /**
     * Button whose text onActivityResult updates with the picked file's name; skipped when null.
     */
    public Button toneLabel;

    /** Rebuilds the list once a dialog that edited a rule closes. */
    public final class Refresher {
        /**
         * Redraws from the rules list already in memory, without reloading from storage.
         */
        public final void onDialogDismissed() {
            refreshList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TuneUtil.getStringOrFallback(this, 2174));
        LinearLayout content = createScrollContent();
        Button add = addFullButton(content, getString(R.string.warnings_add));
        add.setOnClickListener(new ActionClickListener(16, this));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        content.addView(list);
        // Loaded before the first refreshList, which reads rules.
        rules = WarningRule.loadAll(this);
        refreshList();
    }

    public final void refreshList() {
        // Drops the old rows first, so repeated calls never stack duplicates.
        list.removeAllViews();
        if (rules.isEmpty()) {
            addNote(list, getString(R.string.warnings_empty));
            return;
        }
        for (int i = 0; i < rules.size(); i++) {
            WarningRule rule = (WarningRule) rules.get(i);
            // Passes the row's position i so the chosen action targets the same entry in rules.
            Button row = addButton(describe(rule), new DialogClickListener(this, rule, i, 4));
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            // Disabled rules draw in fixed colours instead of their own, which sets on and off
            // rows apart.
            row.setTextColor(rule.enabled ? rule.foregroundColor : 0xff9aa0a6);
            row.setBackgroundColor(rule.enabled ? rule.backgroundColor : 0xff202124);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(6.0f);
            list.addView(row, lp);
        }
    }

    /** "Name: channel > 6500", with "off" added for a disabled rule. */
    public final String describe(WarningRule rule) {
        // An unnamed rule is titled by its message.
        String title = rule.name.isEmpty() ? rule.message : rule.name;
        // Op 1 reads as below, any other value as above; e.g. name "Oil", channel "k:rpm" whose
        // gauge label is "RPM", op 0 and threshold 6500.0 give "Oil: RPM > 6500".
        String text = title + ": " + signatureLabel(rule.channel) + (rule.op == 1 ? " < " : " > ")
                + String.format(Locale.US, "%s", formatNumber(rule.threshold));
        return rule.enabled ? text : text + " (" + getString(R.string.warnings_off) + ")";
    }

    /**
     * Whole finite values print without a fraction: 6500.0 gives "6500" and 6.5 gives "6.5"; NaN
     * fails the equality and gives "NaN", and infinity is kept out of the long cast and gives
     * "Infinity".
     */
    public static String formatNumber(double v) {
        return v == Math.rint(v) && !Double.isInfinite(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** Label for a rule channel: a gauge key ("k:rpm") by its gauge label, an ECU channel by name. */
    public final String signatureLabel(String channel) {
        // A null or empty channel shows a placeholder label.
        if (channel == null || channel.isEmpty()) return getString(R.string.warnings_channel);
        if (channel.startsWith("k:")) {
            // Strips the "k:" prefix before the lookup; an unknown key shows bare, so "k:boost"
            // with no gauge shows "boost".
            GaugeInfo gauge = (GaugeInfo) ChannelRegistry2.channelsByName.get(channel.substring(2));
            return gauge == null ? channel.substring(2) : ChannelRegistry2.getLabel(this, gauge);
        }
        return channel;
    }

    public final String colorName(int color) {
        String[] names = getResources().getStringArray(R.array.warnings_colour_names);
        // Matches only as far as both the colour table and the name array go, so a shorter name
        // array leaves later colours unnamed.
        for (int i = 0; i < colors.length && i < names.length; i++) {
            if (colors[i] == color) return names[i];
        }
        // Unknown colours show as hex without alpha: 0xff123456 gives "#123456".
        return String.format(Locale.US, "#%06X", color & 0xffffff);
    }

    /** The colour list; the pick goes to callback (kind 6 background, 7 text) through DialogActionListener. */
    public static void showPicker(WarningsActivity activity, String title, MultiCallback2 callback) {
        // Items come from the same name array colorName uses, listed in the order of colors.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(activity.getResources().getStringArray(R.array.warnings_colour_names),
                        new DialogActionListener(11, callback))
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                .show();
    }

    /** A row tap: edit, turn on or off, or delete the rule at index. */
    public static void showRuleDialog(final WarningsActivity activity, final WarningRule rule, final int index) {
        // Item order fixes the meaning of which: 0 edits, 1 turns on or off, and anything else
        // deletes.
        String[] items = {activity.getString(R.string.warnings_edit), activity.getString(R.string.warnings_toggle),
                activity.getString(R.string.warnings_delete)};
        new AlertDialog.Builder(activity)
                .setTitle(rule.name.isEmpty() ? rule.message : rule.name)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        showEditDialog(activity, rule, index);
                    } else if (which == 1) {
                        // Toggles the stored rule itself, not a copy, then saves the full list and
                        // redraws so the row's colours follow.
                        rule.enabled = !rule.enabled;
                        WarningRule.saveAll(activity, activity.rules);
                        activity.refreshList();
                    } else {
                        // Delete reuses the handler of the edit dialog's Delete button, handing it
                        // this menu dialog.
                        new ClickHandler3(activity, rule, index, (AlertDialog) dialog).onClick(null);
                    }
                })
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                .show();
    }

    /**
     * Edits a copy of the rule; Save stores it at index, or appends it when index is -1. Colours,
     * sound, dismiss mode and channel buttons change the copy through WarningClickListener.
     */
    public static void showEditDialog(final WarningsActivity activity, WarningRule original, final int index) {
        // Round-trips through JSON so fields changed in the form touch only the copy; Cancel
        // leaves the stored rule as it was.
        final WarningRule rule = WarningRule.fromJson(original.toJson());
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = activity.dp(16.0f);
        form.setPadding(pad, pad / 2, pad, pad / 2);

        // field adds a label and then an input; its last argument switches on numeric entry.
        final EditText name = activity.field(form, R.string.warnings_name, rule.name, false);
        final EditText message = activity.field(form, R.string.warnings_message, rule.message, false);
        Button channel = activity.formButton(form, activity.signatureLabel(rule.channel));
        channel.setOnClickListener(new WarningClickListener(activity, rule, channel, 4));
        final Button op = activity.formButton(form, activity.getString(rule.op == 1 ? R.string.warnings_below : R.string.warnings_above));
        op.setOnClickListener(new MultiActionClickListener(rule, op, new boolean[]{true}, null));
        final EditText threshold = activity.field(form, R.string.warnings_threshold,
                Double.isNaN(rule.threshold) ? "" : formatNumber(rule.threshold), true);
        final EditText delay = activity.field(form, R.string.warnings_delay, formatNumber(rule.debounce), true);

        Button background = activity.formButton(form, activity.getString(R.string.warnings_background) + ": " + activity.colorName(rule.backgroundColor));
        background.setBackgroundColor(rule.backgroundColor);
        background.setOnClickListener(new WarningClickListener(activity, rule, background, 0));
        Button text = activity.formButton(form, activity.getString(R.string.warnings_text_colour) + ": " + activity.colorName(rule.foregroundColor));
        text.setOnClickListener(new WarningClickListener(activity, rule, text, 1));
        // An empty sound or a "tone:" value shows the built-in tone label; any other value is read
        // as a URI and shown by its last path segment.
        Button sound = activity.formButton(form, activity.getString(R.string.warnings_sound) + ": "
                + (rule.sound.isEmpty() || rule.sound.startsWith("tone:") ? activity.getString(R.string.warnings_tone) : Uri.parse(rule.sound).getLastPathSegment()));
        sound.setOnClickListener(new WarningClickListener(activity, rule, sound, 2));
        Button dismiss = activity.formButton(form, TuneUtil.getStringOrFallback(activity, rule.dismissMode == 1 ? 2771 : 2772));
        dismiss.setOnClickListener(new WarningClickListener(activity, rule, dismiss, 3));
        Button severity = activity.formButton(form, rule.severity == 2 ? "Critical" : rule.severity == 0 ? "Info" : "Warning");
        severity.setOnClickListener(new ClickHandler(22, rule, severity));

        final CheckBox flash = activity.check(form, R.string.warnings_flash, rule.flash);
        final CheckBox audible = activity.check(form, R.string.warnings_audible, rule.audible);
        final CheckBox enabled = activity.check(form, R.string.warnings_enabled, rule.enabled);
        final CheckBox runOnly = activity.check(form, R.string.warnings_run_only, rule.runOnly);
        // Run-only RPM field, clamped on Save.
        final EditText runRpm = activity.field(form, R.string.warnings_run_only, String.valueOf(rule.runRpm), true);

        // Preview: the warning text in the rule's colours, flashing like the dashboard's overlay.
        FrameLayout preview = new FrameLayout(activity);
        // Preview colours and text come from the copy as it is when the dialog opens.
        preview.setBackgroundColor(rule.backgroundColor);
        TextView previewText = new TextView(activity);
        previewText.setText(rule.message.isEmpty() ? rule.name : rule.message);
        previewText.setTextColor(rule.foregroundColor);
        previewText.setTextSize(22.0f);
        previewText.setGravity(Gravity.CENTER);
        previewText.setPadding(pad, pad, pad, pad);
        preview.addView(previewText);
        form.addView(preview, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        // Save gets a null listener here and is replaced after show, so a bad number can keep the
        // dialog open instead of the default dismiss.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.getStringOrFallback(activity, 2174))
                .setView(scroll)
                .setPositiveButton(activity.getString(R.string.warnings_save), null)
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null);
        // Delete appears only for an existing rule; a new rule is edited with index -1.
        if (index >= 0) builder.setNeutralButton(activity.getString(R.string.warnings_delete), null);
        final AlertDialog dialog = builder.create();
        // One-element array so the dismiss listener, built before the blink task exists, can reach
        // it once it is set.
        final Runnable[] blink = new Runnable[1];
        dialog.setOnDismissListener(new WarningsDismissListener(activity, blink, null));
        dialog.show();
        // Only rules flagged to flash animate, with the first blink after 550 ms.
        if (rule.flash) {
            blink[0] = new ActionTask2(activity, dialog, new boolean[1], preview, 14);
            activity.handler.postDelayed(blink[0], 550L);
        }
        // getButton returns the buttons only once the dialog is shown, hence this order; Delete is
        // given the stored rule, not the edit copy.
        if (index >= 0) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                    new ClickHandler3(activity, (WarningRule) activity.rules.get(index), index, dialog));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            double limit;
            try {
                // A blank or non-numeric threshold shows a toast and returns before any field is
                // written, leaving the dialog open and the copy unchanged.
                limit = Double.parseDouble(threshold.getText().toString().trim());
            } catch (NumberFormatException e) {
                Toast.makeText(activity, activity.getString(R.string.warnings_bad_number), Toast.LENGTH_SHORT).show();
                return;
            }
            rule.name = name.getText().toString().trim();
            rule.message = message.getText().toString().trim();
            // Message fallback: name "oil temp" with a blank message becomes "OIL TEMP"; with both
            // blank it becomes "WARNING".
            if (rule.message.isEmpty()) rule.message = rule.name.isEmpty() ? "WARNING" : rule.name.toUpperCase(Locale.US);
            rule.threshold = limit;
            // Negative delays are raised to 0.
            rule.debounce = (float) Math.max(0.0, LocationState.parseOr(delay, rule.debounce));
            rule.flash = flash.isChecked();
            rule.audible = audible.isChecked();
            rule.enabled = enabled.isChecked();
            rule.runOnly = runOnly.isChecked();
            // Keeps the run RPM between 100 and 3000: 50 becomes 100 and 5000 becomes 3000.
            rule.runRpm = (int) Math.max(100, Math.min(3000, LocationState.parseOr(runRpm, rule.runRpm)));
            // An in-range index replaces that rule; -1, or a stale index past the end, appends
            // instead.
            if (index >= 0 && index < activity.rules.size()) activity.rules.set(index, rule);
            else activity.rules.add(rule);
            // Saves the whole list before dismissing.
            WarningRule.saveAll(activity, activity.rules);
            dialog.dismiss();
        });
    }

    public final EditText field(LinearLayout form, int label, String value, boolean numeric) {
        addText(form, getString(label), 13.0f, 0xff9aa0a6);
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        // Numeric fields accept signed decimals, matching the thresholds and delays parsed on
        // Save.
        if (numeric) edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        edit.setText(value);
        form.addView(edit);
        return edit;
    }

    public final Button formButton(LinearLayout form, String text) {
        Button button = addFullButton(form, text);
        // Keeps rule and colour names in their own case.
        button.setAllCaps(false);
        return button;
    }

    public final CheckBox check(LinearLayout form, int label, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(getString(label));
        box.setChecked(checked);
        form.addView(box);
        return box;
    }

    /** The sound file picked for the rule being edited (WarningClickListener action 2). */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request 4201 with a successful result, a returned URI and a rule being
        // edited; anything else leaves the rule unchanged.
        if (requestCode != 4201 || resultCode != RESULT_OK || data == null || data.getData() == null || current == null) return;
        Uri uri = data.getData();
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Throwable ignored) {
            // Without a lasting grant the sound may not play after a restart; the beep stands in.
        }
        current.sound = uri.toString();
        // Picking a file also turns sound on for the rule.
        current.audible = true;
        if (toneLabel != null) toneLabel.setText(getString(R.string.warnings_sound) + ": " + uri.getLastPathSegment());
    }
}
