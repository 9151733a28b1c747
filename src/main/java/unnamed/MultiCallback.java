/*
 * Implements many callback interfaces in one class. The int kind picks the branch a method runs
 * and what owner is cast to. Each instance must therefore be built with a kind and owner matching
 * the callbacks it is registered for. The handlers cover billing price queries, algorithm reads,
 * page-burn and cranking updates, dyno log selection, auto-tune write read-back and burn results,
 * channel picks, file imports and ECU link setup. Casts of owner are unchecked, so a mismatch
 * throws ClassCastException only when the callback fires.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cc.mibevo.dashforge.AutoTuneActivity;
import cc.mibevo.dashforge.ChannelAssignActivity;
import cc.mibevo.dashforge.ConfigActivity;
import cc.mibevo.dashforge.CrankActivity;
import cc.mibevo.dashforge.DynoActivity;
import cc.mibevo.dashforge.DynoOverlayActivity;
import cc.mibevo.dashforge.EgoActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.NotificationsActivity;
import cc.mibevo.dashforge.OutputTestActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

public final class MultiCallback implements BaseListener2, ResultCallback5, FileCallback, DataUpdateListener, StatusCallback, ScopedProviderDelegate, SampleListener, ByteConsumer, ActionCallback, DataCallback2, ListResultListener {
    // Selects which behaviour each callback method runs; owner's type depends on it.
    public final int kind;
    public final Object owner;

    /**
     * The no-argument form uses kind 5 with a CopyOnWriteArraySet as owner; get() returns that set
     * through its default branch.
     */
    public MultiCallback() {
        this.kind = 5;
        this.owner = new CopyOnWriteArraySet();
    }

    @Override
    public final void onResult(int i, List list) {
        // Queries subscription prices for one product id and passes this, the result code and the
        // list on to an ExportResult tagged 3.
        BillingHelper.queryPrices("subs", new String[]{"dashforge_track"}, new ExportResult(this, i, list, 3));
    }

    @Override
    public final void accept(byte[] bArr) {
        EgoActivity e = (EgoActivity) this.owner;
        // A null reply means the read failed: the selection becomes -1 and the status shows text
        // 3358.
        if (bArr == null) {
            e.selectedIndex = -1;
            e.statusLabel.setText(TuneUtil.getStringOrFallback(e, 3358));
            e.refreshUi();
            return;
        }
        int d = e.algorithmSetting.readValue(bArr);
        e.selectedIndex = d;
        // Only a selectable algorithm other than the no-correction one is saved to egoPrevAlgo, so
        // that key never receives either of those indexes.
        if (d != e.noCorrectionIndex && e.isSelectable(d)) {
            e.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("egoPrevAlgo", e.selectedIndex).apply();
        }
        e.statusLabel.setText("");
        e.refreshUi();
    }

    @Override
    public final void onDataUpdated(ArrayList arrayList, ArrayList arrayList2, String str, boolean z) {
        int i = this.kind;
        Object obj = this.owner;
        switch (i) {
            // Kind 6 queues a CrankingSettingsHolder tagged 5 on the activity's ECU queue,
            // carrying a fresh task and a TaskRunnable3 tagged 9 that wraps this.
            case 6:
                TaskRunnable3 taskRunnable3 = new TaskRunnable3(9, this);
                CrankActivity crankActivity = ((CrankActionRunnable) obj).activity;
                BackgroundTask6 backgroundTask6 = new BackgroundTask6(2);
                int i2 = CrankActivity.instances;
                crankActivity.ecu.enqueue(new CrankingSettingsHolder(5, crankActivity, backgroundTask6, taskRunnable3, false));
                return;
            case 7:
                // Kind 7 only refreshes the cranking screen.
                CrankActivity.refresh(((CrankActionRunnable) obj).activity);
                return;
            default:
                // Default shows the burn message in the status line with !z as setStatus's flag,
                // repeats it as a long toast, then rebuilds the menu level.
                MenuBuilder menuBuilder = ((BurnReminderListener) obj).prompt;
                menuBuilder.activity.setStatus(str, !z);
                Toast.makeText(menuBuilder.activity, str, Toast.LENGTH_LONG).show();
                menuBuilder.session.rebuildLevel("pages burned");
                return;
        }
    }

    @Override
    public final void onData(byte[] bArr, long j) {
        OutputTestActivity outputTestActivity = (OutputTestActivity) this.owner;
        // The sample and its timestamp go straight to the output test's RPM handler.
        OutputTestActivity.onRpmSample(outputTestActivity, bArr, j);
    }

    @Override
    public final void onSample(LogEntry logEntry) {
        int i = this.kind;
        Object obj = this.owner;
        switch (i) {
            case 13:
                // Kind 13 loads the log into the current dyno screen, with the script extension
                // stripped from the name.
                DynoActivity dynoActivity = (DynoActivity) obj;
                String str = LogFile.sourceName(logEntry);
                String str2 = logEntry.name;
                int i2 = DynoActivity.NONE;
                dynoActivity.loadLog(str, DashForgeUtils.stripScriptExtension(str2));
                return;
            default:
                Context context;
                // Any other kind opens a new DynoActivity, passing the log source and the stripped
                // name as the "log" and "name" extras.
                Intent intent = new Intent(context = (DynoOverlayActivity) obj, DynoActivity.class);
                intent.putExtra("log", LogFile.sourceName(logEntry));
                String str3 = logEntry.name;
                int[] colors = DynoOverlayActivity.COLORS;
                intent.putExtra("name", DashForgeUtils.stripScriptExtension(str3));
                context.startActivity(intent);
                return;
        }
    }

    @Override
    public final void onError(String str) {
        int i = this.kind;
        Object obj = this.owner;
        switch (i) {
            case 1:
                // Kind 1 shows text 3222 formatted with the error, then recreates the activity.
                AutoTuneActivity autoTuneActivity = (AutoTuneActivity) obj;
                autoTuneActivity.showToast(TuneUtil.formatText(autoTuneActivity, 3222, str));
                autoTuneActivity.recreate();
                return;
            case 8:
                // Kind 8 reports a failed read-back for the tagged write and marks the tune dirty.
                SerialWriteCallback serialWriteCallback = (SerialWriteCallback) obj;
                AutoTuneController autoTuneController = serialWriteCallback.owner;
                autoTuneController.logAndToast(serialWriteCallback.tag, Utils.concatStrings("read-back failed: ", str), TuneUtil.formatText(autoTuneController.activity, 3229, serialWriteCallback.tag, str), null, false);
                autoTuneController.markTuneDirty();
                return;
            default:
                // Default shows text 3245 with the error, then clears the status.
                AutoTuneController autoTuneController2 = (AutoTuneController) obj;
                DashActivityCallbacks dashActivityCallbacks = autoTuneController2.host;
                dashActivityCallbacks.setStatus(TuneUtil.formatText(autoTuneController2.activity, 3245, str));
                dashActivityCallbacks.clearStatus();
                return;
        }
    }

    @Override
    public final void onDone() {
        Dashboard view = (Dashboard) this.owner;
        // The flag is set before invalidate so the dashboard knows a redraw is wanted when Android
        // calls onDraw.
        view.needsRedraw = true;
        view.invalidate();
    }

    @Override
    public final Object get() {
        int i = this.kind;
        Object obj = this.owner;
        switch (i) {
            case 11:
                // Kind 11 needs owner to be another MultiCallback whose owner is a Context, and
                // builds a new holder on every call; any other kind returns owner itself.
                return new CrankingSettingsHolder((Context) ((MultiCallback) obj).owner, new MultiTask(22), new MultiTask(20), 9);
            default:
                return obj;
        }
    }

    @Override
    public final void onResult(DataChannel dataChannel) {
        int i = this.kind;
        Object obj = this.owner;
        switch (i) {
            case 2:
                // Kind 2 takes an existing cell entry that starts with "ch:<name>|" and passes its
                // remainder as the current value. For channel rpm and cell "ch:rpm|x" this gives
                // "x"; any other prefix, or no entry, gives null.
                String str = dataChannel.name;
                DialogClickListener channelSlot = (DialogClickListener) obj;
                ChannelAssignActivity channelAssignActivity = (ChannelAssignActivity) channelSlot.owner;
                int index = channelSlot.index;
                String resolveCell = DashPrefs.resolveCell(channelAssignActivity, channelAssignActivity.profileKey, channelAssignActivity.wrapDial, index);
                String str2 = "ch:" + str + "|";
                String substring = (resolveCell == null || !resolveCell.startsWith(str2)) ? null : resolveCell.substring(str2.length());
                // The cell index is shown one-based in text 1070.
                ChannelAssignActivity.showAssignDialog(channelAssignActivity, str, TuneUtil.formatText(channelAssignActivity, 1070, index + 1), substring, ChannelRegistry.getUnits(dataChannel), new TaggedCallback(3, this, str));
                return;
            case 25:
                // Kind 25 builds a new notification link from the channel name and label. When the
                // label is null or empty, the registry display name is used instead. The editor is
                // opened with true.
                LinkSettings linkSettings = new LinkSettings();
                linkSettings.label = dataChannel.name;
                String str3 = dataChannel.label;
                linkSettings.value = (str3 == null || str3.isEmpty()) ? ChannelRegistry.getDisplayName(dataChannel) : dataChannel.label;
                NotificationsActivity notificationsActivity = (NotificationsActivity) obj;
                int i2 = NotificationsActivity.ZERO;
                notificationsActivity.showEditDialog(linkSettings, true);
                return;
            default:
                ClickActionListener listener = (ClickActionListener) obj;
                // Default updates an open edit dialog after a channel pick; strArr[0] holds the
                // name of the channel currently chosen there.
                NotificationsActivity notificationsActivity2 = (NotificationsActivity) listener.thirdArg;
                String[] strArr = (String[]) listener.activity;
                int i3 = NotificationsActivity.ZERO;
                DataChannel findEntry = notificationsActivity2.findEntry(strArr[0]);
                EditText editText = (EditText) listener.firstArg;
                String trim = editText.getText().toString().trim();
                // The text box is overwritten only when it is empty, still shows the old channel
                // name, or still shows the old channel's display label, so any other text is kept.
                if ((trim.isEmpty() || trim.equals(strArr[0])) || (findEntry != null && trim.equals((findEntry.label == null || findEntry.label.isEmpty()) ? ChannelRegistry.getDisplayName(findEntry) : findEntry.label))) {
                    editText.setText((dataChannel.label == null || dataChannel.label.isEmpty()) ? ChannelRegistry.getDisplayName(dataChannel) : dataChannel.label);
                }
                // The name is replaced only after the comparison above, which needs the previous
                // channel.
                strArr[0] = dataChannel.name;
                ((Button) listener.secondArg).setText(TuneUtil.formatText(notificationsActivity2, 1035, notificationsActivity2.describe(strArr[0])));
                EditText editText2 = (EditText) listener.fourthArg;
                DataChannel findEntry2 = notificationsActivity2.findEntry(strArr[0]);
                // The hint gets the units suffix only for a channel that exists and is not
                // writable; otherwise the suffix is empty.
                editText2.setHint(TuneUtil.formatText(notificationsActivity2, 1036, (findEntry2 == null || findEntry2.writable) ? "" : ChannelRegistry.getUnitsSuffix(findEntry2)));
                return;
        }
    }

    @Override
    public final void onEnd() {
        OutputTestActivity outputTestActivity = (OutputTestActivity) this.owner;
        // The same handler receives null and 0 when the stream ends.
        OutputTestActivity.onRpmSample(outputTestActivity, null, 0L);
    }

    @Override
    public final void accept(File file) {
        ConfigActivity configActivity = (ConfigActivity) this.owner;
        TaskRunnable3 taskRunnable3 = configActivity.fileCallback;
        ExecutorService executorService = ImportHelper.backgroundExecutor;
        // A null file still gets a FileDataSource, but with a null name; the activity's
        // fileCallback receives the import result.
        ImportHelper.runImport(configActivity, new FileDataSource(file), file != null ? file.getName() : null, taskRunnable3);
    }

    /**
     * Returns false in install mode 2 without touching link state. Otherwise it clears
     * blockedAfterDisconnect. If no connection exists, it resets link state, forgets denied
     * devices, zeroes the attempt counters and tries autoConnect. When that fails, it connects to
     * the saved adapter only if the checks below pass.
     */
    public boolean setupLink() {
        if (InstallIds.getMode(((EcuLinkManager) this.owner).dashActivity) != 2) {
            EcuLinkManager.blockedAfterDisconnect = false;
            if (((EcuLinkManager) this.owner).linkState.connection == null || EcuConnection.current == null) {
                ((EcuLinkManager) this.owner).resetLinkState();
                ((EcuLinkManager) this.owner).deniedDevices.clear();
                EcuLinkManager manager = (EcuLinkManager) this.owner;
                manager.linkAttempts = 0;
                manager.linkStartTime = 0L;
                if (!EcuLinkManager.autoConnect(manager)) {
                    String linkType = DashPrefs.getDashType(((EcuLinkManager) this.owner).dashActivity);
                    // This reads as (usb with no saved device) or no type at all, since && binds
                    // tighter than ||.
                    if ("usb".equals(linkType) && ((EcuLinkManager) this.owner).findSavedDevice() == null || linkType == null) {
                        return false;
                    }
                    if ("bt".equals(linkType)) {
                        EcuLinkManager btManager = (EcuLinkManager) this.owner;
                        // For bt, the adapter must exist, have Bluetooth permission and be
                        // enabled.
                        if (btManager.btAdapter == null || !PermissionHelper.hasBluetooth(btManager.dashActivity) || !((EcuLinkManager) this.owner).btAdapter.isEnabled()) {
                            return false;
                        }
                    }
                    DiagnosticLog.log("LINK", "setup: connect to the saved adapter");
                    EcuLinkManager.connectOnResume((EcuLinkManager) this.owner);
                    return true;
                }
            }
            // An existing connection, or a successful autoConnect, counts as success.
            return true;
        }
        return false;
    }

    public final boolean isActive() {
        // Kind 16 reads a HudReceiver's started flag. Every other kind reads a ReportingService's
        // running flag.
        switch (this.kind) {
            case 16:
                return ((HudReceiver) this.owner).started;
            default:
                return ((ReportingService) this.owner).running;
        }
    }

    @Override
    public final void onData(byte[] bArr) {
        switch (this.kind) {
            // Kind 1 clears tuneActive, shows text 3221 and recreates the activity.
            case 1:
                AutoTuneActivity autoTuneActivity = (AutoTuneActivity) this.owner;
                autoTuneActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("tuneActive", false).apply();
                autoTuneActivity.showToast(TuneUtil.getStringOrFallback(autoTuneActivity, 3221));
                autoTuneActivity.recreate();
                return;
            case 8:
                // A write is accepted only if the reply has at least two bytes equal to the first
                // two payload bytes. Anything else, including null, is logged, toasted and marks
                // the tune dirty.
                if (bArr == null || bArr.length < 2 || bArr[0] != ((SerialWriteCallback) this.owner).payload[0] || bArr[1] != ((SerialWriteCallback) this.owner).payload[1]) {
                    AutoTuneController autoTuneController = ((SerialWriteCallback) this.owner).owner;
                    String str = ((SerialWriteCallback) this.owner).tag;
                    autoTuneController.logAndToast(str, "write didn't read back — not trusted", TuneUtil.formatText(autoTuneController.activity, 3227, str), TuneUtil.formatText(((SerialWriteCallback) this.owner).owner.activity, 3228, ((SerialWriteCallback) this.owner).tag), false);
                    ((SerialWriteCallback) this.owner).owner.markTuneDirty();
                    return;
                }
                SerialWriteCallback serialWriteCallback = (SerialWriteCallback) this.owner;
                AutoTuneController autoTuneController2 = serialWriteCallback.owner;
                int i = serialWriteCallback.width;
                int i2 = serialWriteCallback.height;
                double d = serialWriteCallback.scale;
                String str2 = serialWriteCallback.tag;
                boolean z = serialWriteCallback.enabled;
                // The width is what gets stored in the curve cache, as a double.
                double d2 = i;
                // curveIndex maps scale and row to a slot. Height 0 picks row 0, 1 picks row 1,
                // and any other value picks row 2. The store is skipped for a negative index, a
                // null row or an index past its end.
                int i3 = DashPrefs.curveIndex(d, i2);
                if (i3 >= 0) {
                    double[] dArr = i2 == 0 ? DashPrefs.curveRow0 : i2 == 1 ? DashPrefs.curveRow1 : DashPrefs.curveRow2;
                    if (dArr != null && i3 < dArr.length) {
                        dArr[i3] = d2;
                    }
                }
                // With enabled false, the value is burned at once, unless a re-space stopped
                // partway, in which case the burn is refused and reported.
                if (!z) {
                    String tornRespace = TornRespace.checkTornPage(autoTuneController2.activity);
                    if (tornRespace != null) {
                        autoTuneController2.reportFailure(str2, "not burned: a re-space stopped partway", tornRespace);
                        return;
                    } else {
                        EcuConnection.current.send(EcuConnection.burnRequest(8), null, new BurnCallback(autoTuneController2, str2));
                        return;
                    }
                }
                // With enabled true, the value stays in RAM only: the tune is flagged dirty,
                // stamped with the current time and bin, and its dirty count goes up by one.
                DashPrefs.setTuneDirty(autoTuneController2.activity, true);
                DashPrefs.setTuneDirtyStamp(autoTuneController2.activity, autoTuneController2.dirtyBin, System.currentTimeMillis());
                DashPrefs.setTuneDirtyN(autoTuneController2.activity, DashPrefs.getTuneDirtyN(autoTuneController2.activity) + 1);
                autoTuneController2.logAndToast(str2, "RAM (active — unburned)", TuneUtil.formatText(autoTuneController2.activity, 3232, str2), TuneUtil.formatText(autoTuneController2.activity, 3233, str2), false);
                autoTuneController2.host.clearStatus();
                return;
            default:
                // Default shows text 3244, then clears the status.
                AutoTuneController autoTuneController3 = (AutoTuneController) this.owner;
                DashActivityCallbacks dashActivityCallbacks = autoTuneController3.host;
                dashActivityCallbacks.setStatus(TuneUtil.getStringOrFallback(autoTuneController3.activity, 3244));
                dashActivityCallbacks.clearStatus();
                return;
        }
    }

    public void dispatch(ApiResponse subscriber, CallbackHub hub) {
        // Posts a TaskRunnable tagged 16, carrying the subscriber and hub, to the main thread.
        BillingHelper.runOnMain(new TaskRunnable(16, this, subscriber, hub, false));
    }

    @Override
    public final void onStatus(String str, boolean z) {
        BurnCallback burnCallback = (BurnCallback) this.owner;
        String str2 = burnCallback.tag;
        AutoTuneController autoTuneController = burnCallback.owner;
        // z false reports a burn failure prefixed "burned, but"; z true logs a CRC-checked
        // success.
        if (!z) {
            autoTuneController.reportFailure(str2, Utils.concatStrings("burned, but ", str), TuneUtil.formatText(autoTuneController.activity, 3234, str));
            return;
        }
        SyncUtil.appendLogLine(autoTuneController.activity, System.currentTimeMillis(), str2, "burned ✓ (CRC checked)");
        // Dirty markers are reset only when the tune is dirty and tuneActive is false, so a burn
        // during active tuning keeps them; -1 and 0 reset the stamp.
        if (DashPrefs.dashPrefs(autoTuneController.activity).getBoolean("tuneDirty", false) && !DashPrefs.dashPrefs(autoTuneController.activity).getBoolean("tuneActive", false)) {
            DashPrefs.setTuneDirty(autoTuneController.activity, false);
            DashPrefs.setTuneDirtyN(autoTuneController.activity, 0);
            DashPrefs.setTuneDirtyStamp(autoTuneController.activity, -1, 0L);
        }
        autoTuneController.host.setStatus(TuneUtil.formatText(autoTuneController.activity, 3235, str2));
        DashActivityCallbacks dashActivityCallbacks = autoTuneController.host;
        Toast.makeText(dashActivityCallbacks.activity, TuneUtil.formatText(autoTuneController.activity, 3236, str2), Toast.LENGTH_SHORT).show();
    }

    /**
     * kind and owner must match; for example, kind 8 needs a SerialWriteCallback owner for both
     * onError and onData.
     */
    public MultiCallback(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
    }
}
