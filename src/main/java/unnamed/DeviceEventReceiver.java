/*
 * Handles broadcasts for one of two owners, chosen by kind. With kind 0, the owner is an
 * EcuLinkManager, and this code reads and updates its pending permission request, its set of
 * denied device names and its link state. With any other kind, the owner is a ListenerRegistry,
 * and its listeners get status codes. A USB permission answer must match the manager's pending
 * device by name before anything changes. Attach and detach events keep the pending request and
 * the denied set in step with what is plugged in.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashSet;
import java.util.Locale;

/**
 * Kind 0: USB permission results and attach/detach events. A grant connects,
 * a denial remembers the device in the denied set and shows a status line.
 * Other kinds: install state broadcasts forwarded to the registered listeners.
 */
public final class DeviceEventReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public DeviceEventReceiver(int sourceId, Object sourceObj) {
        super();
        this.kind = sourceId;
        this.owner = sourceObj;
    }


    @Override
    public void onReceive(Context ctx, Intent intent) {
        switch (kind) {
            case 0: {
                EcuLinkManager manager = (EcuLinkManager) owner;
                HashSet<String> deniedDevices = manager.deniedDevices;
                EcuLink linkState = manager.linkState;
                final String action = intent.getAction();
                if ("cc.mibevo.dashforge.USB_PERMISSION".equals(action)) {
                    final boolean wasPending = manager.permissionPending;
                    final UsbDevice pending = manager.pendingDevice;
                    // If the answer carries no device extra, the pending device stands in for it,
                    // so the name check below compares the pending device with itself and passes.
                    UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (d == null) d = pending;
                    if (!wasPending || pending == null || d == null
                            || !pending.getDeviceName().equals(d.getDeviceName())) {
                        // No own request outstanding, or the answer belongs to
                        // another USB device: ignore it without a reset
                        DiagnosticLog.log("USB", "permission result with no matching request — ignored");
                        return;
                    }
                    // The pending request is cleared before the disconnect check, so an answer
                    // that arrives after a disconnect still uses up the request, and a repeated
                    // answer is then ignored.
                    manager.permissionPending = false;
                    manager.pendingDevice = null;
                    if (EcuLinkManager.blockedAfterDisconnect) {
                        DiagnosticLog.log("USB", "permission answer after Disconnect — not linking");
                        return;
                    }
                    // Already linked to this device: nothing to do
                    if (EcuConnection.isConnected() && d.getDeviceName().equals(linkState.pageName)) {
                        return;
                    }
                    // Permission is read back from UsbManager rather than from the intent; when
                    // there is no UsbManager, the device is treated as denied.
                    final boolean granted = manager.usbManager != null
                            && manager.usbManager.hasPermission(d);
                    DiagnosticLog.log("USB", "permission result granted=" + granted);
                    if (granted) {
                        manager.connectUsb(d);
                    } else {
                        // Denied devices are remembered by device name; the detach branch removes
                        // the name, so unplugging and re-plugging the device allows a new request.
                        deniedDevices.add(d.getDeviceName());
                        manager.statusSink.openTable(TuneUtil.getStringOrFallback(
                                manager.dashActivity, 690), true);
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    DiagnosticLog.log("USB", "device attached (broadcast)");
                    final UsbDevice attached =
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Re-plugging the device of a pending request clears the pending flag
                    if (attached != null && manager.pendingDevice != null
                            && attached.getDeviceName().equals(manager.pendingDevice.getDeviceName())) {
                        // Only the flag is cleared here and pendingDevice stays set, so a later
                        // permission answer fails the wasPending check and is ignored.
                        manager.permissionPending = false;
                    }
                    // The device is passed on even when the extra is missing, so onUsbAttached
                    // receives null in that case.
                    manager.onUsbAttached(attached, true);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    final UsbDevice gone =
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    final String goneName = gone == null ? null : gone.getDeviceName();
                    // Vendor and product ids are logged as four-digit upper-case hex; for example,
                    // 1027 and 24577 give 0403:6001.
                    DiagnosticLog.log("USB", "device detached" + (gone == null ? ""
                            : String.format(Locale.US, " %04X:%04X",
                            gone.getVendorId(), gone.getProductId())));
                    if (goneName != null) deniedDevices.remove(goneName);
                    // Drop a pending request that sits on the detached device
                    if (goneName != null && manager.pendingDevice != null
                            && goneName.equals(manager.pendingDevice.getDeviceName())) {
                        manager.permissionPending = false;
                        manager.pendingDevice = null;
                    }
                    // Only the detach of the device named in linkState.pageName resets the link;
                    // other devices leaving do not touch it.
                    if (goneName != null && goneName.equals(linkState.pageName)) {
                        // The linked device went away: reset the link state
                        manager.resetLinkState();
                    }
                }
                break;
            }
            default: {
                // Guard against third party broadcast.
                ListenerRegistry registry = (ListenerRegistry) owner;
                // We check if the broadcast was received from our particular application. Else, ignore it.
                if (!ctx.getPackageName().equals(intent.getStringExtra("package.name"))) {
                    registry.logger.log(
                            "ListenerRegistryBroadcastReceiver received broadcast for third party app: %s",
                            intent.getStringExtra("package.name"));
                    return;
                }

                // Debugging check, to make sure we received the correct extras.
                registry.logger.log("List of extras in received intent:");
                for (String key : intent.getExtras().keySet()) {
                    registry.logger.log("Key: %s; value: %s", key, intent.getExtras().get(key));
                }

                // Debugging check, to make sure we received the correct extras.
                registry.logger.log("List of extras in received intent needed by fromUpdateIntent:");
                registry.logger.log(
                        "Key: %s; value: %s", "install.status", intent.getIntExtra("install.status", 0));
                registry.logger.log(
                        "Key: %s; value: %s", "error.code", intent.getIntExtra("error.code", 0));
                // Missing extras default to 0, so an intent without install.status leads to no
                // listener update below.
                int installStatus = intent.getIntExtra("install.status", 0);
                long bytesDownloaded = intent.getLongExtra("bytes.downloaded", 0L);
                long totalBytesToDownload = intent.getLongExtra("total.bytes.to.download", 0L);
                int errorCode = intent.getIntExtra("error.code", 0);
                String packageName = intent.getStringExtra("package.name");
                InstallState state = new InstallState(installStatus, bytesDownloaded,
                        totalBytesToDownload, errorCode, packageName);
                registry.logger.log("ListenerRegistryBroadcastReceiver.onReceive: %s", state);

                synchronized (registry) {
                    // The loop runs over a copy of the listeners, so adding or removing a listener
                    // during postUpdate does not disturb it; the lock on the registry is held for
                    // the whole pass.
                    for (ValueHolder watchdog : new HashSet<ValueHolder>(registry.listeners)) {
                        // Maps the install status to the listener's state
                        int status = state.installStatus;
                        // Status 11 posts code 4, statuses 1 and 2 post code 3, statuses 5 and 6
                        // post code 0, and every other status is skipped; the second argument is
                        // always 0.
                        if (status == 11) {
                            watchdog.value.postUpdate(4, 0);
                            continue;
                        }
                        if (status != 1 && status != 2) {
                            if (status != 5 && status != 6) {
                                continue;
                            }
                            watchdog.value.postUpdate(0, 0);
                            continue;
                        }
                        watchdog.value.postUpdate(3, 0);
                    }
                }
            }
        }
    }
}
