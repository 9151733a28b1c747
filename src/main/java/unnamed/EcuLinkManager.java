/*
 * Chooses, starts and gates the ECU link over USB serial or Bluetooth, driven by the dash type and
 * id saved in DashPrefs. The USB entry points (autoConnect, connectOnResume, onUsbAttached) find a
 * fitting adapter and pass it to requestPermission. That method connects at once through
 * connectUsb when access is already held, and otherwise asks the system. The Bluetooth branch of
 * connectOnResume checks permission and adapter state before calling connectBluetooth. Both
 * connect methods stop the current link, restamp the EcuLink timers and start a new link with the
 * protocol LinkProtocolProbe picks for the device key. Ask-once flags, a 15-second permission
 * window and static flags keep prompts and relinks from repeating.
 */
package unnamed;

import android.content.Context;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.SetupActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public final class EcuLinkManager {

    public final DashActivity dashActivity;
    public BluetoothAdapter btAdapter;

    public UsbManager usbManager;

    public final Handler handler;

    /**
     * Holds UsbDevice.getDeviceName values whose permission was refused. requestPermission,
     * isEcuCandidate and the saved-key path of findEcuDevice skip these names, and a fresh attach
     * of the same name removes it.
     */
    public final HashSet deniedDevices;

    public UsbDevice pendingDevice;

    /**
     * Together with permissionRequestTime, this forms a 15-second window in requestPermission
     * during which repeat prompts are skipped; a permission that is already held clears it.
     */
    public boolean permissionPending;

    public long permissionRequestTime;

    /**
     * Ask-once flag for the Bluetooth permission prompt, kept per manager instance.
     */
    public boolean nearbyRequested;

    /**
     * Ask-once flag for the request to enable the Bluetooth adapter, kept per manager instance.
     */
    public boolean btEnableRequested;

    public int linkAttempts;

    public long linkStartTime;

    public String lastDeviceName;

    /**
     * lastDeviceName and lastAttachTime let onUsbAttached drop a second attach of the same device
     * name within 3 s.
     */
    public long lastAttachTime;
    public static boolean linkSuspended;
    /**
     * This flag is static, so it outlives any one manager. While it is set, linkStatus reports 0
     * and onUsbAttached will not link, until the saved adapter is attached and found in the device
     * list.
     */
    public static boolean blockedAfterDisconnect;
    /** Set once the watchdog has asked the user to pick an adapter, so it asks only once. */
    public static boolean pickerPrompted;
    /**
     * reportNoDataDiagnostic acts only once this reaches 3.
     */
    public int noDataCycles;

    public final BackgroundTask5 reconnectTask;

    public final MultiCallback pollTask;

    public final DeviceEventReceiver retryTask;

    public final DashActivityCallbacks statusSink;

    public final EcuLink linkState;
    
    public boolean diagnosticShown;
    /**
     * Maps a status prefix to the last message logged under it; see setStatus.
     */
    public final HashMap lastLinkMessages;

    public final LinkProtocolProbe linkHelper;

    /**
     * btAdapter and usbManager are not set here. Until they are assigned, the paths that
     * null-check them (autoConnect, connectOnResume, findEcuDevice, findSavedDevice,
     * onUsbAttached) do nothing.
     */
    public EcuLinkManager(final DashActivity activity, final Handler handler, final EcuLink linkState, final DashActivityCallbacks statusSink) {
        this.permissionRequestTime = 0L;
        this.noDataCycles = 0;
        this.diagnosticShown = false;
        this.deniedDevices = new HashSet();
        this.reconnectTask = new BackgroundTask5(2, this);
        this.retryTask = new DeviceEventReceiver(0, this);
        this.lastLinkMessages = new HashMap();
        this.pollTask = new MultiCallback(21, this);
        this.dashActivity = activity;
        this.handler = handler;
        this.linkState = linkState;
        this.statusSink = statusSink;
        this.linkHelper = new LinkProtocolProbe(activity, linkState);
    }

    /**
     * Acts only when no connection is open and USB is available. It returns true exactly when an
     * adapter was found and handed to requestPermission, which may connect at once.
     */
    public static boolean autoConnect(final EcuLinkManager manager) {
        final EcuLink linkState = manager.linkState;
        boolean b = false;
        if (linkState.connection == null && manager.usbManager != null) {
            final UsbDevice ecuDevice = manager.findEcuDevice();
            if (ecuDevice == null) {
                manager.setStatus("autoConnect: no USB ECU adapter");
                return false;
            }
            b = true;
            Object vendorId = ecuDevice.getVendorId();
            Object productId = ecuDevice.getProductId();
            manager.setStatus("autoConnect: " + String.format(Locale.US, "%04X:%04X", vendorId, productId) + " hasPermission=" + manager.usbManager.hasPermission(ecuDevice));
            // usbDevice is cleared first and set only for an adapter that does not match the saved
            // key, so a saved adapter is passed on with it left null.
            linkState.usbDevice = null;
            if (!manager.matchesSavedDevice(ecuDevice)) {
                linkState.usbDevice = ecuDevice;
            }
            manager.requestPermission(ecuDevice);
        }
        return b;
    }

    /**
     * Resumes the link for the saved dash type. For USB it requests permission for the saved
     * adapter or reports that none is present. For Bluetooth it works through permission, then
     * adapter state, then the connect call. Any other type, or USB without a UsbManager, does
     * nothing.
     */
    public static void connectOnResume(final EcuLinkManager manager) {
        final DashActivityCallbacks statusSink = manager.statusSink;
        final DashActivity context = manager.dashActivity;
        final String dashType = DashPrefs.getDashType(context);
        if ("usb".equals(dashType)) {
            if (manager.usbManager != null) {
                final UsbDevice savedDevice = manager.findSavedDevice();
                if (savedDevice != null) {
                    manager.requestPermission(savedDevice);
                    return;
                }
                statusSink.openTable(TuneUtil.getStringOrFallback(context, 687), false);
                return;
            }
        }
        else if ("bt".equals(dashType) && manager.btAdapter != null) {
            if (!PermissionHelper.hasBluetooth(context)) {
                statusSink.openTable(TuneUtil.getStringOrFallback(context, 1343), true);
                // Asks for the Bluetooth permission once per manager, and only while the dash is
                // in front and no other permission request is outstanding.
                if (statusSink.activity.resumed && !manager.nearbyRequested && !PermissionHelper.requestPending) {
                    manager.nearbyRequested = true;
                    DiagnosticLog.log("BT", "asking for Nearby devices");
                    PermissionHelper.requestBluetooth(context);
                    return;
                }
            }
            else if (!manager.btAdapter.isEnabled()) {
                statusSink.openTable(TuneUtil.getStringOrFallback(context, 688), true);
                if (statusSink.activity.resumed && !manager.btEnableRequested) {
                    manager.btEnableRequested = true;
                    // The enable request is sent once per manager; if starting it throws, the
                    // failure is ignored and the status message stays shown.
                    try {
                        context.startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
                    }
                    catch (Throwable t) {}
                }
            }
            else {
                // With permission held and the adapter on, this connects to the saved id and the
                // saved name.
                manager.connectBluetooth(DashPrefs.dashPrefs(context).getString("id", (String)null), context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("name", ""));
            }
        }
    }

    /**
     * Shows one toast plus a status message explaining why no data arrived.
     */
    public static void reportNoDataDiagnostic(final EcuLinkManager manager) {
        final DashActivity dashActivity = manager.dashActivity;
        final DashActivityCallbacks statusSink = manager.statusSink;
        final EcuLink linkState = manager.linkState;
        // Fires at most once per manager, and only after at least 3 no-data cycles.
        if (!manager.diagnosticShown && manager.noDataCycles >= 3) {
            manager.diagnosticShown = true;
            final String dashType = DashPrefs.getDashType(dashActivity);
            final boolean equals = "bt".equals(dashType);
            DiagnosticLog.log("LINK", "no-data diagnostic (" + manager.noDataCycles + " cycles, type=" + DashPrefs.dashPrefs(dashActivity).getString("type", (String)null) + ")");
            // The generic text depends on the ecuMs1 preference and is used only in the last
            // branch.
            final String stringOrFallback = TuneUtil.getStringOrFallback(dashActivity, DashPrefs.dashPrefs(dashActivity).getBoolean("ecuMs1", false) ? 692 : 693);
            // For USB, the chip details that connectUsb stored take priority: ecuSignature first,
            // then linkDetail. Bluetooth always gets the generic message.
            if (!equals && linkState.ecuSignature != null) {
                Toast.makeText(dashActivity, TuneUtil.formatText(dashActivity, 694, linkState.ecuSignature), Toast.LENGTH_LONG).show();
                final DashActivityCallbacks statusSink2 = statusSink;
                statusSink2.openTable(TuneUtil.formatText(dashActivity, 695, linkState.ecuSignature), true);
            }
            else if (!equals && linkState.linkDetail != null) {
                Toast.makeText(dashActivity, TuneUtil.formatText(dashActivity, 696, linkState.linkDetail), Toast.LENGTH_LONG).show();
                final DashActivityCallbacks statusSink3 = statusSink;
                statusSink3.openTable(TuneUtil.formatText(dashActivity, 697, linkState.linkDetail), true);
            }
            else {
                Toast.makeText(dashActivity, equals ? TuneUtil.formatText(dashActivity, 698, stringOrFallback) : TuneUtil.formatText(dashActivity, 699, stringOrFallback), Toast.LENGTH_LONG).show();
                final DashActivityCallbacks statusSink4 = statusSink;
                statusSink4.openTable(equals ? TuneUtil.formatText(dashActivity, 700, stringOrFallback) : TuneUtil.formatText(dashActivity, 701, stringOrFallback), true);
            }
        }
    }

    // Doubles per attempt, capped after the fourth.
    public static long retryDelay(final int n, final boolean b) {
        long n2;
        if (b) {
            // Expects n ≥ 1. With b true the delays are 1000, 2000, 4000 and then 5000 ms for n =
            // 4 and above; with b false they are 2000, 4000, 8000 and then 10000 ms.
            n2 = Math.min(5000L, 1000L << Math.min(3, n - 1));
        }
        else {
            n2 = Math.min(10000L, 2000L << Math.min(3, n - 1));
        }
        return n2;
    }

    /**
     * Builds "usb:VVVV:PPPP" from the hex vendor and product ids, plus ":serial" when a serial is
     * readable. For example, vendor 0x1234, product 0x0ABC and serial X1 give "usb:1234:0ABC:X1".
     */
    public static String deviceKey(final UsbDevice usbDevice) {
        String string;
        try {
            string = usbDevice.getSerialNumber();
        }
        catch (Throwable t) {
            string = null;
        }
        final int vendorId = usbDevice.getVendorId();
        final int productId = usbDevice.getProductId();
        final Object[] array = new Object[2];
        array[0] = vendorId;
        array[1] = productId;
        final String s = "usb:" + String.format(Locale.US, "%04X:%04X", array);
        String string2;
        if (string != null && !string.isEmpty()) {
            string2 = ":" + string;
        }
        else {
            string2 = "";
        }
        return s + string2;
    }

    /**
     * Null and denied devices are excluded. Vendor 1027 devices are otherwise always accepted. Any
     * other device must be a supported serial chip with neither a chipNote nor a chipName.
     */
    public boolean isEcuCandidate(final UsbDevice usbDevice) {
        boolean b = true;
        if (usbDevice == null || deniedDevices.contains(usbDevice.getDeviceName()) || (usbDevice.getVendorId() != 1027 && (!UsbSerialConnection.isSupportedSerial(usbDevice) || UsbSerialConnection.chipNote(usbDevice) != null || UsbSerialConnection.chipName(usbDevice) != null))) {
            b = false;
        }
        return b;
    }

    /**
     * Connects immediately if permission is already held. Otherwise it asks the system once, and
     * the answer arrives as a broadcast with the app's own permission action.
     */
    public void requestPermission(final UsbDevice o) {
        if (usbManager.hasPermission(o)) {
            permissionPending = false;
            DiagnosticLog.log("USB", "permission ok — starting");
            connectUsb(o);
            return;
        }
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        // The dialog is raised only while the dash or the setup screen is resumed; otherwise a
        // later call has to ask again.
        if (!this.statusSink.activity.resumed && !SetupActivity.isResumed) {
            this.setStatus("USB permission: waits until the dash is in front");
            return;
        }
        if (this.deniedDevices.contains(o.getDeviceName())) {
            this.setStatus("USB permission was denied for this adapter — not asking again until Connect…");
            return;
        }
        // Example: after a request at t=100000 ms, a call at 110000 is skipped, while a call at
        // 116000 asks again.
        if (this.permissionPending && elapsedRealtime - this.permissionRequestTime < 15000L) {
            this.setStatus("permission pending — skip");
            return;
        }
        this.permissionPending = true;
        this.permissionRequestTime = elapsedRealtime;
        this.pendingDevice = o;
        DiagnosticLog.log("USB", "requesting permission");
        final DashActivity dashActivity = this.dashActivity;
        int n = 0;
        // 33554432 is PendingIntent.FLAG_MUTABLE, which API 31 and up require to be stated
        // explicitly; 0x8000000 is FLAG_UPDATE_CURRENT, so request code 0 reuses one
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= 31) {
            n = 33554432;
        }
        final int n2 = n | 0x8000000;
        // setPackage limits the broadcast to this app's own package.
        final Intent package1 = new Intent("cc.mibevo.dashforge.USB_PERMISSION").setPackage(dashActivity.getPackageName());
        this.usbManager.requestPermission(o, PendingIntent.getBroadcast(dashActivity, 0, package1, n2));
        this.statusSink.openTable(TuneUtil.getStringOrFallback(dashActivity, 689), false);
    }

    /**
     * Passes false, so onUsbAttached also checks that the device is still in the device list.
     */
    public void onAttachIntent(final Intent intent) {
        if (intent != null && "android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(intent.getAction())) {
            DiagnosticLog.log("USB", "attach-intent launch");
            this.onUsbAttached((UsbDevice)intent.getParcelableExtra("device"), false);
        }
    }

    /**
     * True only when the dash type is usb and the saved id is a /dev/ path rather than a
     * deviceKey.
     */
    public boolean isUsbPathSaved() {
        final DashActivity dashActivity = this.dashActivity;
        final String string = DashPrefs.dashPrefs(dashActivity).getString("id", (String)null);
        boolean b;
        if ("usb".equals(DashPrefs.getDashType(dashActivity)) && string != null && string.startsWith("/dev/")) {
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }

    /**
     * Returns 2 when the link is up and 0 while blocked after a disconnect. Otherwise it returns 1
     * when a connection exists, a permission is pending or the last status is under 35 s old.
     * Example: 20 s since the last status gives 1, and 40 s gives 0.
     */
    public int linkStatus() {
        int n = 0;
        if (EcuConnection.isLinkUp()) {
            n = 2;
        }
        else if (!EcuLinkManager.blockedAfterDisconnect) {
            if (this.linkState.connection == null && !this.permissionPending) {
                final long lastStatusMillis = this.linkState.lastStatusMillis;
                if (lastStatusMillis <= 0L || SystemClock.elapsedRealtime() - lastStatusMillis >= 35000L) {
                    return n;
                }
            }
            n = 1;
        }
        return n;
    }

    /**
     * Decides whether a newly attached device should become the ECU link. If it should, it resets
     * the attempt state and goes through requestPermission.
     */
    public void onUsbAttached(final UsbDevice lastDeviceName, final boolean b) {
        if (lastDeviceName == null || this.usbManager == null) {
            return;
        }
        final HashSet deniedDevices = this.deniedDevices;
        // Re-plugging clears an earlier denial, so the adapter can be asked about again.
        deniedDevices.remove(lastDeviceName.getDeviceName());
        // Nothing links while an offline tune is open or on a device of role 2.
        if (TuneController2.isActive() || InstallIds.deviceRole(this.dashActivity) == 2) {
            return;
        }
        final DashActivity dashActivity = this.dashActivity;
        final String dashType = DashPrefs.getDashType(dashActivity);
        final boolean usbPathSaved = this.isUsbPathSaved();
        final boolean equals = "usb".equals(dashType);
        boolean b2;
        // The saved adapter means, under a /dev/ path setting, any candidate; under a deviceKey
        // setting, only a key match.
        if (equals && (usbPathSaved ? this.isEcuCandidate(lastDeviceName) : this.matchesSavedDevice(lastDeviceName))) {
            b2 = true;
        }
        else {
            b2 = false;
        }
        // Other devices are ignored, unless no dash type is saved yet and the device is a
        // candidate.
        if (!b2 && (dashType != null || !this.isEcuCandidate(lastDeviceName))) {
            final Locale us = Locale.US;
            final Integer vendorId = lastDeviceName.getVendorId();
            DiagnosticLog.log("USB", "attached " + String.format(us, "%04X:%04X", vendorId, lastDeviceName.getProductId()) + " — not the ECU adapter, ignored");
            return;
        }
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        // the same device attached again within 3 s is ignored
        if (lastDeviceName.getDeviceName().equals(this.lastDeviceName) && elapsedRealtime - this.lastAttachTime < 3000L) {
            return;
        }
        // An attach is ignored while this manager's connection is also the global current one.
        if (this.linkState.connection != null && EcuConnection.current == this.linkState.connection) {
            final Locale us2 = Locale.US;
            final Integer vendorId2 = lastDeviceName.getVendorId();
            DiagnosticLog.log("USB", "attached " + String.format(us2, "%04X:%04X", vendorId2, lastDeviceName.getProductId()) + " — a link is up or connecting, ignored");
            return;
        }
        int containsKey;
        // When the caller passes true, the device counts as present without checking
        // getDeviceList.
        if (!b) {
            try {
                containsKey = (this.usbManager.getDeviceList().containsKey(lastDeviceName.getDeviceName()) ? 1 : 0);
            }
            catch (Throwable t) {
                containsKey = 0;
            }
        }
        else {
            containsKey = 1;
        }
        // The static flag stays set, and the attach is ignored, unless this is the saved adapter
        // and it is in the device list; that case clears the block.
        if ((blockedAfterDisconnect = (EcuLinkManager.blockedAfterDisconnect && (!b2 || containsKey == 0)))) {
            final Locale us3 = Locale.US;
            final Integer vendorId3 = lastDeviceName.getVendorId();
            DiagnosticLog.log("USB", "attached " + String.format(us3, "%04X:%04X", vendorId3, lastDeviceName.getProductId()) + " — after Disconnect, not linking");
            return;
        }
        this.lastDeviceName = lastDeviceName.getDeviceName();
        this.lastAttachTime = elapsedRealtime;
        final StringBuilder sb = new StringBuilder().append("attached ");
        final Locale us4 = Locale.US;
        final Object[] array = new Object[2];
        array[0] = lastDeviceName.getVendorId();
        array[1] = lastDeviceName.getProductId();
        DiagnosticLog.log("USB", sb.append(String.format(us4, "%04X:%04X", array)).append(b2 ? " (the saved adapter)" : "").append(" — connecting").toString());
        this.resetLinkState();
        this.linkAttempts = 0;
        this.linkStartTime = 0L;
        // usbDevice is left null for a saved adapter matched by key, and set for a path match or a
        // first-time adapter.
        this.linkState.usbDevice = (b2 && !usbPathSaved) ? null : lastDeviceName;
        this.requestPermission(lastDeviceName);
    }

    /**
     * Returns null for Bluetooth or without USB. It scans all candidates when no type is saved,
     * when the type is not usb or when a /dev/ path is saved. Otherwise it uses the saved-key
     * device unless that device was denied.
     */
    public UsbDevice findEcuDevice() {
        final String dashType = DashPrefs.getDashType(this.dashActivity);
        UsbDevice usbDevice;
        if (this.usbManager != null && !"bt".equals(dashType)) {
            if (!"usb".equals(dashType) || this.isUsbPathSaved()) {
                final ArrayList<UsbDevice> list = new ArrayList<UsbDevice>();
                try {
                    for (final UsbDevice usbDevice2 : this.usbManager.getDeviceList().values()) {
                        if (!this.isEcuCandidate(usbDevice2)) {
                            continue;
                        }
                        list.add(usbDevice2);
                    }
                }
                catch (Throwable t) {}
                final int size = list.size();
                final boolean[] array = new boolean[size];
                for (int i = 0; i < size; ++i) {
                    boolean b;
                    if (list.get(i).getVendorId() == 1027) {
                        b = true;
                    }
                    else {
                        b = false;
                    }
                    array[i] = b;
                }
                // first vendor-1027 adapter wins, else the only other candidate
                int n = -1;
                int n2 = -1;
                int n3 = 0;
                for (int j = 0; j < size; ++j) {
                    if (array[j]) {
                        if (n < 0) {
                            n = j;
                        }
                    }
                    else {
                        ++n3;
                        n2 = j;
                    }
                }
                // Examples: candidates [other A, 1027 B, 1027 C] give B; [other A] gives A; [other
                // A, other B] give null.
                int n4;
                if (n >= 0) {
                    n4 = n;
                }
                else if (n3 == 1) {
                    n4 = n2;
                }
                else {
                    n4 = -1;
                }
                if (n4 < 0) {
                    usbDevice = null;
                }
                else {
                    usbDevice = list.get(n4);
                }
                return usbDevice;
            }
            final UsbDevice savedDevice = this.findSavedDevice();
            usbDevice = null;
            if (savedDevice != null) {
                usbDevice = null;
                if (!this.deniedDevices.contains(savedDevice.getDeviceName())) {
                    usbDevice = savedDevice;
                }
            }
        }
        else {
            usbDevice = null;
        }
        return usbDevice;
    }

    /**
     * Saves type usb, the deviceKey as id and a "USB VVVV:PPPP" name, so later matching is done by
     * key and not by /dev path.
     */
    public void saveUsbSelection(final UsbDevice usbDevice) {
        final String deviceKey = deviceKey(usbDevice);
        final String format = String.format(Locale.US, "USB %04X:%04X", usbDevice.getVendorId(), usbDevice.getProductId());
        DashPrefs.dashPrefs(this.dashActivity).edit().putString("type", "usb").putString("id", deviceKey).putString("name", format).apply();
    }

    /**
     * With a /dev/ path saved this defers to findEcuDevice's scan; otherwise it returns the first
     * listed device whose key matches, or null.
     */
    public UsbDevice findSavedDevice() {
        if (this.usbManager == null) {
            return null;
        }
        if (this.isUsbPathSaved()) {
            return this.findEcuDevice();
        }
        try {
            for (final UsbDevice usbDevice : this.usbManager.getDeviceList().values()) {
                if (this.matchesSavedDevice(usbDevice)) {
                    return usbDevice;
                }
            }
        }
        catch (Throwable t) {}
        return null;
    }

    /**
     * The guards mirror connectUsb and also require the Bluetooth permission. It then stops any
     * link and starts a BluetoothConnector on the saved MAC.
     */
    public void connectBluetooth(final String mac, final String attachedName) {
        if (InstallIds.deviceRole(this.dashActivity) == 2) {
            DiagnosticLog.log("BT", "HUD display device — no ECU link");
            return;
        }
        if (TuneController2.isActive()) {
            DiagnosticLog.log("BT", "offline tune open — not linking (closing it relinks)");
            return;
        }
        if (!PermissionHelper.hasBluetooth(dashActivity)) {
            statusSink.openTable(TuneUtil.getStringOrFallback(dashActivity, 1343), true);
            DiagnosticLog.log("BT", "no Nearby devices permission — not linking");
            return;
        }
        this.resetLinkState();
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        // Restamps the frame and status times so the age checks, such as linkStatus's 35 s, count
        // from this attempt.
        linkState.lastFrameMillis = linkState.lastStatusMillis = elapsedRealtime;
        linkState.frameSeen = false;
        this.statusSink.openTable(TuneUtil.formatText(this.dashActivity, 691, attachedName), false);
        final String string = "bt:" + mac;
        // The protocol choice is remembered per "bt:" plus MAC key, separately from USB keys.
        final int selectProtocol = this.linkHelper.selectProtocol(string);
        final StringBuilder append = new StringBuilder().append("attempt ").append("bt:");
        String s;
        // Only the last five characters of the MAC go into the log; a shorter or null MAC is
        // logged as it is.
        if (mac != null && mac.length() >= 5) {
            s = "…" + mac.substring(mac.length() - 5);
        }
        else {
            s = String.valueOf(mac);
        }
        String str;
        if (selectProtocol == 1) {
            str = "MS1 (always)";
        }
        else if (selectProtocol == 2) {
            str = "MS1 try";
        }
        else if (selectProtocol == 3) {
            str = "MS1 (remembered)";
        }
        else {
            str = "standard";
        }
        DiagnosticLog.log("LINK", append.append(s).append(" · ").append(str).append(" (the module's own baud)").toString());
        this.linkState.startLink(new BluetoothConnector(this.btAdapter, mac, attachedName), selectProtocol);
    }

    /**
     * Before starting, it keeps linkState.usbDevice only if it names the same device being
     * connected, and stores the chip details that reportNoDataDiagnostic reads.
     */
    public void connectUsb(final UsbDevice usbDevice) {
        if (InstallIds.deviceRole(this.dashActivity) == 2) {
            DiagnosticLog.log("USB", "HUD display device — no ECU link");
            return;
        }
        if (TuneController2.isActive()) {
            DiagnosticLog.log("USB", "offline tune open — not linking (closing it relinks)");
            return;
        }
        final EcuLink linkState = this.linkState;
        // usbDevice is captured before stopLink, then restored only for the same device name, so
        // an entry for another adapter is dropped.
        final UsbDevice usbDevice2 = linkState.usbDevice;
        this.resetLinkState();
        linkState.usbDevice = null;
        if (usbDevice2 != null && usbDevice2.getDeviceName().equals(usbDevice.getDeviceName())) {
            linkState.usbDevice = usbDevice2;
        }
        linkState.pageName = usbDevice.getDeviceName();
        linkState.linkDetail = UsbSerialConnection.chipNote(usbDevice);
        linkState.ecuSignature = UsbSerialConnection.chipName(usbDevice);
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        linkState.lastFrameMillis = linkState.lastStatusMillis = elapsedRealtime;
        linkState.frameSeen = false;
        final int selectProtocol = this.linkHelper.selectProtocol(deviceKey(usbDevice));
        int n;
        // Protocol 0 (standard) runs at 115200 baud; the MS1 modes 1 to 3 run at 9600.
        if (selectProtocol == 0) {
            n = 115200;
        }
        else {
            n = 9600;
        }
        final StringBuilder append = new StringBuilder().append("attempt ");
        final String abbreviateAddress = LinkProtocolProbe.shortName(linkState.deviceKey);
        String str;
        if (selectProtocol == 1) {
            str = "MS1 (always)";
        }
        else if (selectProtocol == 2) {
            str = "MS1 try";
        }
        else if (selectProtocol == 3) {
            str = "MS1 (remembered)";
        }
        else {
            str = "standard";
        }
        DiagnosticLog.log("LINK", append.append(abbreviateAddress).append(" · ").append(str).append(" · ").append(n).append(" baud").toString());
        linkState.startLink(new ExportResult(this.usbManager, usbDevice, n), selectProtocol);
    }

    /**
     * Every connect and attach path calls this before starting a new link.
     */
    public void resetLinkState() {
        this.linkState.stopLink();
    }

    public boolean matchesSavedDevice(final UsbDevice usbDevice) {
        final String string = DashPrefs.dashPrefs(this.dashActivity).getString("id", (String)null);
        if (string != null && usbDevice != null) {
            // Example: saved "usb:1234:0ABC" matches key "usb:1234:0ABC:X1". Saved
            // "usb:1234:0ABC:X1" does not match "usb:1234:0ABC:Y2", since neither is 13 characters
            // long. A saved /dev/ path never matches here.
            final String deviceKey = deviceKey(usbDevice);
            // when one side has no serial, the 13-char "usb:VVVV:PPPP" prefix is enough
            if (!string.startsWith("/dev/") && (string.equals(deviceKey) || string.startsWith((deviceKey.length() >= 13) ? deviceKey.substring(0, 13) : deviceKey) && (string.length() == 13 || deviceKey.length() == 13))) {
                return true;
            }
        }
        return false;
    }

    // logs each message once per prefix (text before the first ':') until it changes
    public void setStatus(final String s) {
        // Example: "autoConnect: no USB ECU adapter" is keyed "autoConnect" and replaced by the
        // next autoConnect message. A message with no colon, or one starting with a colon, is
        // keyed by its whole text, so it is logged only once.
        final int index = s.indexOf(58);
        String substring;
        if (index > 0) {
            substring = s.substring(0, index);
        }
        else {
            substring = s;
        }
        if (s.equals(this.lastLinkMessages.get(substring))) {
            return;
        }
        this.lastLinkMessages.put(substring, s);
        DiagnosticLog.log("LINK", s);
    }
}
