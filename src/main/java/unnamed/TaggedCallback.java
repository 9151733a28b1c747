/*
 * Implements many one-method listener interfaces in a single class, and the int tag fixed at
 * construction picks what each callback does with the two untyped slots, target and payload.
 * Callers build an instance with the objects a callback will need, hand it to an async API, and
 * the matching interface method later casts target and payload back to the types that tag expects.
 * Some tags chain instances: tag 7 creates a tag 6 instance pointing back at itself, and tags 13,
 * 19 and 20 share onError and onData. The evaluateLine, findBackend and allTrue helpers keep
 * working state across calls in target and payload.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cc.mibevo.dashforge.ChannelAssignActivity;
import cc.mibevo.dashforge.CompareActivity;
import cc.mibevo.dashforge.CrankActivity;
import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DynoOverlayActivity;
import cc.mibevo.dashforge.EgoActivity;
import cc.mibevo.dashforge.NavActivity;
import cc.mibevo.dashforge.SetupActivity;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Callback shared by many call sites: {@code tag} selects the behaviour, while
 * {@code target} and {@code payload} hold the values captured at construction.
 */
public final class TaggedCallback implements Listener, FileTransform, SeriesListener, ByteConsumer, StatusCallback, StreamSource, StatusListener, ValueListener, BaseListener2, ScopedProviderDelegate, TelemetryListener, Callback2, ResultListener2, ListReader {
    /**
     * Untyped slot whose expected type depends on tag and the method called; findBackend and
     * onFlag overwrite it to cache their last result.
     */
    public Object payload;
    /**
     * Untyped slot, usually the object the callback acts on; its cast type also depends on tag.
     */
    public Object target;
    /**
     * Selects the branch in methods shared by several tags; it is final, so an instance keeps one
     * behaviour for its whole life.
     */
    public final int tag;
    /**
     * Tag 16 starts with two empty lists, which is the state evaluateLine expects: target holds
     * the active flags and payload holds the condition results.
     */
    public TaggedCallback() {
        this.tag = 16;
        this.target = new ArrayList();
        this.payload = new ArrayList();
    }
    /**
     * Stores the second argument in target and the third in payload.
     */
    public TaggedCallback(int i, Object obj, Object obj2) {
        this.tag = i;
        this.target = obj;
        this.payload = obj2;
    }
    /**
     * Unlike the three-value constructor, this one stores the second argument in payload and the
     * third in target; the boolean is never read and only chooses this overload.
     */
    public TaggedCallback(int i, Object obj, Object obj2, boolean z) {
        this.tag = i;
        this.payload = obj;
        this.target = obj2;
    }
    public TaggedCallback(int i) {
        this.tag = i;
    }
    /**
     * Tag 17 leaves payload null so that findBackend builds its backend map on the first lookup.
     */
    public TaggedCallback(Context context) {
        this.tag = 17;
        this.payload = null;
        this.target = context;
    }
    /**
     * Tag 23 starts payload as an empty ArrayDeque and keeps the task in target.
     */
    public TaggedCallback(TaskRunnable3 taskRunnable3) {
        this.tag = 23;
        this.payload = new ArrayDeque();
        this.target = taskRunnable3;
    }
    public TaggedCallback(RelayController relayController) {
        this.tag = 22;
        this.target = relayController;
    }
    /**
     * The update client argument is not stored; accept(Object) reads the activity from target and
     * reports to the CallbackHub held in payload.
     */
    public TaggedCallback(Activity activity, InAppUpdateHelper updateClient, CallbackHub androidHttpRequest) {
        this.tag = 25;
        this.target = activity;
        this.payload = androidHttpRequest;
    }

    @Override
    public File transform(File file) throws IOException {
        String message;
        // Target holds the Context and payload holds the LogFileEntry to fetch; ensureAuth runs
        // before the download request is built.
        Context context = (Context) this.target;
        SyncUtil.ensureAuth(context);
        LogFileEntry logFileEntry = (LogFileEntry) this.payload;
        // The path is built from the entry's kind and its URL-encoded name, and the returned int
        // is treated as an HTTP status.
        int downloadToFile = SyncUtil.downloadToFile(context, file, "/v1/sync/item/" + logFileEntry.kind + "/" + SyncUtil.urlEncode(logFileEntry.name));
        // Only 200 returns the file; a result of 0 gets a fixed message and any other code is
        // formatted into the message, e.g. 404 gives string 2397 filled with 404.
        if (downloadToFile == 200) {
            return file;
        }
        if (downloadToFile == 0) {
            message = TuneUtil.getStringOrFallback(context, 2396);
        } else {
            message = TuneUtil.formatText(context, 2397, Integer.valueOf(downloadToFile));
        }
        throw new IOException(message);
    }

    @Override
    public InputStream openStream() throws FileNotFoundException {
        // Target must be an Activity and payload a Uri; the resolver's stream is returned unread,
        // so the caller must close it.
        return ((Activity) this.target).getContentResolver().openInputStream((Uri) this.payload);
    }

    @Override
    public void onValue(double d) {
        // Payload holds the activity for the dialogs and target holds the Runnable that continues
        // only when the value is accepted.
        DynoOverlayActivity dynoOverlayActivity = (DynoOverlayActivity) this.payload;
        // A NaN value gets its own dialog, and the method returns before the range check.
        if (Double.isNaN(d)) {
            new AlertDialog.Builder(dynoOverlayActivity).setTitle(TuneUtil.getStringOrFallback(dynoOverlayActivity, 1862)).setMessage(TuneUtil.getStringOrFallback(dynoOverlayActivity, 1863)).setPositiveButton(TuneUtil.getStringOrFallback(dynoOverlayActivity, 10), null).show();
            return;
        }
        // Values above 2000 are rejected with the value formatted into the message, e.g. 2500.0
        // shows dialog 1864/1866 and target does not run; 2000.0 itself is accepted.
        if (Double.isNaN(d) || d > 2000.0d) {
            new AlertDialog.Builder(dynoOverlayActivity).setTitle(TuneUtil.getStringOrFallback(dynoOverlayActivity, 1864)).setMessage(TuneUtil.formatText(dynoOverlayActivity, 1866, Double.valueOf(d))).setPositiveButton(TuneUtil.getStringOrFallback(dynoOverlayActivity, 10), null).show();
            return;
        } else {
            ((Runnable) this.target).run();
            return;
        }
    }

    @Override
    public void onError(String str) {
        // Tag 13 and tag 19 share this method with onData; tag 20 forwards the error, and every
        // other tag writes it into a one-element String array.
        int i = tag;
        if (i == 13) {
            // Clears the wait flag before running the follow-up Runnable, which may be null, so
            // the error path ends the same way as onData.
            VerifyRecords.awaitingEcu = false;
            Runnable runnable = (Runnable) this.payload;
            if (runnable != null) {
                runnable.run();
                return;
            }
            return;
        }
        if (i == 19) {
            SensorCheckTask sensorCheckTask = (SensorCheckTask) this.payload;
            // Acts only when the connection and request key still match the ones this read was
            // started for, so a reply to an old request changes nothing.
            if (EcuConnection.current == sensorCheckTask.target && sensorCheckTask.key.equals(PermissionHelper.lastRequest)) {
                // Counts failures up to three: on the 1st and 2nd the request key is cleared and
                // the next attempt is set 5000 ms later, and on the 3rd nothing is rescheduled and
                // the log says the INI conversion is kept.
                int i2 = PermissionHelper.count + 1;
                PermissionHelper.count = i2;
                if (i2 < 3) {
                    PermissionHelper.lastRequest = null;
                    PermissionHelper.timestamp = SystemClock.elapsedRealtime() + 5000;
                }
                Utils.logAppend(new StringBuilder("MAP sensor read failed (").append(PermissionHelper.count).append("/3)"), PermissionHelper.count < 3 ? " — retrying" : " — keeping the INI's conversion", "MS1");
                // ready is cleared in every matched case, whether or not a retry was scheduled.
                PermissionHelper.ready = false;
            }
            return;
        }
        if (i != 20) {
            ((String[]) this.payload)[0] = str == null ? "error" : str;
        } else {
            ((BaseListener2) this.payload).onError(str);
        }
    }

    @Override
    public void debug(String str) {
    }

    @Override
    public void error(String str) {
    }

    @Override
    public void onFrame(byte[] bArr) {
    }

    @Override
    public void accept(byte[] bArr) {
        // Tags 7 and 6 chain three reads of cranking curves; tag 9 converts one curve into
        // doubles, and every other tag handles the Ego activity's settings.
        int i = tag;
        if (i == 7) {
            // For tag 7 the bytes of the first curve arrive in target at construction and this
            // call delivers the second curve's bytes; a null read runs the holder's primary
            // Runnable as the failure path.
            CrankingSettingsHolder crankingSettingsHolder2 = (CrankingSettingsHolder) this.payload;
            if (bArr == null) {
                ((Runnable) crankingSettingsHolder2.primary).run();
                return;
            } else {
                ((CrankActivity) crankingSettingsHolder2.tertiary).thirdCurve.readAsync(new TaggedCallback(6, this, bArr, false));
                return;
            }
        }
        if (i == 6) {
            // Payload is the tag 7 instance: its target holds the first curve's bytes and its
            // payload holds the shared CrankingSettingsHolder.
            TaggedCallback taggedCallback = (TaggedCallback) this.payload;
            CrankingSettingsHolder crankingSettingsHolder3 = (CrankingSettingsHolder) taggedCallback.payload;
            if (bArr == null) {
                ((Runnable) crankingSettingsHolder3.primary).run();
                return;
            }
            // Exactly 10 points are decoded from each curve into the activity's three value arrays
            // before the holder's secondary Runnable signals completion.
            for (int i2 = 0; i2 < 10; i2++) {
                CrankActivity crankActivity = (CrankActivity) crankingSettingsHolder3.tertiary;
                crankActivity.firstValues[i2] = crankActivity.firstCurve.readNumber(i2, (byte[]) taggedCallback.target);
                CrankActivity crankActivity2 = (CrankActivity) crankingSettingsHolder3.tertiary;
                crankActivity2.secondValues[i2] = crankActivity2.secondCurve.readNumber(i2, (byte[]) this.target);
                CrankActivity crankActivity3 = (CrankActivity) crankingSettingsHolder3.tertiary;
                crankActivity3.thirdValues[i2] = crankActivity3.thirdCurve.readNumber(i2, bArr);
            }
            ((Runnable) crankingSettingsHolder3.secondary).run();
            return;
        }
        if (i != 9) {
            // For these tags a null read leaves typeIndex unchanged but still goes on to read the
            // algorithm setting with the MultiCallback held in target.
            EgoActivity egoActivity = (EgoActivity) this.payload;
            if (bArr != null) {
                egoActivity.typeIndex = egoActivity.typeSetting.decode(bArr);
            }
            egoActivity.algorithmSetting.readAsync((MultiCallback) this.target);
            return;
        }
        // Payload carries the curve, the point count, the shared result map and the holder that
        // receives the decoded values.
        PreferredMode checkResult = (PreferredMode) this.payload;
        CurveSpec tableHolder = checkResult.curve;
        int i3 = checkResult.count;
        CrankingSettingsHolder crankingSettingsHolder4 = checkResult.callback;
        if (bArr == null) {
            // A failed read passes nulls to applyCurves, and no entry is stored in the values map.
            crankingSettingsHolder4.applyCurves(null, null);
            return;
        }
        double[] dArr = new double[i3];
        for (int i4 = 0; i4 < i3; i4++) {
            PacketField packetField = tableHolder.curve.setting;
            double readNumber = tableHolder.curve.readNumber(i4, bArr);
            // Temperature fields shown in Fahrenheit are converted from Celsius
            if (packetField.reservedFlag2 && packetField.kind == 1) {
                // For example, 20 °C becomes 20 × 1.8 + 32 = 68 °F.
                readNumber = (readNumber * 1.8d) + 32.0d;
            }
            dArr[i4] = readNumber;
        }
        // The decoded array is stored under the curve before applyCurves receives it along with
        // the comparison array held in target.
        checkResult.values.put(tableHolder.curve, dArr);
        crankingSettingsHolder4.applyCurves(dArr, (double[]) this.target);
    }

    @Override
    public void accept(Object obj) {
        int i;
        ConnectionInfo connectionInfo = (ConnectionInfo) obj;
        Activity activity = (Activity) this.target;
        try {
            // The result code is 0, 1 or 2 as passed on: 2 means a flow was started, 1 means it
            // was available but not launched, and 0 means an exception.
            i = PermissionHelper.connectionType(connectionInfo);
            if (i == 2 && !activity.isFinishing()) {
                PendingIntent pendingIntent = connectionInfo.intent;
                // started is set before launching, so a second delivery of the same ConnectionInfo
                // reports 1 and does not open the flow again.
                if (pendingIntent != null && !connectionInfo.started) {
                    connectionInfo.started = true;
                    // The result of the launched flow comes back to the activity with request code
                    // 23831.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 23831, null, 0, 0, 0, null);
                } else {
                    i = 1;
                }
            }
        } catch (Throwable th) {
            DiagnosticLog.log("UPDATE", "Play: flow not started (" + th.getClass().getSimpleName() + ")");
            // Any Throwable while querying or launching is logged and reported as 0 instead of
            // being thrown to the caller.
            i = 0;
        }
        CallbackHub androidHttpRequest = (CallbackHub) this.payload;
        // The version code is forwarded only when the result is not 0, otherwise 0 is sent.
        androidHttpRequest.postRefresh(i, i != 0 ? connectionInfo.versionCode : 0);
    }

    @Override
    public void onText(String str, boolean z) {
    }

    @Override
    public void onStatus(String str, boolean z) {
        // Payload holds the label, listener and context for this commit, and target holds the
        // bytes handed on after a successful check.
        SafetyCheckCallback fileExport3KmlRunnable = (SafetyCheckCallback) this.payload;
        String str2 = fileExport3KmlRunnable.label;
        BaseListener2 listener = fileExport3KmlRunnable.listener;
        Context context = fileExport3KmlRunnable.context;
        // A failed check still records that the data was burned, but it reports an error to the
        // listener with the check message formatted in.
        if (!z) {
            SyncUtil.recordEvent(context, System.currentTimeMillis(), "active session commit", Utils.concatStrings("burned, but ", str));
            DiagnosticLog.log("AT", "active burn not verified: " + str);
            listener.onError(TuneUtil.formatText(context, 3249, str));
            return;
        }
        // On success the pending burn flag and pending edit count are cleared before the listener
        // receives the data.
        DashPrefs.setBurnPending(context, false);
        DashPrefs.setPendingEdits(context, 0);
        SyncUtil.recordEvent(context, System.currentTimeMillis(), "active session committed", "burned \u2713 (CRC checked)");
        // A non-empty label is wrapped in parentheses and appended to the log line; an empty label
        // adds nothing.
        DiagnosticLog.log("AT", "active session burned to flash".concat(str2.isEmpty() ? "" : Utils.wrap(" (", str2, ")")));
        listener.onData((byte[]) this.target);
    }

    @Override
    public void onData(float f, ArrayList arrayList, ArrayList arrayList2) {
        // Adds two cells, one from each table held in target (A) and payload (B), and adds a color
        // to the second list at the same index so labels and colors stay paired.
        arrayList.add(CompareActivity.formatCell("A", (TableData) this.target, f));
        arrayList2.add(Integer.valueOf(-2039584));
        arrayList.add(CompareActivity.formatCell("B", (TableData) this.payload, f));
        arrayList2.add(Integer.valueOf(-11549705));
    }

    @Override
    public void onData(byte[] bArr) {
        int i = tag;
        if (i == 13) {
            VerifyRecords.awaitingEcu = false;
            // A null reply leaves the version empty; NUL bytes become spaces before trimming, so
            // padded replies still give a readable string.
            String version = "";
            if (bArr != null) {
                version = new String(bArr).replace('\0', ' ').trim();
            }
            // The version is stored only when it is non-empty and the connection is still the one
            // held in target, so a reply after a reconnect is only logged.
            if (EcuConnection.current == this.target && !version.isEmpty()) {
                TuneUtil.pendingName = version;
            }
            DiagnosticLog.log("VERIFY", "firmware version: ".concat(version.isEmpty() ? "(no reply)" : version));
            Runnable runnable = (Runnable) this.payload;
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        if (i == 19) {
            SensorCheckTask sensorCheckTask = (SensorCheckTask) this.payload;
            if (EcuConnection.current == sensorCheckTask.target && sensorCheckTask.key.equals(PermissionHelper.lastRequest)) {
                try {
                    PacketField packetField = (PacketField) this.target;
                    // The packed value at offset 0 is shifted right by bitShift and masked to get
                    // an index into the field's enum labels; an index past the end gives an empty
                    // label.
                    int i2 = (int) (ConfigValues.readPackedValue(bArr, 0, packetField.encoding) >> packetField.bitShift & packetField.mask());
                    String[] strArr = packetField.enumLabels;
                    String str = i2 < strArr.length ? strArr[i2] : "";
                    // Map the sensor's label to a known MAP sensor range
                    int status = 2;
                    if (str.contains("115")) {
                        status = 0;
                    } else if (str.contains("250")) {
                        status = 1;
                    } else if (!str.contains("300")) {
                        status = str.contains("400") ? 3 : -1;
                    }
                    PermissionHelper.status = status;
                    // Codes 0 and 1 fall back to -1 when their lookup data is missing, so the INI
                    // conversion stays in use.
                    if (PermissionHelper.status == 0 && PermissionHelper.beaconRates == null || PermissionHelper.status == 1 && PermissionHelper.values == null) {
                        PermissionHelper.status = -1;
                    }
                    DiagnosticLog.log("MS1", "MAP sensor: " + str + (PermissionHelper.status < 0 ? " — keeping the INI's conversion" : ""));
                } catch (Throwable unused) {
                }
                PermissionHelper.ready = false;
            }
            return;
        }
        if (i != 20) {
            ((boolean[]) this.target)[0] = true;
            return;
        }
        // For tag 20, target holds the frame that was written and payload holds the listener
        // waiting for the reply.
        byte[] bArr2 = (byte[]) this.target;
        try {
            if (!TuneController2.isActive()) {
                BurnHelper.lastBurnMillis++;
                int[] parseHeader = ValueCache.parseHeader(bArr2);
                if (parseHeader != null) {
                    // The header is 4 bytes when the first byte is -14 and 7 bytes otherwise, and
                    // the data that follows must be at least as long as the length in the header.
                    int i3 = bArr2[0] == -14 ? 4 : 7;
                    int i4 = parseHeader[2];
                    if (i4 > 0 && bArr2.length >= i3 + i4) {
                        // parseHeader gives the page (element 0), start offset (element 1) and
                        // byte count (element 2); for example, with {p, 10, 2} and a 7-byte
                        // header, the bytes at indices 7 and 8 are stored under offsets 10 and 11
                        // in that page's map.
                        String pageKey = BurnHelper.pageKey(parseHeader[0]);
                        HashMap hashMap2 = BurnHelper.pageMapsByKey;
                        TreeMap treeMap = (TreeMap) hashMap2.get(pageKey);
                        if (treeMap == null) {
                            treeMap = new TreeMap();
                            hashMap2.put(pageKey, treeMap);
                        }
                        for (int i5 = 0; i5 < parseHeader[2]; i5++) {
                            treeMap.put(Integer.valueOf(parseHeader[1] + i5), Byte.valueOf(bArr2[i3 + i5]));
                        }
                    }
                }
            }
        } catch (Throwable unused2) {
        }
        // Runs even when the page map update failed, so the value cache always sees the frame
        // before the listener's onData.
        try {
            ValueCache.onFrame((byte[]) this.target);
        } catch (Throwable th) {
            Utils.logWithError("post-write refresh: ", "CFG", th);
        }
        ((BaseListener2) this.payload).onData(bArr);
    }

    @Override
    public void onFlag(String str, boolean z) {
        // String.valueOf turns null into "null", so repeated values, null included, are logged
        // only once.
        if (String.valueOf(str).equals((String) this.payload)) {
            return;
        }
        this.payload = String.valueOf(str);
        DiagnosticLog.log("NAV", "relay: " + str);
    }

    @Override
    public void onEvent(int i, String str) {
        RelayController relayController = (RelayController) this.target;
        DiagnosticLog.log("NAV", "onHudControl mode=" + i + " dash=" + str + " client=" + relayController.clientMode);
        // Only a relay in client mode applies the requested start screen and dash; an empty dash
        // name keeps the one already saved.
        if (relayController.clientMode) {
            Context context = relayController.host.activity;
            DashPrefs.setHudStartScreen(context, i);
            if (!str.isEmpty()) {
                DashPrefs.setHudDash(context, str);
            }
            if (i == 0) {
                try {
                    // Mode 0 also opens DashActivity, and a failure to start it is ignored.
                    context.startActivity(new Intent(context, DashActivity.class).addFlags(536870912));
                } catch (Throwable unused) {
                }
            }
        }
    }

    @Override
    public void onSample(byte[] bArr, boolean z, double d, boolean z2, double d2, double d3, double d4, double d5) {
        RelayController relayController = (RelayController) this.target;
        if (relayController.clientMode) {
            NavGestureListener navGestureListener = relayController.host;
            boolean isActive = relayController.isActive();
            NavActivity navActivity = navGestureListener.activity;
            // The text color is computed only when the relay is not active: theme pref 1 forces
            // the day color, 2 forces night, and any other value follows the night flag.
            if (!isActive) {
                ThemeColors load = ThemeColors.load(navActivity);
                int i = DashPrefs.dashPrefs(navActivity).getInt("theme", 0);
                int textColor = load.getTextColor(i != 1 ? i == 2 || z2 : false);
                // Colors and theme are applied only on the first call or when they change, which
                // avoids redrawing on every sample.
                if (!navActivity.useCustomColor || textColor != navActivity.customColor) {
                    navActivity.customColor = textColor;
                    navActivity.useCustomColor = true;
                    navActivity.applyTextColor(textColor);
                }
            }
            if (!navActivity.themeOverride || z2 != navActivity.nightTheme) {
                navActivity.nightTheme = z2;
                navActivity.themeOverride = true;
                navActivity.applyTheme();
            }
        }
    }

    @Override
    public void onMessage(String str) {
        int i = tag;
        if (i == 1) {
            ChannelAssignCallbacks channelAssignCallbacks = (ChannelAssignCallbacks) this.target;
            ChannelAssignClickListener channelAssignClickListener = channelAssignCallbacks.state;
            ChannelAssignActivity channelAssignActivity = channelAssignClickListener.activity;
            DashPrefs.setDashChannel(channelAssignActivity, channelAssignActivity.profileKey, channelAssignClickListener.assignment.key, "ch:" + ((String) this.payload));
            ChannelAssignActivity channelAssignActivity2 = channelAssignCallbacks.state.activity;
            DashPrefs.setChannelSubsource(channelAssignActivity2, channelAssignActivity2.profileKey, channelAssignCallbacks.state.assignment.key, str);
            ChannelAssignClickListener channelAssignClickListener2 = channelAssignCallbacks.state;
            channelAssignClickListener2.activity.updateSlotButton(channelAssignClickListener2.button, channelAssignClickListener2.assignment);
            return;
        }
        if (i == 2) {
            DialogClickListener channelRow = (DialogClickListener) this.target;
            ChannelAssignActivity channelAssignActivity3 = (ChannelAssignActivity) channelRow.owner;
            DashPrefs.setSpeedCell(channelAssignActivity3, channelAssignActivity3.profileKey, channelRow.index, "ch:" + ((String) this.payload) + "|" + str);
            ((TextView) channelRow.payload).setText(channelAssignActivity3.describeSlot(channelRow.index));
            return;
        }
        DialogClickListener channelRow2 = (DialogClickListener) ((MultiCallback) this.target).owner;
        ChannelAssignActivity channelAssignActivity4 = (ChannelAssignActivity) channelRow2.owner;
        DashPrefs.setSpeedCell(channelAssignActivity4, channelAssignActivity4.profileKey, channelRow2.index, "ch:" + ((String) this.payload) + "|" + str);
        ((TextView) channelRow2.payload).setText(channelAssignActivity4.describeSlot(channelRow2.index));
    }

    @Override
    public void onPayload(byte[] bArr) {
        // A null parse result clears the route everywhere it is stored and also hides the turn
        // banner.
        NavStep parseCurves = AtomicHelper.parseCurves(bArr);
        NavGestureListener navGestureListener = ((RelayController) this.target).host;
        NavActivity navActivity = navGestureListener.activity;
        navActivity.route = parseCurves;
        navActivity.navState.setRoute(parseCurves, null);
        navActivity.mapView.setRoute(parseCurves);
        LocationState.setSession(parseCurves);
        if (parseCurves == null) {
            View view = navActivity.turnBanner;
            if (view != null) {
                view.setVisibility(8);
            }
        }
    }

    @Override
    public void onBlock(byte[] bArr) {
        RelayController relayController = (RelayController) this.target;
        // Packets that don't parse are dropped before lastPacketMs is updated.
        SensorSnapshot state = AtomicHelper.parseHeader(bArr);
        if (state == null) {
            return;
        }
        // Read before lastPacketMs is set; when it was false, map following is turned back on
        // further down.
        boolean wasActive = relayController.isActive();
        relayController.lastPacketMs = SystemClock.elapsedRealtime();
        NavActivity navActivity = relayController.host.activity;
        int styleIndex = state.lapCount;
        // Only style indices 0 to 6 are accepted, and a new one is saved to preferences before the
        // style reloads.
        if (styleIndex != navActivity.styleIndex && styleIndex >= 0 && styleIndex < 7) {
            navActivity.styleIndex = styleIndex;
            navActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("navStyleIdx", styleIndex).apply();
            navActivity.reloadStyle();
        }
        int textColor = navActivity.customColor = state.rpmCount;
        navActivity.useCustomColor = true;
        navActivity.applyTextColor(textColor);
        MapView mapView = navActivity.mapView;
        // Zoom is clamped to the range 3 to 19, e.g. 25 becomes 19 and 1 becomes 3.
        mapView.zoom = Math.max(3.0d, Math.min(19.0d, state.boostMax));
        mapView.invalidate();
        MapView mapView2 = navActivity.mapView;
        boolean headingUp = state.valid;
        if (headingUp != mapView2.headingUp) {
            mapView2.headingUp = headingUp;
            mapView2.invalidate();
        }
        navActivity.mapView.updatePosition(state.distanceTotal, state.distanceTrip, state.boostMin, state.slip);
        if (!wasActive) {
            MapView mapView3 = navActivity.mapView;
            if (!mapView3.followLocation) {
                mapView3.followLocation = true;
                NavGestureListener listener = mapView3.dragListener;
                if (listener != null) {
                    NavActivity owner = listener.activity;
                    View recenterButton = owner.recenterButton;
                    if (recenterButton != null) {
                        // The recenter button is shown only when controls are visible and the map
                        // is not following the location.
                        recenterButton.setVisibility(!owner.controlsVisible || owner.mapView.followLocation ? 8 : 0);
                    }
                }
                mapView3.invalidate();
            }
            DiagnosticLog.log("NAV", "relay resumed \u2014 re-following head unit (headingUp=" + state.valid + ")");
        }
        navActivity.heading = state.boostMin;
        navActivity.speed = state.slip;
        boolean hadAltitude = !Double.isNaN(navActivity.temperature);
        double altitude;
        // A NaN value from the packet falls back to the outside temperature reading.
        if (!Float.isNaN(state.throttle)) {
            altitude = state.throttle;
        } else {
            altitude = OutsideTemperature.getOutsideTemp();
        }
        navActivity.temperature = altitude;
        // The attribution text is rebuilt only when the value changes between NaN and a number.
        if (hadAltitude != !Double.isNaN(altitude)) {
            TextView altitudeLabel = navActivity.attributionText;
            if (altitudeLabel != null) {
                altitudeLabel.setText(navActivity.buildAttribution());
            }
        }
        navActivity.liveFuelRate = state.speedMin;
        navActivity.fuelEconomy = state.speedMax;
        String label = state.label;
        if (label != null && label.length() > 0) {
            navActivity.speedText.setText(state.label);
        }
        navActivity.updateInfoPanel();
        navActivity.updateProgress(state.distanceTotal, state.distanceTrip);
        navActivity.updateStatus();
        if (navActivity.resumed && navActivity.hudActive) {
            // The location update interval is 10000 ms while the route controller is active,
            // otherwise 500 ms.
            navActivity.requestLocationUpdates(navActivity.routeController.isActive() ? 10000L : 500L);
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The receive log is limited to one line every 5000 ms.
        if (elapsedRealtime - relayController.lastLogTime > 5000L) {
            relayController.lastLogTime = elapsedRealtime;
            DiagnosticLog.log("NAV", "RX headingUp=" + state.valid + " hdg=" + Math.round(state.boostMin));
        }
    }

    @Override
    public void deliver(ArrayList arrayList) {
        // Payload holds the stop reason; target holds the respace task whose fields carry the
        // context, result handler, image, config, direction and change set.
        String str = (String) this.payload;
        ThresholdTracker respaceTask = (ThresholdTracker) this.target;
        Context context = (Context) respaceTask.lastOnTimes;
        ResultHandler callback = (ResultHandler) respaceTask.config;
        TuneStatusPanel image = (TuneStatusPanel) respaceTask.lastOffTimes;
        PatchState ramState;
        // A null list counts as MIXED, the same as a partly applied patch.
        if (arrayList == null) {
            ramState = PatchState.MIXED;
        } else {
            ramState = TuneUtil.classifyPatch(TornRespace.beforeImage(image), TornRespace.afterImage(image), arrayList);
        }
        DiagnosticLog.log("RESPACE", "stopped (" + str + "): RAM is " + ramState);
        if (ramState == PatchState.MIXED) {
            // A MIXED state saves a torn record, ignoring failures to save, and reports failure
            // with the flag set to true.
            try {
                TornRespace.saveTornRecord(context, image);
            } catch (Throwable unused) {
            }
            callback.showFailure(str, true);
            return;
        }
        TornRespace.clearTornMarker(context, image);
        boolean forward = respaceTask.primed;
        // The change is applied only when RAM matches the direction: AFTER when primed is set,
        // otherwise BEFORE; a RAM state that matches the other direction reports failure with the
        // flag false.
        if (ramState == (forward ? PatchState.AFTER : PatchState.BEFORE)) {
            TornRespace.applyOrUndoRespace(context, (EcuConfig) respaceTask.activeFlags, (TuneStatusPanel) respaceTask.lastOffTimes, forward, (Set) respaceTask.lastValue, respaceTask.lastChangeTime);
            callback.showResults(image);
            return;
        }
        callback.showFailure(str, false);
    }

    @Override
    public List read() {
        try {
            ArrayList arrayList = new ArrayList();
            Iterator it = ((ArrayList) this.target).iterator();
            while (it.hasNext()) {
                FileItem fileItem = (FileItem) it.next();
                // Each result pairs the zip entry name, or the display name when there is none,
                // with the file's bytes.
                String str = fileItem.entryName;
                if (str == null) {
                    str = fileItem.displayName;
                }
                Context context = (SetupActivity) this.payload;
                byte[] bArr;
                // A Uri with no entry name is read whole; an entry name means a zip scan, from the
                // Uri if set or else from the file; otherwise the plain file is read.
                if (fileItem.uri != null && fileItem.entryName == null) {
                    InputStream openInputStream = context.getContentResolver().openInputStream(fileItem.uri);
                    if (openInputStream == null) {
                        DatabaseMapper.throwIOException(Utils.appendTwoTo(new StringBuilder(), fileItem.displayName, " can't be opened"));
                        return null;
                    }
                    try {
                        bArr = FileUtil2.readAllBytes(openInputStream, Long.MAX_VALUE);
                    } finally {
                        openInputStream.close();
                    }
                } else if (fileItem.entryName != null) {
                    InputStream openInputStream2 = fileItem.uri != null ? context.getContentResolver().openInputStream(fileItem.uri) : new FileInputStream(fileItem.file);
                    if (openInputStream2 == null) {
                        DatabaseMapper.throwIOException(Utils.appendTwoTo(new StringBuilder(), fileItem.displayName, " can't be opened"));
                        return null;
                    }
                    bArr = null;
                    ZipInputStream zipInputStream = new ZipInputStream(openInputStream2);
                    try {
                        while (true) {
                            ZipEntry nextEntry = zipInputStream.getNextEntry();
                            if (nextEntry == null) {
                                break;
                            }
                            String name = nextEntry.getName();
                            // Directories in entry names are removed by taking the part after the
                            // last slash, so "dir/x.bin" matches the entry name "x.bin".
                            int lastIndexOf = name.lastIndexOf(47);
                            if (lastIndexOf >= 0) {
                                name = name.substring(lastIndexOf + 1);
                            }
                            if (name.equals(fileItem.entryName)) {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                byte[] bArr2 = new byte[16384];
                                while (true) {
                                    int read = zipInputStream.read(bArr2);
                                    if (read <= 0) {
                                        break;
                                    }
                                    byteArrayOutputStream.write(bArr2, 0, read);
                                    // Reading stops with an IOException once the entry exceeds
                                    // 8388608 bytes (8 MiB).
                                    if (byteArrayOutputStream.size() > 8388608) {
                                        throw new IOException(name + " is too big");
                                    }
                                }
                                bArr = byteArrayOutputStream.toByteArray();
                                break;
                            }
                        }
                    } finally {
                        zipInputStream.close();
                    }
                    // A zip with no matching entry is reported as an IOException that names the
                    // zip file when one is known.
                    if (bArr == null) {
                        File file = fileItem.file;
                        throw new IOException(Utils.appendTwoTo(new StringBuilder().append(fileItem.entryName).append(" isn't in "), file != null ? file.getName() : "the zip", " any more"));
                    }
                } else {
                    bArr = FileUtil2.readFileBytes(fileItem.file);
                }
                arrayList.add(new Object[]{str, bArr});
            }
            return arrayList;
        } catch (Throwable th) {
            // Checked exceptions are passed on through rethrow, because the interface method
            // declares none.
            throw rethrow(th);
        }
    }

    @Override
    public void onResult(OfflineResult tuneFile2) {
        DynoRecorder dynoRecorder = (DynoRecorder) this.payload;
        Context context = dynoRecorder.context;
        // Each run in target is re-read from its .dyn file, tagged with the result's id and saved
        // again; missing files are skipped, and a failure on one run is logged and the loop goes
        // on to the next.
        Iterator it = ((ArrayList) this.target).iterator();
        while (it.hasNext()) {
            String str = ((DynoRun) it.next()).id;
            String str2 = tuneFile2.id;
            File file = new File(LapStorage.getDynoDir(context), str + ".dyn");
            if (file.exists()) {
                try {
                    DynoRun dynoRun = DynoRun.parse(FileUtil2.readFileText(file));
                    dynoRun.tuneId = str2;
                    LapStorage.saveDynoRun(context, dynoRun);
                } catch (Throwable th) {
                    Utils.logWithError("attach tune failed: ", "DYNO", th);
                }
            }
        }
        // The message is shown once after the loop, whatever happened to each run.
        dynoRecorder.showMessage(TuneUtil.getStringOrFallback(context, 2057));
    }

    /**
     * Returns true for an empty list; each element must be a non-null Boolean, otherwise unboxing
     * throws.
     */
    public boolean allTrue() {
        Iterator it = ((ArrayList) this.target).iterator();
        while (it.hasNext()) {
            if (!((Boolean) it.next()).booleanValue()) {
                return false;
            }
        }
        return true;
    }

    public CctBackendFactory findBackend(String str) {
        // The map from backend names to class names is built on the first lookup and cached in
        // payload; later calls reuse it, even when it is empty.
        if (((Map) this.payload) == null) {
            Context context = (Context) this.target;
            BaseBundle bundle;
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.");
                    bundle = null;
                } else {
                    // The flag value 128 requests the service's meta-data; a missing
                    // PackageManager, missing service info or unknown component all lead to an
                    // empty map.
                    ServiceInfo serviceInfo = packageManager.getServiceInfo(new ComponentName(context, TransportBackendDiscovery.class), 128);
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData;
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.");
                        bundle = null;
                    }
                }
            } catch (PackageManager.NameNotFoundException unused) {
                Log.w("BackendRegistry", "Application info not found.");
                bundle = null;
            }
            Map map;
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.");
                map = Collections.emptyMap();
            } else {
                HashMap hashMap = new HashMap();
                for (String str2 : bundle.keySet()) {
                    Object obj = bundle.get(str2);
                    // Only String values under keys starting with "backend:" count; for example,
                    // key "backend:x" with the value "A, B," maps A and B to "x", and the empty
                    // piece after the trailing comma is skipped.
                    if ((obj instanceof String) && str2.startsWith("backend:")) {
                        String[] split = ((String) obj).split(",", -1);
                        int length = split.length;
                        int i = 0;
                        while (i < length) {
                            String trim = split[i].trim();
                            if (!trim.isEmpty()) {
                                // substring(8) removes the 8-character "backend:" prefix, and a
                                // name listed under two keys keeps whichever key comes last.
                                hashMap.put(trim, str2.substring(8));
                            }
                            i++;
                        }
                    }
                }
                map = hashMap;
            }
            this.payload = map;
        }
        String str3 = (String) ((Map) this.payload).get(str);
        if (str3 == null) {
            return null;
        }
        try {
            // The class must extend CctBackendFactory and have a no-argument constructor; each
            // reflection failure is logged and returns null.
            return (CctBackendFactory) Class.forName(str3).asSubclass(CctBackendFactory.class).getDeclaredConstructor(null).newInstance(null);
        } catch (ClassNotFoundException e) {
            Log.w("BackendRegistry", "Class " + str3 + " is not found.", e);
            return null;
        } catch (IllegalAccessException e2) {
            Log.w("BackendRegistry", "Could not instantiate " + str3 + ".", e2);
            return null;
        } catch (InstantiationException e3) {
            Log.w("BackendRegistry", "Could not instantiate " + str3 + ".", e3);
            return null;
        } catch (NoSuchMethodException e4) {
            Log.w("BackendRegistry", "Could not instantiate ".concat(str3), e4);
            return null;
        } catch (InvocationTargetException e5) {
            Log.w("BackendRegistry", "Could not instantiate ".concat(str3), e5);
            return null;
        }
    }

    @Override
    public Object get() {
        int i = tag;
        // Tag 18 builds a BackendCache from the context and holder of two MultiCallbacks, and
        // every other tag builds a Dispatcher from the suppliers in target and payload.
        if (i != 18) {
            MultiTask open2McuManager = new MultiTask(22);
            MultiTask open2McuManager2 = new MultiTask(20);
            Object obj = ((ValueSupplier) this.target).get();
            ValueProvider valueProvider = (ValueProvider) this.payload;
            return new Dispatcher(open2McuManager, open2McuManager2, EventStoreConfig.DEFAULT, (EventDatabaseHelper) obj, valueProvider);
        }
        Context context = (Context) ((MultiCallback) this.target).owner;
        CrankingSettingsHolder holder = (CrankingSettingsHolder) ((MultiCallback) this.payload).get();
        return new BackendCache(context, holder);
    }

    /**
     * Keeps two parallel stacks with one entry per open block. Target holds whether the current
     * branch is active. Payload holds the last condition result evaluated while no branch had been
     * taken, where null means it couldn't be decided. Returns true for every directive line, even an elif, else or endif on an empty
     * stack, which is then ignored.
     */
    public boolean evaluateLine(String str, Set set) {
        ArrayList arrayList = (ArrayList) this.target;
        ArrayList arrayList2 = (ArrayList) this.payload;
        Matcher matcher = JsonParser.DIRECTIVE.matcher(str);
        if (!matcher.lookingAt()) {
            return false;
        }
        // Group 1 is the directive word and group 2 its condition; size is the index of the
        // innermost open block, which is -1 when none is open.
        String group = matcher.group(1);
        int size = arrayList.size() - 1;
        if (group.equals("if")) {
            Boolean p = JsonParser.evaluateCondition(matcher.group(2), set);
            // A condition that can't be decided (null) counts as active, so only a definite FALSE
            // hides the block.
            arrayList.add(Boolean.valueOf(!Boolean.FALSE.equals(p)));
            arrayList2.add(p);
        } else if (group.equals("elif") && size >= 0) {
            Boolean p2 = JsonParser.evaluateCondition(matcher.group(2), set);
            Boolean bool = Boolean.FALSE;
            // Example: after "if" FALSE the stacks are [false]/[FALSE]; "elif" TRUE makes them
            // [true]/[TRUE]; "else" then gives [false]/[TRUE], because a branch was already taken.
            arrayList.set(size, Boolean.valueOf(bool.equals(arrayList2.get(size)) && !bool.equals(p2)));
            if (bool.equals(arrayList2.get(size))) {
                arrayList2.set(size, p2);
            }
        } else if (group.equals("else") && size >= 0) {
            arrayList.set(size, Boolean.valueOf(Boolean.FALSE.equals(arrayList2.get(size))));
            arrayList2.set(size, Boolean.TRUE);
        } else if (group.equals("endif") && size >= 0) {
            // Pops both stacks together so they stay the same length.
            arrayList.remove(size);
            arrayList2.remove(size);
        }
        return true;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site in read, T is inferred as RuntimeException, so the original checked
        // exception is thrown unchanged without being wrapped.
        throw (T) thrown;
    }
}
