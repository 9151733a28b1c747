/*
 * Plain holder pairing a UsbDevice with a display label (empty by default), device name, serial
 * number and connected flag.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

public final class UsbDeviceInfo {
    public UsbDevice device;
    public String label = "";
    public String deviceName;
    public String serialNumber;
    public boolean connected;
}
