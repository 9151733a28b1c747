/*
 * Runs the action for a click in any of many dialogs, chosen by the int kind. The target and
 * payload fields are plain Objects, and each case casts them to the types it expects. In most list
 * dialogs, which is the index into a payload list built in the same order as the items. Some cases
 * open a follow-up dialog whose buttons get new listeners: kind 4 builds a kind 5
 * DialogClickListener2, and others pass this listener to helper listeners or tasks. Any kind
 * outside 0 to 28 goes to the default branch.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.ChannelAssignActivity;
import cc.mibevo.dashforge.CloudFilesActivity;
import cc.mibevo.dashforge.ColorsActivity;
import cc.mibevo.dashforge.ConfigActivity;
import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DynoOverlayActivity;
import cc.mibevo.dashforge.EgoActivity;
import cc.mibevo.dashforge.LapCompareActivity;
import cc.mibevo.dashforge.LogViewerActivity;
import cc.mibevo.dashforge.NavActivity;
import cc.mibevo.dashforge.OutputTestActivity;
import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.TrackActivity;
import cc.mibevo.dashforge.TripActivity;
import cc.mibevo.dashforge.TuneLibraryActivity;
import cc.mibevo.dashforge.UpsellActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * All fields are final and set once, so one instance always does the same action. If the kind does
 * not match the types of target and payload, the cast fails with a ClassCastException only when
 * the user clicks, not when the listener is built.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {

    /**
     * Picks the case in onClick. Each value from 0 to 28 has its own branch, and every other value
     * runs the default branch.
     */
    public final int kind;
    /**
     * Its runtime type depends on kind. In most cases it is the activity or controller the action
     * works on, but in kinds 10 and 26 it holds the data instead.
     */
    public final Object target;
    /**
     * Data for the action, also typed by kind. It is often a list or array whose order matches the
     * dialog's items, so which can index it.
     */
    public final Object payload;

    /**
     * Stores the arguments in the order kind, target, payload.
     */
    public DialogClickListener2(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * which is used as an item index by the list cases (1, 2, 4, 7, 9, 10, 11, 15, 16, 20, 22, 27,
     * 28). Kind 12 reads 0 as the first button. The other cases ignore it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // Payload is an array of four EditTexts. Each trimmed entry is parsed and clamped to
            // 0..29999: "35000" becomes 29999 and "-5" becomes 0. A blank or unparsable entry
            // keeps -1, and -1 is still saved to that slot.
            case 0: {
                ChannelAssignActivity a = (ChannelAssignActivity) target;
                EditText[] ins = (EditText[]) payload;
                // The array must have at least four fields. Slot i is saved under the activity's
                // profileKey.
                for (int i = 0; i < 4; i++) {
                    String s0 = ins[i].getText().toString().trim();
                    int rpm = -1;
                    if (!s0.isEmpty()) {
                        try {
                            rpm = Math.max(0, Math.min(29999, Integer.parseInt(s0)));
                        } catch (Throwable ignored) {
                        }
                    }
                    DashPrefs.setSpeedShift(i, rpm, a, a.profileKey);
                }
                // Shown once, after all four slots are saved.
                Toast.makeText(a, TuneUtil.getStringOrFallback(a, 1089), Toast.LENGTH_SHORT).show();
            }
            break;

            // Payload is a list of Runnables in the same order as the dialog items. While the
            // activity's loading flag is set, a click only shows a toast and runs nothing.
            case 1: {
                CloudFilesActivity a = (CloudFilesActivity) target;
                @SuppressWarnings("unchecked") ArrayList<Runnable> acts = (ArrayList<Runnable>) payload;
                if (a.loading) {
                    a.showToast(TuneUtil.getStringOrFallback(a, 2379));
                } else {
                    acts.get(which).run();
                }
            }
            break;

            // The owner chain is TaskRunnable2.owner to a TaskRunnable, whose owner is the
            // activity and whose extra is the log file entry. Item 0 only shows a toast.
            case 2: {
                TaskRunnable c = (TaskRunnable) ((TaskRunnable2) target).owner;
                if (which == 0) {
                    ForgeBaseActivity a = (ForgeBaseActivity) c.owner;
                    a.showToast(TuneUtil.getStringOrFallback(a, 2401));
                } else {
                    ForgeBaseActivity a = (ForgeBaseActivity) c.owner;
                    LogFileEntry r = (LogFileEntry) c.extra;
                    @SuppressWarnings("unchecked") List<int[]> cars = (List<int[]>) payload;
                    // The payload list is indexed by the same which as the dialog, so position 0
                    // belongs to the toast row and is never read here. Element 0 of each int array
                    // is the car id. It fills the confirmation texts and goes to BackgroundTask4
                    // with the entry.
                    int carId = cars.get(which)[0];
                    a.showConfirmWithCancel(
                            TuneUtil.formatText(a, 2402, carId),
                            TuneUtil.formatText(a, 2403, FileImporter.versionedName(carId, r.name)),
                            TuneUtil.getStringOrFallback(a, 2404),
                            new BackgroundTask4(a, r, carId, 0));
                }
            }
            break;

            // Target holds red, green and blue at indexes 0..2, which Color.rgb packs into one
            // opaque color int. The payload's owner ClickHandler2 gives the ColorsActivity and the
            // row index being edited.
            case 3: {
                MultiCallback b = (MultiCallback) payload;
                int[] o = (int[]) target;
                int c = Color.rgb(o[0], o[1], o[2]);

                ClickHandler2 c21 = (ClickHandler2) b.owner;
                ColorsActivity c1 = (ColorsActivity) c21.target;
                int i = c21.index;
                // rows past the first colorCount entries edit the night palette
                boolean night = i >= ColorsActivity.colorCount;
                // The remainder picks the color slot and night picks the palette. For example, if
                // colorCount is 14, row 16 is a night row (16 >= 14) and slot 2, so tileBgNight is
                // set. A remainder above 13 matches no case, and nothing is assigned.
                switch (i % ColorsActivity.colorCount) {
                    case 0:
                        if (night) {
                            c1.colorSettings.bgNight = c;
                        } else {
                            c1.colorSettings.bgDay = c;
                        }
                        break;

                    case 1:
                        if (night) {
                            c1.colorSettings.textNight = c;
                        } else {
                            c1.colorSettings.textDay = c;
                        }
                        break;

                    case 2:
                        if (night) {
                            c1.colorSettings.tileBgNight = c;
                        } else {
                            c1.colorSettings.tileBgDay = c;
                        }
                        break;

                    case 3:
                        if (night) {
                            c1.colorSettings.tileValNight = c;
                        } else {
                            c1.colorSettings.tileValDay = c;
                        }
                        break;

                    case 4:
                        if (night) {
                            c1.colorSettings.tileLblNight = c;
                        } else {
                            c1.colorSettings.tileLblDay = c;
                        }
                        break;

                    case 5:
                        if (night) {
                            c1.colorSettings.edgeNight = c;
                        } else {
                            c1.colorSettings.edgeDay = c;
                        }
                        break;

                    case 6:
                        if (night) {
                            c1.colorSettings.accentNight = c;
                        } else {
                            c1.colorSettings.accentDay = c;
                        }
                        break;

                    case 7:
                        if (night) {
                            c1.colorSettings.needleNight = c;
                        } else {
                            c1.colorSettings.needleDay = c;
                        }
                        break;

                    case 8:
                        if (night) {
                            c1.colorSettings.centerNight = c;
                        } else {
                            c1.colorSettings.centerDay = c;
                        }
                        break;

                    case 9:
                        if (night) {
                            c1.colorSettings.warnNight = c;
                        } else {
                            c1.colorSettings.warnDay = c;
                        }
                        break;

                    case 10:
                        if (night) {
                            c1.colorSettings.dangerNight = c;
                        } else {
                            c1.colorSettings.dangerDay = c;
                        }
                        break;

                    case 11:
                        if (night) {
                            c1.colorSettings.activeNight = c;
                        } else {
                            c1.colorSettings.activeDay = c;
                        }
                        break;

                    case 12:
                        if (night) {
                            c1.colorSettings.fillLoNight = c;
                        } else {
                            c1.colorSettings.fillLoDay = c;
                        }
                        break;

                    case 13:
                        if (night) {
                            c1.colorSettings.fillHiNight = c;
                        } else {
                            c1.colorSettings.fillHiDay = c;
                        }
                        break;
                }
                // Saves and redraws whether or not any slot matched.
                c1.colorSettings.save(c1);
                c1.refreshColors();
            }
            break;

            // Payload is the list of dash entries shown in the dialog. The chosen entry goes into
            // a confirmation dialog. Its positive button gets a kind 5 listener with the same
            // activity, and the negative button has a null listener, so it only closes.
            case 4: {
                ConfigActivity a = (ConfigActivity) target;
                @SuppressWarnings("unchecked") ArrayList<DashEntry> d = (ArrayList<DashEntry>) payload;
                DashEntry e = d.get(which);
                new AlertDialog.Builder(a).setTitle(TuneUtil.formatText(a, 134, a.describeEntry(e)))
                        .setMessage(TuneUtil.getStringOrFallback(a, 135))
                        .setPositiveButton(TuneUtil.getStringOrFallback(a, 136), new DialogClickListener2(5, a, e))
                        .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null).show();
            }
            break;

            // Deletes the dashboard named in the entry, then clears every stored reference to that
            // name so nothing points at a missing dash.
            case 5: {
                DashEntry e = (DashEntry) payload;
                String victim = e.name;
                ConfigActivity a = (ConfigActivity) target;
                // Read before the store and prefs are changed, so the later reset of the active
                // dash depends on the active name as it was at click time.
                boolean wasActive = victim.equals(DashPrefs.getActiveDash(a));

                DashStore.deleteDashboard(a, victim);

                // drop every binding that points at the deleted dash
                JSONObject oldB = FileUtil2.getBindings(a);
                // Builds a new object instead of removing keys while iterating keys(). A value
                // that is an object whose "s" equals the victim is skipped. Values that are not
                // objects are always kept.
                JSONObject newB = new JSONObject();
                Iterator<String> ks = oldB.keys();
                while (ks.hasNext()) {
                    String k = ks.next();
                    JSONObject m = oldB.optJSONObject(k);
                    if (m != null && victim.equals(m.optString("s", ""))) continue;
                    try {
                        // If put throws, the exception is swallowed and that binding is left out
                        // of the saved set.
                        newB.put(k, oldB.opt(k));
                    } catch (Throwable ig) {
                    }
                }
                FileUtil2.saveBindings(a, newB);

                // The active dash is reset to "" only when it was this dash.
                DashPrefs.deleteDash(a, victim);
                if (wasActive) DashPrefs.setActiveDash(a, "");
                // Only side slots 0 and 2 are checked. A slot holding the victim's name is set to
                // "".
                for (int s : new int[]{0, 2})
                    if (victim.equals(DashPrefs.getSideDash(a, s))) DashPrefs.setSideDash(s, a, "");
                // The HUD dash is cleared only when it names the victim and resolveDashName no
                // longer finds that name.
                if (victim.equals(DashPrefs.dashPrefs(a).getString("hudDash", "")) && DashStore.resolveDashName(a, victim) == null)
                    DashPrefs.setHudDash(a, "");
                // Relabels the three slot buttons from the updated prefs. Null buttons are
                // skipped.
                for (int i = 0; i < 3; i++) {
                    TextView view = a.buttons[i];
                    if (view != null) view.setText(a.describeSlot(i));
                }
                Toast.makeText(a, TuneUtil.getStringOrFallback(a, 137), Toast.LENGTH_SHORT).show();
            }
            break;

            // Stores the current tuneDirtyN count as tuneDirtyHidden in the "dashforge"
            // preferences. It logs the count, clears the host's status, and then runs the payload
            // continuation if it is not null.
            case 6: {
                AutoTuneController w = (AutoTuneController) target;
                Context res = w.activity;
                int n = DashPrefs.getTuneDirtyN(res);
                res.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("tuneDirtyHidden", n).apply();
                // Reads the count again for the log message only.
                DiagnosticLog.log("AT", "unburned reminder dismissed at " + DashPrefs.getTuneDirtyN(res) + " change(s)");
                w.host.clearStatus();
                Runnable o = (Runnable) payload;
                if (o != null) o.run();
            }
            break;

            // Payload is the list of device infos shown in the dialog.
            case 7: {
                DashActivity a = (DashActivity) target;
                @SuppressWarnings("unchecked") ArrayList<UsbDeviceInfo2> items = (ArrayList<UsbDeviceInfo2>) payload;
                UsbDeviceInfo2 d = items.get(which);
                if (d.open) {
                    // Becomes false only when the Bluetooth permission is missing, btGranted is
                    // already true and no rationale should be shown for BLUETOOTH_CONNECT. In
                    // every other combination it is true.
                    a.connectAfterPermission = !(!PermissionHelper.hasBluetooth(a) && PermissionHelper.btGranted
                            && !a.shouldShowRequestPermissionRationale("android.permission.BLUETOOTH_CONNECT"));

                    PermissionHelper.ensureBluetooth(a);
                } else {
                    EcuLinkManager u = a.linkManager;
                    // USB path: it resets the attempt counter and start time, saves the selection,
                    // clears the suspended flag, forgets any earlier denial of this device name,
                    // and then connects.
                    if (d.permissionGranted) {
                        UsbDevice device = d.device;
                        u.linkAttempts = 0;
                        u.linkStartTime = 0L;
                        u.saveUsbSelection(device);
                        // linkSuspended is static, so clearing it affects every EcuLinkManager,
                        // not just this one.
                        EcuLinkManager.linkSuspended = false;
                        u.deniedDevices.remove(device.getDeviceName());
                        u.connectUsb(device);
                    } else {
                        // Non-USB path: the info's manufacturer and productName become the
                        // Bluetooth id and name. They are saved with type "bt" before connecting.
                        String id = d.manufacturer;
                        String name = d.productName;
                        u.linkAttempts = 0;
                        u.linkStartTime = 0L;
                        DashPrefs.dashPrefs(u.dashActivity).edit().putString("type", "bt").putString("id", id).putString("name", name).apply();
                        u.connectBluetooth(id, name);
                    }
                }
            }
            break;

            // Deletes the "<id>.dyn" file in the dyno directory. File.delete reports failure by
            // returning false, and that result is not checked. It then drops the run from the
            // selection, clears the baseline if it was this run, reloads the runs from storage and
            // redraws.
            case 8: {
                DynoOverlayActivity a = (DynoOverlayActivity) target;
                DynoRun e = (DynoRun) payload;
                try {
                    new java.io.File(LapStorage.getDynoDir(a), e.id + ".dyn").delete();
                } catch (Throwable ig) {
                }
                a.selectedNames.remove(e.id);
                if (e.id.equals(LapStorage.getVdBaseline(a))) LapStorage.saveVdBaseline(a, "");
                a.entries = LapStorage.loadDynoRuns(a);
                a.refreshViews();
            }
            break;

            // Payload is a list of Integers in dialog order. The chosen one is unboxed and passed
            // to loadStatus.
            case 9: {
                EgoActivity a = (EgoActivity) target;
                a.loadStatus((Integer) ((ArrayList) payload).get(which));
            }
            break;

            // The roles are reversed here: target is the list of File items, and payload is the
            // callback that receives the chosen file.
            case 10: {
                ArrayList ff = (ArrayList) target;
                FileCallback s = (FileCallback) payload;
                s.accept((File) ff.get(which));
            }
            break;

            // The TableHandler's contextRef holds a String array in dialog order. The chosen
            // string becomes the session id, and the gauge view is invalidated so it redraws with
            // it.
            case 11: {
                LapCompareActivity a = (LapCompareActivity) target;
                a.sessionId = ((String[]) ((TableHandler) payload).contextRef)[which];
                a.gaugeView.invalidate();
            }
            break;

            // Button 0 selects the rows near the channel's maximum, and any other button selects
            // the rows near its minimum. The parent DialogButtonListener's payload2 supplies the
            // log viewer.
            case 12: {
                LogViewerActivity p = (LogViewerActivity) ((DialogButtonListener) target).payload2;
                String name = (String) payload;
                boolean useMax = which == 0;
                float[] full = p.logStore.getColumnData(name);
                LogFile d = p.logStore;
                // The first column of columnData serves as the x values passed to collectRanges.
                float[] x = ((float[][]) d.columnData)[0];
                // A channel with no column data only shows a toast with its name.
                if (full == null) {
                    p.showToast(TuneUtil.formatText(p, 1811, name));
                } else {
                    String ch = "";
                    int vssIdx = d.indexOfChannel("vss");
                    // True only when a "vss" channel exists and the requested column is that same
                    // column. The values are then copied and scaled by the factor that convertUnit
                    // returns for 1.0, so the stored data is not changed.
                    boolean isVss = vssIdx >= 0 && vssIdx == d.indexOfColumn(name);
                    if (isVss) {
                        float f = (float) UnitConverter.convertUnit(2, UnitConverter.isMetric(p, "gauge.vss"), 1.0);
                        float[] c = new float[full.length];
                        for (int i = 0; i < full.length; i++) c[i] = full[i] * f;
                        full = c;
                    }
                    // NaN samples are ignored. If every sample is NaN, the sentinels stay and are
                    // replaced by 0..1, so the range check passes but no row gets selected.
                    float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
                    for (float v : full)
                        if (!Float.isNaN(v)) {
                            if (v < min) min = v;
                            if (v > max) max = v;
                        }
                    if (min == Float.MAX_VALUE) {
                        min = 0;
                        max = 1;
                    }
                    float range = max - min;
                    // A nearly flat channel (range below 0.001) only shows a toast, because a
                    // threshold inside that range would pick almost every row.
                    if (range < 0.001f) {
                        p.showToast(TuneUtil.formatText(p, 1812, name));
                    } else {
                        // Example: with min 10 and max 110 the range is 100. Max mode sets the
                        // threshold to 90 and keeps values >= 90. Min mode sets it to 30 and keeps
                        // values <= 30.
                        float threshold = min + range * (useMax ? 0.8f : 0.2f);
                        // The loop reads full by rowCount, so the column data must have at least
                        // rowCount entries.
                        boolean[] sel = new boolean[p.logStore.rowCount];
                        for (int i = 0; i < p.logStore.rowCount; i++)
                            sel[i] = !Float.isNaN(full[i]) && (useMax ? full[i] >= threshold : full[i] <= threshold); // don't select NaN filler
                        // Unit label: vss uses the converted unit label. A temperature channel
                        // maps the column's unit text ending in C or F to a degree form, or falls
                        // back to the preferred temperature label. Other known channels use their
                        // own unit, and an unknown channel keeps "".
                        GaugeInfo ch2 = ChannelRegistry2.channelsByName.get(name);
                        if (isVss) ch = UnitConverter.unitLabel(2, UnitConverter.isMetric(p, "gauge.vss"));
                        else if (ch2 != null) {
                            if (ch2.isTemperature) {
                                int col = p.logStore != null ? p.logStore.indexOfColumn(name) : -1;
                                if (col >= 0 && col < ((String[]) p.logStore.columnUnits).length && ((String[]) p.logStore.columnUnits)[col] != null) {
                                    ch = ((String[]) p.logStore.columnUnits)[col].trim();
                                    ch = (ch.endsWith("C") ? "\u00b0C" : ch.endsWith("F") ? "\u00b0F" : UnitConverter.getTempUnitLabel(p));
                                } else ch = UnitConverter.getTempUnitLabel(p);
                            } else ch = ch2.unit;
                        }
                        // The registered label is used when the channel is known, and the raw
                        // column name otherwise.
                        p.collectRanges(sel, x, full, useMax, ch,
                                TuneUtil.formatText(p, useMax ? 1813 : 1814, ch2 != null ? ChannelRegistry2.getLabel(p, ch2) : name));
                        p.showRangeDialog(TuneUtil.formatText(p, useMax ? 1815 : 1816, ch2 != null ? ChannelRegistry2.getLabel(p, ch2) : name),
                                TuneUtil.formatText(p, useMax ? 1817 : 1818, name));
                    }
                }
            }
            break;

            // Payload is the activity that shows the unlock prompt. The prompt texts come from the
            // HighRpmSwapRunnable's MenuBuilder host. BackgroundTask5 gets kind 14 and this
            // listener as its continuation.
            case 13: {
                Activity a = (Activity) payload;
                MenuBuilder a2 = ((HighRpmSwapRunnable) target).host;
                AtomicHelper.requireExperimentalUnlock(a, TuneUtil.getStringOrFallback(a2.activity, 2212),
                        TuneUtil.getStringOrFallback(a2.activity, 2214),
                        new BackgroundTask5(14, this));
            }
            break;

            // Saves the trimmed text as vectorUrl in the "dashforge" preferences, then reloads the
            // map style and shows a toast.
            case 14: {
                NavActivity a = (NavActivity) target;
                EditText inp = (EditText) payload;
                String url = inp.getText().toString();
                a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit()
                        .putString("vectorUrl", url != null ? url.trim() : "").apply();
                a.reloadStyle();
                Toast.makeText(a, TuneUtil.getStringOrFallback(a, 765), Toast.LENGTH_SHORT).show();
            }
            break;

            // Payload is the voice array in dialog order. If setVoice throws, the error is
            // ignored, and the voice name is still saved ("" when null).
            case 15: {
                VoiceGuidance bk1 = (VoiceGuidance) target;
                Voice v = ((Voice[]) payload)[which];
                try {
                    bk1.tts.setVoice(v);
                } catch (Throwable ig) {
                }
                String voiceName = v.getName();
                bk1.navActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putString("navVoiceName", voiceName != null ? voiceName : "").apply();
                // Ducks audio before speaking. Queue mode 0 is TextToSpeech.QUEUE_FLUSH, so the
                // sample replaces any pending speech. The bundle sets the stream type and "nav" is
                // the utterance id. Errors are ignored.
                try {
                    Bundle p = new Bundle();
                    p.putInt("streamType", bk1.voiceStream);
                    bk1.duckAudio();
                    bk1.tts.speak(TuneUtil.formatLocalized(bk1.navActivity, 2490), 0, p, "nav");
                } catch (Throwable ig) {
                }
            }
            break;

            // The dialog is dismissed before any branch runs. Payload is the option labels in
            // dialog order, and a null or "INVALID" label only shows a toast.
            case 16: {
                OutputClickListener zk1 = (OutputClickListener) target;
                PacketField f = zk1.request;
                OutputTestActivity a = zk1.activity;
                dialog.dismiss();
                String on = ((String[]) payload)[which];
                if (on != null && !on.equals("INVALID")) {
                    if (!a.canWrite()) a.checkEntitlement();
                    else {
                        // If no output is active or RPM is low, the output is toggled at once.
                        // Otherwise a confirmation is shown, and its DialogClickHandler7 carries
                        // this listener and the chosen index.
                        if (!a.hasActiveOutput() || a.isRpmLow())
                            a.toggleOutput(f, which, false);
                        else
                            new AlertDialog.Builder(a).setTitle(TuneUtil.getStringOrFallback(a, 2684))
                                    .setMessage(TuneUtil.formatText(a, 2685,
                                            a.getOutputLabel(f), on))
                                    .setPositiveButton(TuneUtil.getStringOrFallback(a, 10), new DialogClickHandler7(this, which, 0))
                                    .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null).show();
                    }
                } else
                    a.showToast(TuneUtil.getStringOrFallback(a, 2683));
            }
            break;

            // If parsing throws anything, a toast is shown and the method returns before any
            // entitlement check or write.
            case 17: {
                OutputClickListener zk1 = (OutputClickListener) target;
                OutputTestActivity a = zk1.activity;
                double v;
                try {
                    v = PacketField.parseFinite(((EditText) payload).getText().toString().trim());
                } catch (Throwable e) {
                    a.showToast(TuneUtil.getStringOrFallback(a, 2688));
                    return;
                }
                PacketField z = zk1.request;
                String rl;
                if (!a.canWrite()) a.checkEntitlement();
                else if (("iacpostest".equals(rl = z.name) || "iachometest".equals(rl) || "etc_testpos".equals(rl)) && !a.isRpmLow())
                    new AlertDialog.Builder(a).setTitle(TuneUtil.getStringOrFallback(a, 2684))
                            .setMessage(TuneUtil.formatText(a, 2696,
                                    a.getOutputLabel(z)))
                            .setPositiveButton(TuneUtil.getStringOrFallback(a, 2687), new OutputTestClickListener2(a, z, v))
                            .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null).show();
                else a.writeValue(z, v);
            }
            break;

            // Removes qtRamSig before running the target. SharedPreferences.apply updates the
            // in-memory copy at once, so the runnable already sees the key as absent.
            case 18: {
                Activity a = (Activity) payload;
                DashPrefs.dashPrefs(a).edit().remove("qtRamSig").apply();
                ((Runnable) target).run();
            }
            break;

            // Removes the binding stored under the payload key, saves the rest, and redraws the
            // dash view if it exists. Removing a key that is not there leaves the object
            // unchanged.
            case 19: {
                DashActivity c1 = (DashActivity) ((TuneController2) target).host;
                String ch = (String) payload;
                JSONObject o = FileUtil2.getBindings(c1);
                o.remove(ch);
                FileUtil2.saveBindings(c1, o);
                View view = c1.dashView;
                if (view != null) view.invalidate();
            }
            break;

            // Opens a detail dialog for the chosen record. The positive and neutral buttons both
            // get a RevokeClickListener holding this listener and the record, with modes 1 and 0.
            // The negative button only closes.
            case 20: {
                @SuppressWarnings("unchecked") ArrayList<DataRecord> ri = (ArrayList<DataRecord>) payload;
                DataRecord mt1 = ri.get(which);
                DispatchTask2 c2 = (DispatchTask2) target;
                new AlertDialog.Builder(((ShareFetcher) c2.target).activity).setTitle(mt1.subtitle).setMessage(mt1.detail)
                        .setPositiveButton(TuneUtil.getStringOrFallback(((ShareFetcher) c2.target).activity, 2565), new RevokeClickListener(this, mt1, 1))
                        .setNeutralButton(TuneUtil.getStringOrFallback(((ShareFetcher) c2.target).activity, 2556), new RevokeClickListener(this, mt1, 0))
                        .setNegativeButton(TuneUtil.getStringOrFallback(((ShareFetcher) c2.target).activity, 2359), null).show();
            }
            break;

            // Does nothing while a tuning task is pending. The flag is set before scheduling, so a
            // second click cannot start a second task.
            case 21: {
                MultiCallback3 ms1 = (MultiCallback3) target;
                TableViewerActivity d1 = (TableViewerActivity) ms1.target;
                if (!d1.isTuningPending()) {
                    d1.tuningPending = true;
                    EcuConfig p = d1.ecuProfile;
                    TuneStatusPanel c1 = (TuneStatusPanel) ms1.extra;
                    List adj = (List) payload;
                    // The status panel's container holds the name that ResultHandler reports
                    // under. The same handler is given both to the task and to runWhenReady.
                    String name = (String) c1.container;
                    ResultHandler eb1 = new ResultHandler(5, d1, name, false);
                    TornRespace.runWhenReady(d1, new TuneTask2(false, d1, p, eb1, c1, adj), eb1);
                }
            }
            break;

            // Picks the linked device in dialog order from the response and resumes the pending
            // purchase for its id. Kind 27 does the same from UpsellActivity.
            case 22: {
                TrackActivity a = (TrackActivity) target;
                Response resp = (Response) payload;
                LinkedDevice d = (LinkedDevice) resp.linkedDevices.get(which);
                PlayBilling.resumePending(a, resp, d.deviceId);
            }
            break;

            // Unparsable text returns silently, with no toast and no change. The percentage is
            // clamped to 0..100.
            case 23: {
                TripActivity a = (TripActivity) target;
                double pct;
                try {
                    pct = Double.parseDouble(((EditText) payload).getText().toString().trim());
                } catch (Throwable ignored) {
                    return;
                }
                if (pct < 0) pct = 0;
                else if (pct > 100) pct = 100;
                TripFuelTracker g = a.tripStore;
                double fraction = pct / 100.0;
                double tank = g.tankGallons;
                // The negated test also lets a NaN tank size through. Example: 25% with a 12
                // gallon tank gives 0.75 * 12 * 3785.41 = 34068.69 mL used. The baseline is then
                // no longer treated as full, the range estimate is reset, and the trips are saved.
                if (!(tank <= 0.0)) {
                    // fuel used in millilitres from the remaining fraction of a tank in US gallons
                    g.fuelSinceFill = (1.0 - (fraction < 0.0 ? 0.0 : fraction > 1.0 ? 1.0 : fraction)) * tank * 3785.41;
                    g.fuelBaselineFull = false;
                    g.minRange = Double.NaN;
                    g.saveTrips(false);
                }
                // Refresh and toast happen even when no tank size is set, with pct rounded for
                // display.
                a.updateDisplay();
                Toast.makeText(a, TuneUtil.formatText(a, 2097, Math.round(pct)),
                        Toast.LENGTH_SHORT).show();
            }
            break;

            // Deletes every tune with the chosen entry's name from the full listing (no filter),
            // then reloads the list.
            case 24: {
                TuneLibraryActivity a = (TuneLibraryActivity) target;
                TuneStore.deleteTunesNamed(a, ((TuneEntry) payload).name, TuneStore.listTunes(a, null));
                a.refreshTuneList();
            }
            break;

            // The sanitized name goes into a DispatchTask2 of kind 22, which runs after
            // askBeforeOpen. The page map is loaded twice: once to pass in and once to build the
            // page ids.
            case 25: {
                TuneLibraryActivity a = (TuneLibraryActivity) target;
                String k = TuneStore.sanitizeName(((EditText) payload).getText().toString());
                RamHold.askBeforeOpen(a, RamHold.loadPageMap(a), new DispatchTask2(22, a, k),
                        null, RamHold.buildPageIds(RamHold.loadPageMap(a)));
            }
            break;

            // The roles are reversed: payload is the activity and target is the update info that
            // gets snoozed.
            case 26: {
                UpdateManager.snoozeUpdate((Activity) payload, (UpdateInfo) target);
            }
            break;

            case 27: {
                UpsellActivity a = (UpsellActivity) target;
                Response resp = (Response) payload;
                LinkedDevice d = (LinkedDevice) resp.linkedDevices.get(which);
                PlayBilling.resumePending(a, resp, d.deviceId);
            }
            break;

            // The toast is shown before the link request starts. A new UpsellCallback with the
            // same activity and name handles the result.
            case 28: {
                UpsellCallback qy1 = (UpsellCallback) target;
                UpsellActivity a = qy1.activity;
                String m = qy1.name;
                @SuppressWarnings("unchecked") ArrayList<LinkedDevice> devs = (ArrayList<LinkedDevice>) payload;
                LinkedDevice d = devs.get(which);
                Toast.makeText(a, TuneUtil.getStringOrFallback(a, 2319), Toast.LENGTH_SHORT).show();
                SubscriptionManager.startLinkRequest(a, m, d.deviceId, new UpsellCallback(a, m));
            }
            break;

            // Handles any kind outside 0..28. s1 is always removed. When s1's planType is "pro",
            // other loaded entitlements that isDuplicate reports as duplicates and that share s1's
            // sku are removed first.
            default: {
                Entitlement s1 = (Entitlement) payload;
                UpsellActivity a = (UpsellActivity) target;

                @SuppressWarnings("unchecked")
                ArrayList<Entitlement> all = (ArrayList<Entitlement>) cc.mibevo.dashforge.InstallIds.loadEntitlements(a);
                for (Entitlement s2 : all)
                    if (s2 != s1 && "pro".equals(s1.planType) && cc.mibevo.dashforge.InstallIds.isDuplicate(s2, all))
                        if (s1.sku.equals(s2.sku)) cc.mibevo.dashforge.InstallIds.removeEntitlement(a, s2);
                cc.mibevo.dashforge.InstallIds.removeEntitlement(a, s1);
                // Rebuilds the upsell screen from the updated entitlements.
                a.rebuild();
            }
            break;
        }
    }

    // variant taking the payload first and the target second
    public DialogClickListener2(int kind, Object payload, Object target, boolean swapped) {
        // Once built, this object cannot be told apart from one made by the first constructor with
        // the same kind, target and payload.
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }
}
