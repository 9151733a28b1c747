/*
 * Dispatches every click in the app through one listener: the integer kind, fixed at construction,
 * selects a branch, target holds the activity or controller that owns the view, and payload holds
 * the item, button or value the click concerns. Each branch casts target and payload to the exact
 * types it expects, so a handler built with a kind that does not match its objects throws
 * ClassCastException on the first click. Most branches update stored state and relabel a button,
 * open a dialog whose choices go to another listener object, or start an activity. Any kind
 * outside 0–21 falls out of the switch into the warning-severity cycle at the end.
 */
package unnamed;

import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cc.mibevo.dashforge.ChannelAssignActivity;
import cc.mibevo.dashforge.CloudFilesActivity;
import cc.mibevo.dashforge.CreditsActivity;
import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DynoOverlayActivity;
import cc.mibevo.dashforge.HudActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.LapCompareActivity;
import cc.mibevo.dashforge.NotificationsActivity;
import cc.mibevo.dashforge.SettingsViewerActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.StartViewActivity;
import cc.mibevo.dashforge.StartsActivity;
import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.TrackActivity;
import cc.mibevo.dashforge.UpsellActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Branch selector read on every click; the same kind can be reused by many handlers with
     * different targets and payloads.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public ClickHandler(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
    @Override public void onClick(View v) {
        switch (kind) {
            case 0: {
                ChannelAssignActivity a = (ChannelAssignActivity) target;
                SharedPreferences p = a.getSharedPreferences("dashforge", Context.MODE_PRIVATE);
                // Cycles the stored style 0 → 1 → 2 → 0, with a missing key read as 0, so the
                // first tap ever stores 1 and a stored 2 wraps to (2 + 1) % 3 = 0.
                int s = (p.getInt("speedTachStyle", 0) + 1) % 3;
                p.edit().putInt("speedTachStyle", s).apply();
                ((Button) payload).setText(a.tachStyleLabel());
                return;
            }
            case 1: {
                CloudFilesActivity a = (CloudFilesActivity) target;
                final LogFileEntry e = (LogFileEntry) payload;
                // Labels and actions are always appended in pairs, so position i in the label
                // array shown by the dialog lines up with the action at position i.
                boolean isLog = "log".equals(e.kind) || "lapsession".equals(e.kind);
                ArrayList<String> labels = new ArrayList<String>();
                final ArrayList<Runnable> actions = new ArrayList<Runnable>();
                if (isLog) {
                    // A complete entry gets an open label chosen by kind (2386 for "log", 2387 for
                    // "lapsession"); an incomplete one gets 2388 instead, and both share the
                    // mode-5 task.
                    if (e.complete) labels.add(TuneUtil.getStringOrFallback(a, "log".equals(e.kind) ? 2386 : 2387)); else labels.add(TuneUtil.getStringOrFallback(a, 2388));
                    actions.add(new CloudFilesTask(a, e, 5));
                    labels.add(TuneUtil.getStringOrFallback(a, 2541));
                    actions.add(new CloudFilesTask(a, e, 0));
                } else if (!e.complete) {
                    labels.add(TuneUtil.getStringOrFallback(a, 2389));
                    actions.add(new CloudFilesTask(a, e, 1));
                }
                if ("tune".equals(e.kind) || "msq".equals(e.kind)) {
                    labels.add(TuneUtil.getStringOrFallback(a, 2390));
                    actions.add(new CloudFilesTask(a, e, 2));
                }
                // The mode-3 option is added for every entry, so the item list is never empty; a
                // complete "tune" entry, for example, ends up with exactly two items, modes 2 and
                // 3.
                labels.add(TuneUtil.getStringOrFallback(a, 2391));
                actions.add(new CloudFilesTask(a, e, 3));
                
                new AlertDialog.Builder(a).setTitle(e.title)
                    .setItems(labels.toArray(new String[0]), new DialogClickListener2(1, a, actions))
                    .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null).show();
                return;
            }
            case 2: {
                final String url = (String) payload;
                final CreditsActivity a = (CreditsActivity) target;
                // Any failure to start the viewer, such as no installed app able to handle the
                // URI, is caught and reported in a toast that includes the URL.
                try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Throwable t) { a.showToast(TuneUtil.formatText(a, 1295, url)); }
                return;
            }
            case 3: {
                MenuBuilder mc = ((MenuController) target).secondaryModel;
                EcuConfig config = (EcuConfig) payload;
                DashActivity a = mc.activity;
                // Works on a copy of the pending page list, so the count in the title and the list
                // handed to both button listeners stay the same while the dialog is open.
                final ArrayList pending = new ArrayList(BurnHelper.pendingPagesFor(config.profileName));
                // Nothing to burn means no dialog, only a toast.
                if (pending.isEmpty()) {
                    mc.session.showToast("no unburned pages");
                    return;
                }
                // The count is passed twice: once to pick the plural form and once as the format
                // argument shown in the title.
                new AlertDialog.Builder(a)
                    .setTitle(TuneUtil.formatPlural(a, 814, pending.size(), pending.size()))
                    .setMessage(TuneUtil.getStringOrFallback(a, 815) + "\n\n" + TuneUtil.getStringOrFallback(a, 818))
                    .setPositiveButton(TuneUtil.getStringOrFallback(a, 816), new BurnReminderListener(mc, config, pending, 1))
                    .setNeutralButton(TuneUtil.getStringOrFallback(a, 817), new BurnReminderListener(mc, config, pending, 0))
                    .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null).show();
                return;
            }
            case 4: {
                BackgroundTask2 task = (BackgroundTask2) target;
                ((AlertDialog) task.extra).dismiss();
                MenuController mc = (MenuController) task.owner;
                ActionTarget act = (ActionTarget) payload;
                DashActivity a = mc.activity;
                ArrayList<String> titleStack = mc.titleStack;
                ArrayList<Integer> levelStack = mc.levelStack;

                // Both navigation stacks are replaced wholesale with the path stored on the
                // action, so the menu shows the target level as if the user had walked to it.
                levelStack.clear();
                for (int id : act.levelIds) {
                    levelStack.add(id);
                }
                titleStack.clear();
                titleStack.addAll(Arrays.asList(act.labels));
                mc.showLevel(act.level);
                mc.scroller.scrollTo(0, 0);
                // A target with an activity class is opened directly; otherwise the item is looked
                // up by its cleaned label among the buttons now on screen.
                if (act.activityClass != null) {
                    mc.launchActivity(new Intent(a, act.activityClass));
                } else {
                    
                    String clean = SyncUtil.cleanName(act.name);
                    View btn = MenuController.findButtonByLabel(mc.itemContainer, clean);
                    // When no visible button matches, the menu model for that level is searched
                    // for a primary item with the same cleaned label and its action is run; if
                    // none matches either, a toast names the missing item.
                    if (btn == null) {
                        
                        ArrayList<MenuItem> items = mc.primaryModel.buildMenu(act.level);
                        int n = items.size();
                        for (int i = 0; i < n; i++) {
                            MenuItem it = (MenuItem) items.get(i);
                            if (it.primary && SyncUtil.cleanName(it.label).equals(clean)) {
                                it.action.run();
                                return;
                            }
                        }
                        Toast.makeText(a, TuneUtil.formatText(a, 2155, clean), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Items of type 1 are clicked at once; any other button is handed to a posted
                    // task, which runs only after this click handler has returned and the new
                    // level is in place.
                    if (btn.getTag() instanceof MenuItem && ((MenuItem) btn.getTag()).type == 1) {
                        btn.performClick();
                    } else {
                        mc.scroller.post(new TaskRunnable2(17, mc, btn, false));
                    }
                }
                return;
            }
            case 5: {
                DynoOverlayActivity a = (DynoOverlayActivity) target;
                DynoRun run = (DynoRun) payload;
                // Offer 1849 needs a non-empty tune id that still exists and a verified signature.
                // The title suffix depends only on the tune check, so an existing tune with an
                // unverified signature gets title 1853 but only three items.
                boolean hasOption1 = run.tuneId != null && run.tuneId.length() > 0 && TuneUtils.tuneExists(a, run.tuneId);
                ArrayList<String> labels = new ArrayList<String>();
                // Holds the string id of each listed item in the same order as the labels, so the
                // listener can map a tapped position back to an id.
                final ArrayList<Integer> ids = new ArrayList<Integer>();
                if (hasOption1 && SignatureVerifier.isVerified(a, TuneUtil.getSignatureFromPrefs(a))) {
                    labels.add(TuneUtil.getStringOrFallback(a, 1849));
                    ids.add(Integer.valueOf(1849));
                }
                labels.add(TuneUtil.getStringOrFallback(a, 1850));
                ids.add(Integer.valueOf(1850));
                labels.add(TuneUtil.getStringOrFallback(a, 1851));
                ids.add(Integer.valueOf(1851));
                labels.add(TuneUtil.getStringOrFallback(a, 1852));
                ids.add(Integer.valueOf(1852));
                String[] arr = (String[]) labels.toArray(new String[labels.size()]);
                new AlertDialog.Builder(a)
                    .setTitle(run.label + TuneUtil.getStringOrFallback(a, hasOption1 ? 1853 : 1854))
                    .setItems(arr, new DialogButtonListener(a, ids, run, 5))
                    .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null).show();
                return;
            }
            case 6: {
                HudActivity a = (HudActivity) target;
                // A rejected pair code only shows a long toast; success is logged, confirmed and
                // the HUD screen rebuilt.
                if (!HudPairing.setPairCode(a, ((EditText) payload).getText().toString())) {
                    a.showLongToast(TuneUtil.getStringOrFallback(a, 2433));
                } else {
                    DiagnosticLog.log("HUD", "HUD device: paired");
                    a.showToast(TuneUtil.getStringOrFallback(a, 2434));
                    a.rebuildUi();
                }
                return;
            }
            case 7: {
                LapCompareActivity a = (LapCompareActivity) target;
                // Tap to cycle: 1 → 2 → 4 → 1.
                a.pendingMode = a.pendingMode < 4 ? a.pendingMode * 2 : 1;
                ((Button) payload).setText(a.pendingMode + "×");
                return;
            }
            case 8: {
                NotificationsActivity a = (NotificationsActivity) target;
                // The pending refresh is cancelled before the list changes, so it cannot run
                // against a half-updated list.
                a.handler.removeCallbacks(a.refreshTask5);
                ArrayList<LinkSettings> list = a.items;
                // The insert index is clamped to the list size: a stored index of 7 with 3 rules
                // left inserts at 3, appending the rule.
                list.add(Math.min(a.pendingIndex, list.size()), (LinkSettings) payload);
                a.pendingItem = null;
                // The restored rule list is saved before the views are rebuilt from it.
                DashForgeUtils.saveNotifyRules(a, list);
                a.rebuildViews();
                return;
            }
            case 9: {
                TaskRunner3 e = (TaskRunner3) target;
                ((AlertDialog) e.fifth).dismiss();
                ((ResultCallback5) e.third).onResult((DataChannel) payload);
                return;
            }
            case 10: {
                SettingsViewerActivity a = (SettingsViewerActivity) target;
                a.showGroup((EntryGroup) payload);
                return;
            }
            case 11: {
                SetupActivity a = (SetupActivity) target;
                // Hides the device list and clears the earlier failure before a new attempt, so
                // the next render shows the connecting state.
                a.showDeviceList = false;
                a.connectFailed = false;
                UsbDeviceInfo info = (UsbDeviceInfo) payload;
                Utils.logAppendTwo(new StringBuilder("connect: chose "), info.connected ? "USB" : "Bluetooth", " adapter", "SETUP");
                MultiCallback controller = TuneUtils.controller;
                // Without a link controller no connection is attempted, but the start time below
                // is still set and the screen re-rendered.
                if (controller != null) {
                    EcuLinkManager.blockedAfterDisconnect = false;
                    EcuLinkManager link = (EcuLinkManager) controller.owner;
                    // Both paths zero the attempt counter and start time first. The USB path also
                    // stores the selection, lifts the suspension and removes the device from the
                    // denied set so an earlier refused device can be tried again. The Bluetooth
                    // path writes type, id and name to preferences.
                    if (info.connected) {
                        UsbDevice device = info.device;
                        link.linkAttempts = 0;
                        link.linkStartTime = 0L;
                        link.saveUsbSelection(device);
                        EcuLinkManager.linkSuspended = false;
                        link.deniedDevices.remove(device.getDeviceName());
                        link.connectUsb(device);
                    } else {
                        String address = info.serialNumber;
                        String name = info.deviceName;
                        link.linkAttempts = 0;
                        link.linkStartTime = 0L;
                        DashPrefs.dashPrefs(link.dashActivity).edit().putString("type", "bt").putString("id", address).putString("name", name).apply();
                        link.connectBluetooth(address, name);
                    }
                }
                a.connectStartedAt = SystemClock.elapsedRealtime();
                a.render();
                return;
            }
            case 12: {
                SetupActivity.useFoundFiles((SetupActivity) target, (ArrayList<FileItem>) payload);
                return;
            }
            case 13: {
                ArrayList<FileItem> one = new ArrayList<FileItem>();
                one.add((FileItem) payload);
                // A single chosen file is wrapped in a one-item list so it goes through the same
                // method as the found-files batch.
                SetupActivity.useFoundFiles((SetupActivity) target, one);
                return;
            }
            case 14: {
                StartsActivity a = (StartsActivity) target;
                Intent i = new Intent(a, StartViewActivity.class);
                i.putExtra("path", ((File) payload).getAbsolutePath());
                a.startActivity(i);
                return;
            }
            case 15: {
                final TableViewerActivity a = (TableViewerActivity) target;
                final LinkedRule rule = (LinkedRule) payload;
                a.openTable(rule);
                return;
            }
            case 16: {
                final TableViewerActivity a = (TableViewerActivity) target;
                final Profile def = (Profile) payload;
                a.openTableDef(def);
                return;
            }
            case 17: {
                final TrackActivity a = (TrackActivity) target;
                final LinkedDevice track = (LinkedDevice) payload;
                // The confirm callback receives this handler itself, giving that task access to
                // the same target and payload.
                a.showConfirmWithCancel(TuneUtil.formatText(a, 2329, track.label), TuneUtil.getStringOrFallback(a, 2330), TuneUtil.getStringOrFallback(a, 2328), new TaskRunner2(21, this));
                return;
            }
            case 18: {
                UpsellActivity a = (UpsellActivity) target;
                // While pendingRefresh is true, further taps do nothing, so one tap starts at most
                // one purchase flow.
                if (!a.pendingRefresh) {
                    a.pendingRefresh = true;
                    a.rebuild();
                    PlayBilling.buy(a, (ProductOffer) payload, null);
                }
                return;
            }
            case 19:
                PlayBilling.restore(2, 0, (UpsellActivity) target, (String) payload);
                return;
            case 20: {
                // Checked on entry and again after the button is disabled, and set just before the
                // worker starts, so repeated taps while a trial request is running do nothing.
                if (CacheState.signalPending) return;
                ((Button) payload).setEnabled(false);
                ((Button) payload).setText(TuneUtil.getStringOrFallback((UpsellActivity) target, 89));
                final android.content.Context app = ((UpsellActivity) target).getApplicationContext();
                if (CacheState.signalPending) return;
                final String installId = InstallIds.getInstallId(app);
                String androidId = null;
                // Any failure reading the Android ID leaves it null, which later stops the trial
                // with message 99.
                try { androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Throwable __) {}
                String trialHash = null;
                if (androidId != null) {
                    String trimmed = androidId.trim();
                    // Only a trimmed, non-empty ID that is not the fixed excluded value is hashed.
                    // The digest is written as 64 lowercase hex digits, two per byte; a byte of -1
                    // becomes 255 after & 0xFF and prints as "ff".
                    if (!trimmed.isEmpty() && !"9774d56d682e549c".equalsIgnoreCase(trimmed)) {
                        try {
                            byte[] d = MessageDigest.getInstance("SHA-256").digest(("dashforge-trial:" + trimmed).getBytes("UTF-8"));
                            StringBuilder hex = new StringBuilder(64);
                            for (byte by : d) hex.append(String.format(Locale.US, "%02x", by & 0xFF));
                            trialHash = hex.toString();
                        } catch (Throwable ignored) {}
                    }
                }
                String notStarted = null;
                String why = null;
                // Checks run in order (install id, then Android ID hash, then the codes file) and
                // the first failure decides both the logged reason and the message shown.
                if ("unknown".equals(installId)) {
                    why = "install id unreadable";
                    notStarted = TuneUtil.getStringOrFallback(app, 100);
                } else if (trialHash == null) {
                    why = "no usable Android ID";
                    notStarted = TuneUtil.getStringOrFallback(app, 99);
                } else {
                    InstallIds.loadCodes(app);
                    if (InstallIds.codesUnreadable) {
                        why = "codes file unreadable";
                        notStarted = TuneUtil.getStringOrFallback(app, 86);
                    }
                }
                if (notStarted != null) {
                    DiagnosticLog.log("ENT", "Pro trial: not started (" + why + ")");
                    CacheState.showTrialMessage(app, notStarted);
                    return;
                }
                final String trialModel = SubscriptionManager.getDeviceName();
                // The flag is set before the worker thread starts, so a tap landing while the
                // thread is still starting is already refused by the checks above.
                CacheState.signalPending = true;
                (new Thread(new ActionTask2(app, installId, trialHash, trialModel), "pro-trial")).start();
                return;
            }
            case 21: {
                VeAutoTuneActivity a = (VeAutoTuneActivity) target;
                new AlertDialog.Builder(a).setTitle(TuneUtil.getStringOrFallback(a, 220))
                    .setMessage((String) payload).setPositiveButton(TuneUtil.getStringOrFallback(a, 10), null).show();
                return;
            }
        }
        // Kinds outside 0–21 cycle a warning rule's severity 0 → 1 → 2 → 0 and relabel the button
        // Info, Warning, Critical to match.
        WarningRule rule = (WarningRule) target;
        rule.severity = (rule.severity + 1) % 3;
        ((Button) payload).setText(rule.severity == 2 ? "Critical" : rule.severity == 0 ? "Info" : "Warning");
    }
}
