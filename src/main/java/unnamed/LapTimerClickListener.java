/*
 * Handles clicks on two LapTimerActivity buttons, with the constructor's action number choosing
 * the behaviour. Action 0 checks the Bluetooth permission and reads any saved device id. It then
 * filters the bonded devices into name and address pairs and shows a picker dialog whose item taps
 * go to SessionPickListener with that same list. Any other action toggles the lapLog preference,
 * unless LapTimer2 reports an active session, then relabels lapLogButton and may ask for storage
 * permission. Both paths only start dialogs, permission requests or preference writes; the click
 * itself returns at once.
 */
package unnamed;

import android.content.Context;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;

import cc.mibevo.dashforge.LapTimerActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

// View.OnClickListener for LapTimerActivity.
public final class LapTimerClickListener implements View.OnClickListener {
    public final int action;
    public final LapTimerActivity activity;
    public LapTimerClickListener(LapTimerActivity lapTimerActivity, int i) {
        this.action = i;
        this.activity = lapTimerActivity;
    }
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                LapTimerActivity lapTimerActivity = this.activity;
                // Without the permission, only the request is made and nothing else happens; the
                // user has to tap again after granting it.
                if (!PermissionHelper.hasBluetooth(lapTimerActivity)) {
                    PermissionHelper.ensureBluetooth(lapTimerActivity);
                    return;
                }
                String string = null;
                UUID uuid = GpsStreamReader.serialPortUuid;
                SharedPreferences dashPrefs = DashPrefs.dashPrefs(lapTimerActivity);
                String string2 = dashPrefs.getString("type", null);
                // The saved id is read only when the stored type is "bt". With any other type,
                // string stays null and no bonded device is left out.
                if ("bt".equals(string2)) {
                    string = lapTimerActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("id", null);
                }
                ArrayList pairedDevices = new ArrayList();
                // Any failure while listing is logged by exception class name only. The devices
                // gathered before it are kept, and the dialog is still shown.
                try {
                    if (PermissionHelper.hasBluetooth(lapTimerActivity)) {
                        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (defaultAdapter != null) {
                            for (BluetoothDevice bluetoothDevice : defaultAdapter.getBondedDevices()) {
                                String name = bluetoothDevice.getName();
                                String addr = bluetoothDevice.getAddress();
                                // equalsIgnoreCase returns false for a null argument, so with no
                                // saved id this test never skips a device.
                                if (addr != null && addr.equalsIgnoreCase(string)) {
                                    // The device that is already saved is left out of the list.
                                    continue;
                                }
                                String str = "";
                                String currentNameLower = name == null ? "" : name.toLowerCase(Locale.US);
                                // Devices whose lowercased name contains obd, elm327, vlink or
                                // vgate are dropped. Unnamed devices always pass this test because
                                // their lowercased name is the empty string.
                                if (!currentNameLower.contains("obd") && !currentNameLower.contains("elm327") && !currentNameLower.contains("vlink") && !currentNameLower.contains("vgate")) {
                                    // A missing or empty name becomes "Device …" followed by the
                                    // last five characters of the address. An address shorter than
                                    // five characters leaves just "Device …".
                                    if (name == null || name.isEmpty()) {
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("Device …");
                                        String addr2 = bluetoothDevice.getAddress();
                                        if (addr2 != null && addr2.length() >= 5) {
                                            str = addr2.substring(addr2.length() - 5);
                                        }
                                        sb.append(str);
                                        name = sb.toString();
                                    }
                                    // Each entry is {display name, address}. SessionPickListener
                                    // receives this list, so dialog item i + 1 corresponds to list
                                    // entry i.
                                    pairedDevices.add(new String[]{name, bluetoothDevice.getAddress()});
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                    DiagnosticLog.log("EXTGPS", "paired list: " + th.getClass().getSimpleName());
                }
                // Slot 0 holds a fixed extra item ahead of the devices. With no devices the array
                // has length 1 and the dialog shows only that item.
                String[] strArr = new String[pairedDevices.size() + 1];
                strArr[0] = TuneUtil.getStringOrFallback(lapTimerActivity, 1690);
                for (int i = 0; i < pairedDevices.size(); i++) {
                    strArr[i + 1] = ((String[]) pairedDevices.get(i))[0];
                }
                // The dialog is shown even when no device qualified. In that case a long toast is
                // shown on top of it as well.
                new AlertDialog.Builder(lapTimerActivity).setTitle(TuneUtil.getStringOrFallback(lapTimerActivity, 1691)).setItems(strArr, new SessionPickListener(lapTimerActivity, pairedDevices, 0)).setNegativeButton(TuneUtil.getStringOrFallback(lapTimerActivity, 11), (DialogInterface.OnClickListener) null).show();
                if (pairedDevices.isEmpty()) {
                    lapTimerActivity.showLongToast(TuneUtil.getStringOrFallback(lapTimerActivity, 1692));
                    return;
                }
                return;
            default:
                // While LapTimer2 is active, the toggle is refused with a toast and the preference
                // is left unchanged.
                if (LapTimer2.instance.isActive()) {
                    this.activity.showLongToast(TuneUtil.getStringOrFallback(this.activity, 1629));
                    return;
                }
                boolean isLogLaps = this.activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("lapLog", false);
                // Writes the inverse of the value read just before, so each tap flips lapLog
                // between true and false.
                this.activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("lapLog", !isLogLaps).apply();
                SharedPreferences dashPrefs2 = DashPrefs.dashPrefs(this.activity);
                this.activity.lapLogButton.setText(TuneUtil.getStringOrFallback(this.activity, dashPrefs2.getBoolean("lapLog", false) ? 1661 : 1662));
                // Storage permission is requested only when logging was just switched on, the API
                // level is 29 or lower, and the check is not PERMISSION_GRANTED (0). Request code
                // 92 is what the activity's permission-result callback receives.
                if (!isLogLaps && Build.VERSION.SDK_INT <= 29 && this.activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    this.activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 92);
                    return;
                }
                return;
        }
    }
}
