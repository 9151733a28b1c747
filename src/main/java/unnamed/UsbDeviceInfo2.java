package unnamed;

import android.hardware.usb.UsbDevice;

/** Holds an attached USB device and its details. */
public final class UsbDeviceInfo2 {
    public UsbDevice device;
    public String manufacturer;
    public String productName;
    public boolean permissionGranted;
    public boolean open;
}
