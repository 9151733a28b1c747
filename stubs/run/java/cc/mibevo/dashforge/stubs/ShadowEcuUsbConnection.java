/*
 * Shadow of UsbDeviceConnection for the USB side of the ECU stand-in (EcuStandIn.installUsb):
 * bulk transfers to an OUT endpoint go to the stand-in's protocol engine, and bulk transfers from
 * an IN endpoint return what it answered, waiting up to the transfer's timeout. Robolectric's own
 * shadow keeps claiming interfaces and control transfers (line coding). Registered for every run
 * in src/test/resources/robolectric.properties.
 */
package cc.mibevo.dashforge.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowEcuUsbConnection extends ShadowUsbDeviceConnection {
    /** Bytes from the app to the stand-in and back; set while the stand-in's USB device is attached. */
    static volatile Pipe toEcu, toApp;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Pipe out = toEcu, in = toApp;
        if (out == null || in == null) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            out.write(buffer, offset, length);
            return length;
        }
        try {
            return in.read(buffer, offset, length, timeout);
        } catch (InterruptedException e) {
            return -1;
        }
    }

    /** A byte pipe between two threads whose reads wait at most a given time. */
    static final class Pipe {
        private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        private byte[] rest;
        private int restAt;

        void write(byte[] b, int off, int len) {
            if (len > 0) chunks.add(Arrays.copyOfRange(b, off, off + len));
        }

        /** Up to len bytes; 0 when none came within timeoutMs. */
        synchronized int read(byte[] b, int off, int len, long timeoutMs) throws InterruptedException {
            if (rest == null || restAt == rest.length) {
                rest = chunks.poll(timeoutMs, TimeUnit.MILLISECONDS);
                restAt = 0;
                if (rest == null) return 0;
            }
            int n = Math.min(len, rest.length - restAt);
            System.arraycopy(rest, restAt, b, off, n);
            restAt += n;
            return n;
        }

        /** The stand-in's end: reads block until bytes come. */
        InputStream input() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    read(one, 0, 1);
                    return one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    try {
                        int n;
                        while ((n = Pipe.this.read(b, off, len, 1000)) == 0) { }
                        return n;
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            };
        }

        OutputStream output() {
            return new OutputStream() {
                @Override
                public void write(int b) {
                    Pipe.this.write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    Pipe.this.write(b, off, len);
                }
            };
        }
    }
}
