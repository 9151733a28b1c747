/*
 * Lets the user pick a channel for each slot of the loaded dash, and for the eight cells of its
 * wrap dial if it has one. onCreate builds parallel channel id and label arrays from
 * ChannelRegistry2 and resolves the dash key and layout. It then adds a caption and button per
 * collected slot, plus the wrap dial cells, a tach style button and a clear-all button.
 * profileKey, wrapDial and tachMode are set during onCreate and read by updateSlotButton,
 * describeSlot and tachStyleLabel, so those are only meaningful after it has run. Each button goes
 * to a click listener together with this activity, and showAssignDialog builds the dialog for a
 * channel's stored subsource record.
 */
package cc.mibevo.dashforge;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import unnamed.ActionClickListener;
import unnamed.ChannelEditClickListener;
import unnamed.ChannelRegistry;
import unnamed.ChannelRegistry2;
import unnamed.ChannelSlot;
import unnamed.ClickHandler;
import unnamed.DashPrefs;
import unnamed.DashStore;
import unnamed.DialogClickListener;
import unnamed.SignatureVerifier;
import unnamed.ForgeBaseActivity;
import unnamed.GaugeInfo;
import unnamed.Listener;
import unnamed.MediaLayout;
import unnamed.MultiActionClickListener;
import unnamed.TplElement;
import unnamed.TuneUtil;

/**
 * Lets the user assign a channel to each gauge of the loaded or default dash.
 */
public class ChannelAssignActivity extends ForgeBaseActivity {

    /**
     * Used both as the starting count before a kind's first slot, so the first ordinal is 1, and
     * as the index of the first character when capitalising a kind name.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Key of the dash whose assignments are read. It is set in onCreate before any button text is
     * built and passed to every DashPrefs lookup below.
     */
    public String profileKey;
    /**
     * Names of all registry channels in ChannelRegistry2.channels order; index i here matches
     * index i of channelLabels.
     */
    public String[] channelIds;
    /** "label (id)" strings parallel to {@link #channelIds}. */
    public String[] channelLabels;
    /**
     * Tach style pinned by the dash's wrapDial track. It stays null unless the track's tachMode is
     * exactly needle, fill, both or none, and null leaves the tach button enabled.
     */
    public String tachMode;
    /**
     * The wrapDial track found while scanning the layout; if several exist the last one scanned is
     * kept, and describeSlot passes it to DashPrefs.resolveCell.
     */
    public TplElement wrapDial;

    /** Shows the editor dialog for a channel's stored subsource settings. */
    public static void showAssignDialog(ChannelAssignActivity activity, String channelName, String title, String stored, String defaultSubsource, Listener listener) {
        // stored is a pipe-separated record: label, subsource, max RPM, RPM threshold, throttle
        // threshold. The -1 limit keeps trailing empty fields, so "Boost||" gives three parts and
        // the subsource shows empty rather than falling back to defaultSubsource.
        String[] parts;
        if (stored != null) {
            parts = stored.split("\\|", -1);
        } else {
            parts = new String[0];
        }
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));

        EditText label = new EditText(activity);
        label.setSingleLine(true);
        label.setHint(TuneUtil.getStringOrFallback(activity, 1090));
        // An empty first field counts as missing, so the label falls back to the channel name.
        label.setText(parts.length > 0 && !parts[0].isEmpty() ? parts[0] : channelName);

        EditText subsourceField = new EditText(activity);
        subsourceField.setSingleLine(true);
        subsourceField.setHint(TuneUtil.getStringOrFallback(activity, 1091));
        subsourceField.setText(parts.length > 1 ? parts[1] : defaultSubsource != null ? defaultSubsource : "");

        EditText maxRpmField = new EditText(activity);
        maxRpmField.setInputType(InputType.TYPE_CLASS_NUMBER);
        maxRpmField.setHint(TuneUtil.getStringOrFallback(activity, 1092));
        maxRpmField.setText(parts.length > 2 ? parts[2] : "0");

        EditText rpmThresholdField = new EditText(activity);
        rpmThresholdField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        rpmThresholdField.setHint(TuneUtil.getStringOrFallback(activity, 1093));
        String rpmThreshold = "0";
        // A fourth field that parses as a number is normalised: "3000.0" shows as 3000 and "2.5"
        // stays 2.5. If parsing fails, the raw text is shown unchanged, since it was assigned
        // before the try.
        if (parts.length > 3) {
            rpmThreshold = parts[3];
            try {
                double parsed = Double.parseDouble(rpmThreshold.trim());
                // Whole numbers are shown without a fraction.
                if (parsed == Math.rint(parsed)) {
                    rpmThreshold = String.valueOf((long) parsed);
                } else {
                    rpmThreshold = String.valueOf(parsed);
                }
            } catch (Throwable ignored) {
            }
        }
        rpmThresholdField.setText(rpmThreshold);

        EditText throttleThresholdField = new EditText(activity);
        throttleThresholdField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        throttleThresholdField.setHint(TuneUtil.getStringOrFallback(activity, 1094));
        // Same normalisation as the RPM threshold, but a missing fifth field defaults to 100
        // rather than 0.
        String throttleThreshold;
        if (parts.length > 4) {
            throttleThreshold = parts[4];
            try {
                double parsed = Double.parseDouble(throttleThreshold.trim());
                if (parsed == Math.rint(parsed)) {
                    throttleThreshold = String.valueOf((long) parsed);
                } else {
                    throttleThreshold = String.valueOf(parsed);
                }
            } catch (Throwable ignored) {
            }
        } else {
            throttleThreshold = "100";
        }
        throttleThresholdField.setText(throttleThreshold);

        form.addView(activity.createCaption(TuneUtil.formatText(activity, 1095, channelName)));
        form.addView(activity.createCaption(TuneUtil.getStringOrFallback(activity, 1090)));
        form.addView(label);
        form.addView(activity.createCaption(TuneUtil.getStringOrFallback(activity, 1096)));
        form.addView(subsourceField);
        form.addView(activity.createCaption(TuneUtil.getStringOrFallback(activity, 1092)));
        form.addView(maxRpmField);
        form.addView(activity.createCaption(TuneUtil.getStringOrFallback(activity, 1097)));
        form.addView(rpmThresholdField);
        form.addView(activity.createCaption(TuneUtil.getStringOrFallback(activity, 1098)));
        form.addView(throttleThresholdField);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        // The positive button hands all five fields and the listener to ChannelEditClickListener.
        // A null negative listener just lets the dialog dismiss.
        new AlertDialog.Builder(activity).setTitle(TuneUtil.formatText(activity, 1099, title)).setView(scroll)
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 1100), new ChannelEditClickListener(label, channelName, listener, subsourceField, maxRpmField, rpmThresholdField, throttleThresholdField))
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null).show();
    }

    /**
     * Builds the channel arrays first, then resolves the dash. When no dash is loaded or its
     * entries cannot be collected, only a note is shown and no rows are built.
     */
    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        List<GaugeInfo> channels = ChannelRegistry2.channels;
        channelIds = new String[channels.size()];
        channelLabels = new String[channels.size()];
        // Fills channelIds and channelLabels in the same loop, so both arrays stay parallel.
        for (int i = 0; i < ChannelRegistry2.channels.size(); i++) {
            GaugeInfo gauge = ChannelRegistry2.channels.get(i);
            channelIds[i] = gauge.key;
            channelLabels[i] = ChannelRegistry2.getLabel(this, gauge) + " (" + gauge.key + ")";
        }

        ViewGroup root = createScrollContent();
        int pad = dp(16);

        // Resolve which dash we are assigning. Assign targets the loaded
        // dash if one is loaded, otherwise the default HUD pick.
        Object[] loaded = DashPrefs.loadActiveLayout(this);
        // loadFirstDash returns the key at index 0 and the layout at 1. When nothing is loaded,
        // the HUD dash key is still resolved, but desc stays null and the method stops below.
        profileKey = (loaded != null) ? (String) loaded[0] : DashPrefs.resolveHudDash(this);
        MediaLayout desc = (loaded != null) ? (MediaLayout) loaded[1] : null;

        boolean hasWrapDial = false;
        List<ChannelSlot> slots = null;
        // Any failure while collecting entries is treated the same as having no dash.
        try {
            slots = desc != null ? DashStore.collectEntries(desc) : null;
        } catch (Throwable ignored) {
            slots = null;
        }
        if (slots == null) {
            root.addView(createNote(TuneUtil.getStringOrFallback(this, 1049)));
            return;
        }

        // From here desc is non-null, since a null desc leaves slots null. The stored dash name
        // wins, and an empty or missing one falls back to the layout's aspectRatio field.
        String desiredAspectRatioId = DashPrefs.getDashName(this, profileKey);
        if (desiredAspectRatioId == null || desiredAspectRatioId.isEmpty()) {
            desiredAspectRatioId = desc.aspectRatio;
        }
        setTitle(TuneUtil.formatText(this, 1050, desiredAspectRatioId));

        TextView help = new TextView(this);
        help.setTextColor(0xFF9AA0A6);
        help.setText(TuneUtil.getStringOrFallback(this, 1051));
        help.setPadding(0, dp(4), 0, pad);
        root.addView(help);

        // The note lists every bound channel; the count is passed both as the plural quantity and
        // as a format argument.
        List<String> bound = desc != null ? DashStore.collectChannels(this, profileKey, desc) : null;
        if (bound != null && !bound.isEmpty()) {
            TextView binding = createNote(TuneUtil.formatPlural(this, 1052, bound.size(), bound.size(), TextUtils.join(", ", bound)));
            binding.setTextColor(0xFFE8C65A);
            binding.setPadding(0, 0, 0, pad);
            root.addView(binding);
        }

        if (desc != null) {
            for (TplElement tr : desc.allTracks()) {
                if ("wrapDial".equals(tr.type)) {
                    hasWrapDial = true;
                    wrapDial = tr;
                    // matches compares the whole string, so "fill " or "" leave tachMode as it
                    // was.
                    String tach = tr.getRawStringOr("tachMode", "");
                    if (tach.matches("needle|fill|both|none")) {
                        tachMode = tach;
                    }
                }
            }
        }

        // The note appears only when there is neither a slot row nor a wrap dial section to show.
        if (slots.isEmpty() && !hasWrapDial) {
            root.addView(createNote(TuneUtil.getStringOrFallback(this, 1053)));
        }

        // Counts slots per kind to number unlabeled ones. The count advances for every slot,
        // labeled or not, so kinds gauge, tile, gauge yield ordinals 1, 1, 2. A null kind is a
        // valid HashMap key and gets its own count.
        HashMap<String, Integer> kindCount = new HashMap<>();
        for (ChannelSlot channelSlot : slots) {
            String kindKey = channelSlot.kind;
            String caption = channelSlot.label;
            Integer ordinal = kindCount.get(kindKey);
            int idx = (ordinal == null ? DEFAULT_INDEX : ordinal) + 1;
            kindCount.put(kindKey, idx);
            // mood slots always use the wrapped caption, even when their label is empty or null.
            if ("mood".equals(kindKey)) {
                caption = TuneUtil.formatText(this, 1057, caption);
            } else if (caption == null || caption.isEmpty()) {
                String baseCaption;
                if ("gauge".equals(kindKey) || "dial".equals(kindKey) || "studioDial".equals(kindKey)) {
                    baseCaption = TuneUtil.getStringOrFallback(this, 1054);
                } else if ("tile".equals(kindKey)) {
                    baseCaption = TuneUtil.getStringOrFallback(this, 1055);
                } else if ("bar".equals(kindKey)) {
                    baseCaption = TuneUtil.getStringOrFallback(this, 1056);
                } else if ("wrapDial".equals(kindKey)) {
                    baseCaption = TuneUtil.getStringOrFallback(this, 1058);
                } else if (kindKey != null && !kindKey.isEmpty()) {
                    // Unknown kinds are capitalised, so kind "meter" as the third of its kind
                    // reads "Meter 3".
                    baseCaption = Character.toUpperCase(kindKey.charAt(DEFAULT_INDEX)) + kindKey.substring(1);
                } else {
                    baseCaption = TuneUtil.getStringOrFallback(this, 1059);
                }
                caption = new StringBuilder().append(baseCaption).append(" ").append(idx).toString();
            }
            TextView head = new TextView(this);
            head.setTextColor(0xFF9AA0A6);
            head.setText(caption);
            head.setPadding(0, dp(10), 0, dp(2));
            root.addView(head);

            Button btn = new Button(this);
            btn.setAllCaps(false);
            // updateSlotButton sets the initial text and colour. The same button then goes to
            // MultiActionClickListener along with its slot and caption.
            updateSlotButton(btn, channelSlot);
            btn.setOnClickListener(new MultiActionClickListener(this, channelSlot, caption, btn, 0));
            root.addView(btn);
        }

        if (hasWrapDial) {
            TextView head = new TextView(this);
            head.setTextColor(0xFFFFFFFF);
            head.setTextSize(16);
            head.setText(TuneUtil.getStringOrFallback(this, 1069));
            head.setPadding(0, dp(18), 0, dp(2));
            root.addView(head);

            // One row per wrap dial cell 0 to 7, captioned 1 to 8; each button starts with
            // describeSlot for its cell.
            for (int i = 0; i < 8; i++) {
                TextView cap = new TextView(this);
                cap.setTextColor(0xFF9AA0A6);
                cap.setText(TuneUtil.formatText(this, 1070, (i + 1)));
                cap.setPadding(0, dp(8), 0, dp(2));
                root.addView(cap);

                Button btn = new Button(this);
                btn.setAllCaps(false);
                btn.setText(describeSlot(i));
                btn.setOnClickListener(new DialogClickListener(this, i, btn, 0));
                root.addView(btn);
            }

            Button tachBtn = new Button(this);
            tachBtn.setAllCaps(false);
            tachBtn.setText(tachStyleLabel());
            // The button is disabled when the dash pins a tach style, and tachStyleLabel then
            // shows the pinned value instead.
            tachBtn.setEnabled(tachMode == null);
            tachBtn.setOnClickListener(new ClickHandler(0, this, tachBtn));
            LinearLayout.LayoutParams tachLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tachLp.topMargin = dp(16);
            tachBtn.setLayoutParams(tachLp);
            root.addView(tachBtn);

            Button clearAll = new Button(this);
            clearAll.setAllCaps(false);
            clearAll.setText(TuneUtil.getStringOrFallback(this, 1071));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(4);
            clearAll.setLayoutParams(lp);
            // Clear-all goes to ActionClickListener with action code 1 and this activity.
            clearAll.setOnClickListener(new ActionClickListener(1, this));
            root.addView(clearAll);
        }
    }

    /**
     * Grey note text with top padding, used for status messages in the scroll content.
     */
    public final TextView createNote(String text) {
        TextView note = new TextView(this);
        note.setTextColor(0xFFBBBBBB);
        note.setText(text);
        note.setPadding(0, dp(12), 0, 0);
        return note;
    }

    /** Pixels for dp, as dp(float) gives them; the shift-point dialog pads with it. */
    public final int dpToPx(float dp) {
        return dp(dp);
    }

    /**
     * Small caption placed above each field of the channel editor dialog.
     */
    public final TextView createCaption(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFFCED4DA);
        tv.setTextSize(13);
        tv.setPadding(0, dp(8), 0, dp(2));
        return tv;
    }

    /** Re-render one row's button text + warning color. */
    public final void updateSlotButton(final Button btn, ChannelSlot channelSlot) {
        // An absent or empty stored value is not explicit, so the slot's own channel is shown
        // instead. That value may be null, in which case describeChannel yields "—".
        String key = channelSlot.key;
        String stored = (key != null && !key.isEmpty())
                ? DashPrefs.getChannelValue(this, profileKey, key) : null;
        boolean explicit = (stored != null && !stored.isEmpty());
        String value = explicit ? stored : channelSlot.channel;
        String text = describeChannel(value);
        // For an explicit ch: value, the label is the first field of the stored subsource record,
        // else the name after "ch:". For example, value "ch:MAP" with record "Boost|x" shows
        // Boost, while a null record or "|x" shows MAP.
        if (explicit && value.startsWith("ch:")) {
            String subKey = DashPrefs.getChannelSubsource(this, profileKey, key);
            // Prefer the stored label (first field) when present.
            String firstSource;
            if (subKey == null)
                firstSource = "";
            else {
                String[] parts = subKey.split("\\|", -1);
                firstSource = parts[0];
            }
            String label = !firstSource.isEmpty() ? firstSource : value.substring(3);
            text = TuneUtil.formatText(this, 1065, label);
        }
        if (value != null && value.startsWith("ch:")) {
            String channelName = value.substring(3);
            String signature = TuneUtil.getSignatureFromPrefs(this);
            // Warn only when the active ECU definition is known and lacks this channel.
            Boolean present = signature != null && !signature.isEmpty() && SignatureVerifier.findDescriptor(this, signature) != null
                    ? Boolean.valueOf(ChannelRegistry.getChannelMap(this, signature).containsKey(channelName)) : null;
            if (Boolean.FALSE.equals(present)) {
                String warnLabel = TuneUtil.getStringOrFallback(this, 1064);
                text = TuneUtil.formatText(this, 1066, text, warnLabel);
            } else {
                text = TuneUtil.formatText(this, explicit ? 1067 : 1068, text);
            }
        }
        else
            text = TuneUtil.formatText(this, explicit ? 1067 : 1068, text);
        btn.setText(text);
        // The first call stores the button's original text colours in its tag. Later calls can
        // then restore them after the warning colour was applied.
        if (btn.getTag() == null) {
            btn.setTag(btn.getTextColors());
        }
        // The colour is chosen by searching the final text for the warnLabel string, so it follows
        // whichever format was applied above.
        boolean needsAttention = text.contains(TuneUtil.getStringOrFallback(this, 1064));
        if (needsAttention) {
            btn.setTextColor(0xFFE8C65A);
        } else {
            btn.setTextColor((ColorStateList) btn.getTag());
        }
    }

    /**
     * A suffix is added only when getSpeedCell returns null for the cell. Which suffix depends on
     * whether the profile is builtin and the cell has a digital tile.
     */
    public final String describeSlot(int cell) {
        String key = DashPrefs.resolveCell(this, profileKey, wrapDial, cell);
        String sub = DashPrefs.getSpeedCell(cell, this, profileKey);
        String pinned = (sub != null) ? "" : TuneUtil.getStringOrFallback(this, (DashStore.isBuiltin(profileKey) && DashPrefs.hasDigitalTile(this, cell))
                ? 1078 : 1079);
        return formatValue(key) + pinned;
    }

    /** Human label for a stored cell value. */
    public final String formatValue(String value) {
        // An empty or null value gives a fixed string. A ch: value may carry a label after a pipe:
        // "ch:RPM|Engine" shows Engine, while "ch:RPM" or "ch:RPM|" shows RPM.
        if (value == null || value.isEmpty()) return TuneUtil.getStringOrFallback(this, 1080);
        if (value.startsWith("ch:")) {
            String[] parts = value.split("\\|", -1);
            String label = parts.length > 1 && !parts[1].isEmpty()
                    ? parts[1] : parts[0].substring(3);
            return TuneUtil.formatText(this, 1065, label);
        }
        return describeChannel(value);
    }

    /**
     * Unlike formatValue, ch: values here are not split on a pipe. A known plain name reads "label
     * (name)", and an unknown one is returned as is.
     */
    public final String describeChannel(String value) {
        if (value == null || value.isEmpty()) return "—";
        if (value.startsWith("ch:")) {
            return TuneUtil.formatText(this, 1065, value.substring(3));
        }
        GaugeInfo gauge = ChannelRegistry2.channelsByName.get(value);
        return (gauge != null ? ChannelRegistry2.getLabel(this, gauge) + " (" + value + ")" : value);
    }

    /** Human label for the current tachometer-style pick. */
    public final String tachStyleLabel() {
        // Pinned modes map fill, both and none to their own strings. needle, the only other mode
        // onCreate accepts, falls through to the last one.
        if (tachMode != null) {
            // The dash pins the style; show the pinned value, since the
            // button is disabled in that case.
            int resource =
                    "fill".equals(tachMode) ? 1074 :
                    "both".equals(tachMode) ? 1075 :
                    "none".equals(tachMode) ? 1076 :
                    1077;
            return TuneUtil.formatText(this, 1072, TuneUtil.getStringOrFallback(this, resource));
        }
        // Without a pin, the stored speedTachStyle decides. 2 and 1 reuse the strings for pinned
        // both and fill, and 0 or any other value uses the needle string, wrapped in a different
        // outer format than the pinned case.
        int style = DashPrefs.dashPrefs(this)
                .getInt("speedTachStyle", 0);
        int resource = style == 2 ? 1075 :
                style == 1 ? 1074 : 1077;
        return TuneUtil.formatText(this, 1073, TuneUtil.getStringOrFallback(this, resource));
    }
}
