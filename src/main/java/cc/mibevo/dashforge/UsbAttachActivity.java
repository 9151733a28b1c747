package cc.mibevo.dashforge;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import unnamed.DiagnosticLog;
import unnamed.Utils;

/**
 * Launch target for the USB attach intent: hands the attached device to the running dashboard,
 * or starts the dashboard with it. Shows nothing and finishes right away.
 */
public class UsbAttachActivity extends Activity {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent == null || !UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            finish(); // not an attach intent
            return;
        }
        // May be null. The running dashboard receives it as is; a new launch copies it only when
        // present.
        final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        final DashActivity running = DashActivity.current();
        if (running != null) {
            DiagnosticLog.log("USB", "attach launch handed to the running dashboard");
            running.linkManager.onUsbAttached(device, false);
        } else {
            // no dashboard running: start one with the attach intent
            final Intent launch = new Intent(this, DashActivity.class)
                    .setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (device != null) launch.putExtra(UsbManager.EXTRA_DEVICE, device);
            try {
                // A failed start is logged, and finish still runs below.
                startActivity(launch);
            } catch (final Throwable t) {
                Utils.logWithError("couldn't start the dashboard: ", "USB", t);
            }
        }
        // Runs on every path, so this activity never stays on screen.
        finish();
    }
}
