/*
 * Handles a click by running one of several actions chosen by kind. The owner is cast to the
 * activity that action needs, and firstArg and secondArg are cast to the objects it needs. Kind 0
 * toggles a dyno run in the overlay selection. Kind 1 opens an editor for a settings field. Kinds
 * 2 to 4 share an INI file, start a purchase, or link an entered code. Kind 5 applies or scans a
 * switch option, and every other kind runs a stored runnable and then confirms the auto-tune
 * start. The casts follow kind, so a listener built with a kind that does not match its owner and
 * arguments throws ClassCastException when clicked.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cc.mibevo.dashforge.DynoOverlayActivity;
import cc.mibevo.dashforge.SettingsViewerActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TrackActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Click handler used by several dialogs.
// The view parameter is ignored.
public final class ActionClickListener4 implements View.OnClickListener {
    /**
     * Any value outside 0 to 5 falls to the default branch, which expects one-element Runnable and
     * AlertDialog arrays.
     */
    public final int kind;
    public final ForgeBaseActivity owner;
    /**
     * The runtime type depends on kind, for example a CheckBox for kind 0 and an EditText for kind
     * 4.
     */
    public final Object firstArg;
    public final Object secondArg;

    /**
     * Takes kind last, after the owner and both arguments, although the fields declare it first.
     */
    public ActionClickListener4(ForgeBaseActivity owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.firstArg = first;
        this.secondArg = second;
    }

    @Override
    public void onClick(View unusedView) {
        switch (this.kind) {
            case 0: {
                // overlay select toggle
                DynoRun run = (DynoRun) this.secondArg;
                boolean checked = ((CheckBox) this.firstArg).isChecked();
                DynoOverlayActivity act = (DynoOverlayActivity) this.owner;
                // The selection is keyed by run.id, so it follows the checkbox state at click
                // time; adding an id twice or removing one that is absent depends on the
                // selectedNames collection.
                if (checked) {
                    act.selectedNames.add(run.id);
                } else {
                    act.selectedNames.remove(run.id);
                }
                int[] colors = DynoOverlayActivity.COLORS;
                // Called after the selection changes so the overlay views are rebuilt from the
                // updated set.
                act.refreshViews();
                return;
            }
            case 1: {
                // “set cell value” dialog
                SettingsViewerActivity settingsViewer = (SettingsViewerActivity) this.owner;
                PacketField field = (PacketField) this.firstArg;
                String cellTitle = (String) this.secondArg;
                Pattern pattern = SettingsViewerActivity.IDENTIFIER_PATTERN;
                // Returns with no dialog when warnIfEditsPending reports true.
                if (settingsViewer.warnIfEditsPending()) {
                    return;
                }
                // The page bytes are looked up by field.unusedInt; a null means no bytes for that
                // key, which shows message 3588.
                byte[] rawPage = (byte[]) settingsViewer.rawValues.get(field.unusedInt);
                if (rawPage == null) {
                    settingsViewer.showMessage(TuneUtil.getStringOrFallback(settingsViewer, 3588));
                    return;
                }
                // A field with unit "bits" gets a single-choice list of its labels; any other unit
                // gets a free-text editor.
                if ("bits".equals(field.unit)) {
                    if (field.enumLabels == null ||
                            field.enumLabels.length == 0) {
                        settingsViewer.showMessage(TuneUtil.getStringOrFallback(settingsViewer, 3589));
                        return;
                    }
                    int size = ConfigValues.sizeOfDataType(field.encoding);
                    // Requires the field to fit inside the page. With byteOffset 10, an encoding
                    // of size 2 and a page of 11 bytes, 12 > 11, so the message is shown instead
                    // of reading past the end.
                    if (field.byteOffset + size > rawPage.length) {
                        settingsViewer.showMessage(TuneUtil.getStringOrFallback(settingsViewer, 3588));
                        return;
                    }
                    // mask() caps which label indices can be offered, because raw values above it
                    // cannot be stored in the field.
                    int maxLabel = field.mask();
                    int current = field.readRaw(rawPage);
                    // A negative raw value is treated as 0, so label 0 is the one matched for
                    // preselection.
                    if (current < 0) {
                        current = 0;
                    }
                    ArrayList<Integer> indices = new ArrayList<Integer>();
                    ArrayList<String> labels = new ArrayList<String>();
                    int preChecked = -1;
                    // The loop stops at the shorter of the label count and maxLabel + 1. With 8
                    // labels and a mask of 3, only indices 0 to 3 are considered.
                    for (int i = 0; i < field.enumLabels.length && i <= maxLabel; i++) {
                        String label = field.enumLabel(i);
                        // Blank labels and "INVALID" (any case) are skipped, so list positions no
                        // longer equal raw values; indices maps each position back to its raw
                        // value. With labels Off, INVALID, On and a current value of 2, indices is
                        // [0, 2] and preChecked is 1. If the current value is skipped or out of
                        // range, preChecked stays -1 and nothing is checked.
                        if (label != null && !label.trim().isEmpty()
                                && !"INVALID".equalsIgnoreCase(label.trim())) {
                            if (i == current) {
                                preChecked = indices.size();
                            }
                            indices.add(i);
                            labels.add(label);
                        }
                    }
                    // Reached when every candidate label was filtered out; shows the same message
                    // as a field with no labels.
                    if (indices.isEmpty()) {
                        settingsViewer.showMessage(TuneUtil.getStringOrFallback(settingsViewer, 3589));
                        return;
                    }
                    // The listener receives the index map, the page bytes, the field and the mask,
                    // so the position picked in the dialog can be turned back into a raw value.
                    AlertDialog dlg = new AlertDialog.Builder(settingsViewer)
                            .setTitle(cellTitle)
                            .setSingleChoiceItems(labels.toArray(new String[0]), preChecked,
                                    new SingleChoiceListener(settingsViewer,
                                            indices, rawPage, field, maxLabel, labels, cellTitle))
                            .setNegativeButton(TuneUtil.getStringOrFallback(settingsViewer, 11), null)
                            .create();
                    dlg.show();
                    return;
                }
                // For non-bits fields, the editor is prefilled with the field's current value
                // formatted from the page bytes.
                EditText edit = new EditText(settingsViewer);
                edit.setInputType(12290);
                edit.setText(settingsViewer.formatFieldValue(field, rawPage));
                String rangeText = settingsViewer.describeRange(field);
                String profileName = settingsViewer.sourcePath;
                String displayName = field.label;
                String descr;
                // A description is looked up only when the field has a label. The firmware JSON
                // loaded for sourcePath is read with the label as the key, and an empty string
                // counts as no description.
                if (displayName == null) {
                    FirmwareLoader2 loader = FirmwareHolder.loader;
                    descr = null;
                } else {
                    JSONObject specJson = (JSONObject) FirmwareHolder.loader.loadFirmware(settingsViewer, profileName);
                    if (specJson == null) {
                        descr = null;
                    } else {
                        String v = specJson.optString(displayName, "");
                        descr = v.isEmpty() ? null : v;
                    }
                }
                // The message joins description and range with a blank line only when both exist.
                // A null description with range R gives R, both give description, blank line, R,
                // and neither gives an empty message.
                AlertDialog dlg = new AlertDialog.Builder(settingsViewer)
                        .setTitle(cellTitle)
                        .setMessage((descr != null ? descr : "") +
                                (rangeText != null ? (descr != null ? "\n\n" : "") + rangeText : ""))
                        .setView(edit)
                        .setPositiveButton(TuneUtil.getStringOrFallback(settingsViewer, 3565),
                                new DialogClickHandler((Object) settingsViewer, (Object) edit, (Object) field,
                                        (Object) cellTitle, 3))
                        .setNegativeButton(TuneUtil.getStringOrFallback(settingsViewer, 11), null)
                        .create();
                dlg.show();
                return;
            }
            case 2: {
                // “share verified INI”
                SetupActivity recoverActivity = (SetupActivity) this.owner;
                String iniFilename = (String) this.firstArg;
                String iniSha = (String) this.secondArg;
                // The INI is marked as shared before the share is started.
                SyncUtil.markIniShared(recoverActivity, iniFilename);
                SupportBundle.shareVerifiedIni(recoverActivity, iniFilename, iniSha);
                return;
            }
            case 3: {
                // Ignores repeated taps: mark pending, rebuild, then buy
                TrackActivity adsActivity = (TrackActivity) this.owner;
                // refreshPending is set before rebuildViews and before the buy call, so any tap
                // that arrives while it is set returns immediately.
                if (adsActivity.refreshPending) {
                    return;
                }
                adsActivity.refreshPending = true;
                adsActivity.rebuildViews();
                ProductOffer adsItem = (ProductOffer) this.firstArg;
                // The buy call receives both the offer and the Purchase passed in secondArg.
                PlayBilling.buy(adsActivity, adsItem, (Purchase) this.secondArg);
                return;
            }
            case 4: {
                // Read the code from the edit box and link it.
                TrackActivity adsActivity = (TrackActivity) this.owner;
                TextView codeErrorView = (TextView) this.secondArg;
                String enteredCode = ((EditText) this.firstArg).getText().toString().trim();
                // Whitespace-only input counts as empty: the error text is set and made visible,
                // and no request is sent.
                if (enteredCode.isEmpty()) {
                    codeErrorView.setText(TuneUtil.getStringOrFallback(adsActivity, 2637));
                    codeErrorView.setVisibility(View.VISIBLE);
                } else {
                    // busy is set and the views rebuilt before the link request starts; the
                    // callback is given the trimmed code.
                    adsActivity.busy = true;
                    adsActivity.rebuildViews();
                    SubscriptionManager.startLinkRequest(adsActivity, enteredCode,
                            null, new MultiCallback3(10, adsActivity, enteredCode));
                }
                return;
            }
            case 5: {
                VeAutoTuneActivity tuner = (VeAutoTuneActivity) this.owner;
                SwitchOption option = (SwitchOption) this.firstArg;
                String switchPath = (String) this.secondArg;
                int zeroCode = VeAutoTuneActivity.zeroCode;
                // Without a switch file path there is nothing to load or apply, so the click does
                // nothing.
                if (switchPath == null) {
                    return;
                }
                final String settingKey = option.key;
                final TableSetting table = option.setting;
                // Reached only when the saved switch JSON lacks the key; if the recorded step
                // equals the expected step, message 229 is shown with the option's three
                // parameters. A missing step or a different step falls through.
                if (!LapStorage.loadSwitchJson(tuner, switchPath).has(settingKey)) {
                    // Already at the expected step: just report it.
                    Integer step = (Integer) tuner.stepHistory.get(option.key);
                    if (step != null && step.intValue() == option.expected) {
                        tuner.showMessage(
                                TuneUtil.formatText(tuner, 229, option.paramA, option.paramB, option.paramC));
                        return;
                    }
                }
                // The switch JSON is loaded again here. When it holds the key, the saved value is
                // applied and reported through a ToastMessenger, and the burn path below is
                // skipped.
                if (LapStorage.loadSwitchJson(tuner, switchPath).has(settingKey)) {
                    LapStorage.applySavedSwitch(tuner, switchPath, settingKey,
                            new ToastMessenger(tuner, 2));
                    return;
                }
                EcuConfig currentConfig = table.table;
                // Burning must be allowed for this configuration in TUNE mode; otherwise tuning is
                // started for it instead.
                if (BurnHelper.isBurnAllowed(tuner, currentConfig, TuneMode.TUNE)) {
                    String profileName = currentConfig.profileName;
                    CrankingSettingsHolder reportHolder =
                            new CrankingSettingsHolder(29, tuner, option, switchPath, false);
                    // The holder is built before this check so the same object either reports
                    // message 235, when the table differs from the active one, or is handed to the
                    // BaselineTable scan.
                    if (LapStorage.isDifferentFromActive(tuner, table)) {
                        reportHolder.onResult(
                                TuneUtil.getStringOrFallback(tuner, 235));
                        return;
                    }
                    table.scanTable(new BaselineTable(reportHolder,
                            tuner, option, profileName, 13,
                            false));
                } else {
                    BurnHelper.startTuning(tuner, currentConfig);
                }
                return;
            }
            default: {
                // Both arguments are one-element arrays read at click time, so whatever was stored
                // after the listener was created is used; either slot may be null and is then
                // skipped.
                Runnable noThanks = ((Runnable[]) this.firstArg)[0];
                if (noThanks != null) {
                    noThanks.run();
                }
                Dialog confirmDialog = ((AlertDialog[]) this.secondArg)[0];
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
                // Runs after the runnable and after dismissing the dialog, so the start is
                // confirmed with the dialog already closed.
                VeAutoTuneActivity.confirmStart((VeAutoTuneActivity) this.owner);
            }
        }
    }
}
