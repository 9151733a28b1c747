/*
 * Dispatches a dialog button or list click to one of several actions, chosen by the kind given at
 * construction, with payload holding whatever object that action needs and cast to the matching
 * type inside each case. Most cases pull an activity or helper out of the payload and call into
 * it, while cases 6 and 10 only record the click into a shared int array or flag for code that
 * reads it after the dialog closes. Kind values outside 0 to 10 fall to the color-picker branch,
 * which needs payload to be a MultiCallback2 and uses the clicked position as an index into
 * WarningsActivity.colors.
 */
package unnamed;

import android.content.Context;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.AutoTuneActivity;
import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.UpsellActivity;
import cc.mibevo.dashforge.WarningsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; the same class serves every dialog, so a kind paired with the
     * wrong payload type fails only at click time with a ClassCastException.
     */
    public final int kind;
    public final Object payload;

    public DialogActionListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int kind = this.kind;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                ActionClickListener actionClickListener = (ActionClickListener) payload;
                AutoTuneActivity autoTuneActivity = (AutoTuneActivity) actionClickListener.shared;
                // Drops the saved baseline file from the checkpoint directory first; the result of
                // delete is ignored, so a missing file is not an error.
                new File(LocationState.getCheckpointDir(autoTuneActivity), "baseline.txt").delete();
                SharedPreferences.Editor edit = autoTuneActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit();
                // Removals are only queued on the editor while the keys are walked, and nothing is
                // written until apply after the loop.
                Iterator<String> it = autoTuneActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getAll().keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    // Only per-phase and best-crank entries are cleared; every other key in these
                    // preferences survives.
                    if (key.startsWith("atphase_") || key.startsWith("bestCrank_")) {
                        edit.remove(key);
                    }
                }
                edit.apply();
                DiagnosticLog.log("AT", "baseline cleared by the user — the next run captures a new one");
                autoTuneActivity.showToast(TuneUtil.getStringOrFallback(autoTuneActivity, 3204));
                return;
            case 1:
                ClickActionListener clickActionListener = (ClickActionListener) payload;
                Activity activity = (Activity) clickActionListener.activity;
                String dashName = (String) clickActionListener.secondArg;
                String replacement = (String) clickActionListener.fourthArg;
                // reading the field initialises ImportHelper
                ExecutorService executor = ImportHelper.backgroundExecutor;
                // Nothing is deleted when there is no name, when the dash would be replaced by
                // itself, or when its source prefix marks it as built in; the toast and dismiss
                // below still run in all three cases.
                if (dashName != null && !dashName.equals(replacement) && !"builtin".equals(DashStore.sourcePrefix(dashName))) {
                    DashStore.deleteDashboard(activity, dashName);
                    // Both the stored dashboard and its preferences go before any slot is
                    // reassigned, so the lookups below already see the dash as removed.
                    DashPrefs.deleteDash(activity, dashName);
                    if (dashName.equals(DashPrefs.getActiveDash(activity))) {
                        DashPrefs.setActiveDash(activity, replacement);
                    }
                    // Only side slots 0 and 2 are checked; a slot holding the deleted name is
                    // pointed at the replacement.
                    for (int side : new int[]{0, 2}) {
                        if (dashName.equals(DashPrefs.getSideDash(activity, side))) {
                            DashPrefs.setSideDash(side, activity, replacement);
                        }
                    }
                    // The HUD slot moves to the replacement only if the name no longer resolves
                    // after deletion, so a dash that still resolves under that name keeps its HUD
                    // assignment.
                    if (dashName.equals(DashPrefs.dashPrefs(activity).getString("hudDash", "")) && DashStore.resolveDashName(activity, dashName) == null) {
                        DashPrefs.setHudDash(activity, replacement);
                    }
                }
                // The toast text is built from firstArg, and thirdArg must be the AlertDialog that
                // is dismissed next.
                Toast.makeText(activity.getApplicationContext(), TuneUtil.formatText(activity, 979, (String) clickActionListener.firstArg), Toast.LENGTH_SHORT).show();
                ((AlertDialog) clickActionListener.thirdArg).dismiss();
                return;
            case 2:
                BackgroundTask7 backgroundTask7 = (BackgroundTask7) payload;
                ((SampleListener) ((ActionTask2) backgroundTask7.arg).fourthArg).onSample((LogEntry) ((ArrayList) backgroundTask7.target).get(i));
                return;
            case 3:
                ((TaskRunner3) payload).run();
                return;
            case 4:
                ((VoiceGuidance) payload).openTtsSettings();
                return;
            case 5:
                DashActivity activity2 = (DashActivity) payload;
                try {
                    // Any failure to open the upsell screen is swallowed, and the click then does
                    // nothing.
                    activity2.startActivity(new Intent(activity2, (Class<?>) UpsellActivity.class));
                } catch (Throwable e) {
                }
                return;
            case 6:
                ((int[]) payload)[0] = i;
                return;
            case 7:
                ValueSpreadClickListener valueSpreadClickListener = (ValueSpreadClickListener) payload;
                TuneStatusPanel tuneStatusPanel = (TuneStatusPanel) valueSpreadClickListener.target;
                // Takes the table name of the clicked pending match and resolves it to a table; an
                // unknown name calls back with null instead of fetching.
                String tableName = ((PendingMatch) ((ArrayList) valueSpreadClickListener.source).get(i)).name;
                CallbackHub callbackHub = new CallbackHub(8, this);
                TableViewerActivity tableViewerActivity = (TableViewerActivity) tuneStatusPanel.toast;
                PacketField packetField = (PacketField) tableViewerActivity.tablesByName.get(tableName);
                if (packetField == null) {
                    callbackHub.onValues(null);
                    return;
                }
                // Fetched data flows through a kind 16 hub wrapping the kind 8 hub, which in turn
                // wraps this listener.
                tableViewerActivity.fetchTableData(packetField, new CallbackHub(16, callbackHub));
                return;
            case 8:
                TableViewerActivity tableViewerActivity2 = (TableViewerActivity) payload;
                TuneStatusPanel tuneStatusPanel2 = TornRespace.activeRecord;
                // Deleting the marker file is the whole action; only a successful delete is
                // logged, and a missing file returns silently.
                if (new File(tableViewerActivity2.getFilesDir(), "respace/torn.json").delete()) {
                    DiagnosticLog.log("RESPACE", "torn marker cleared by the user");
                    return;
                }
                return;
            case 9:
                UpsellActivity upsellActivity = (UpsellActivity) payload;
                int none = UpsellActivity.NONE;
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Install id: ");
                    sb.append(InstallIds.getInstallId(upsellActivity));
                    sb.append("\n");
                    String body = sb.toString();
                    // Opens a mail composer with the install id in the body; subject and body are
                    // passed both in the mailto query, URI-encoded, and as intent extras.
                    upsellActivity.startActivity(new Intent("android.intent.action.SENDTO", Uri.parse("mailto:support@vendor.example?subject=" + Uri.encode("DashForge unlock code") + "&body=" + Uri.encode(body))).putExtra("android.intent.extra.SUBJECT", "DashForge unlock code").putExtra("android.intent.extra.TEXT", body));
                    return;
                } catch (Throwable e) {
                    // With no app to handle the intent, or on any other failure, the support
                    // address is shown as a long toast instead.
                    Toast.makeText(upsellActivity, "support@vendor.example", Toast.LENGTH_LONG).show();
                    return;
                }
            case 10:
                ((AtomicBoolean) payload).set(true);
                return;
            default:
                MultiCallback2 multiCallback2 = (MultiCallback2) payload;
                // The clicked position indexes WarningsActivity.colors, so the list shown must
                // have the same order and length as that array.
                int color = WarningsActivity.colors[i];
                int callbackKind = multiCallback2.kind;
                Object owner = multiCallback2.owner;
                // Callback kind 6 sets the item's background and paints the button in the chosen
                // color; any other kind sets the foreground color and only relabels the view with
                // the color's name.
                switch (callbackKind) {
                    case 6:
                        WarningClickListener warningClickListener = (WarningClickListener) owner;
                        warningClickListener.item.backgroundColor = color;
                        Button button = warningClickListener.button;
                        WarningsActivity warningsActivity = warningClickListener.activity;
                        int[] colors = WarningsActivity.colors;
                        button.setText(warningsActivity.colorName(color));
                        button.setBackgroundColor(color);
                        return;
                    default:
                        WarningClickListener warningClickListener2 = (WarningClickListener) owner;
                        warningClickListener2.item.foregroundColor = color;
                        TextView textView = warningClickListener2.button;
                        WarningsActivity warningsActivity2 = warningClickListener2.activity;
                        int[] colors2 = WarningsActivity.colors;
                        textView.setText(warningsActivity2.colorName(color));
                        return;
                }
        }
    }
}
