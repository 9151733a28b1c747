/*
 * Opens a USB serial adapter, picks a bulk endpoint pair, configures the line for the detected
 * chip family, and exposes the link as one InputStream and one OutputStream. The constructor scans
 * the interfaces and claims the chosen one. It then runs an FTDI, CH340, CP210x or CDC ACM set-up,
 * depending on vendor and product ids. Incoming data goes through bulkTransferLocked into scratch,
 * then through appendBuffer into buffer, where readPos and bufferEnd bound the unread bytes under
 * bufferLock. Transfers and close share lock, so the device is released only when no transfer is
 * running.
 */
package unnamed;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class UsbSerialConnection implements DataStream {
    public final UsbDeviceConnection connection;
    public final UsbInterface iface;
    public final UsbEndpoint readEndpoint;
    public final UsbEndpoint writeEndpoint;
    /**
     * The read endpoint's max packet size, or 64 when it reports none. It sets the size of scratch
     * and the FTDI packet stride in fillReadBuffer.
     */
    public final int packetSize;
    /**
     * Room for sixteen packets, e.g. 1024 bytes when packetSize is 64; each bulk read asks for the
     * full array.
     */
    public final byte[] scratch;
    public final boolean ftdi;
    /**
     * Volatile because close sets it without holding lock, while transfers read it under lock.
     */
    public volatile boolean closed;
    /**
     * Set by releaseDevice, so the interface and connection are released at most once.
     */
    public boolean released;

    /**
     * Unread bytes are buffer[readPos..bufferEnd), with 0 <= readPos <= bufferEnd <= 8192, guarded
     * by bufferLock.
     */
    public final byte[] buffer = new byte[8192];
    public int bufferEnd;
    public int readPos;
    public final Object bufferLock = new Object();

    public final ReentrantLock lock = new ReentrantLock();

    public final UsbInputStream inputStream = new UsbInputStream(this);
    public final UsbOutputStream outputStream = new UsbOutputStream(this);

    public UsbSerialConnection(UsbManager usbManager, UsbDevice device, int baudRate) throws IOException {
        // FTDI is identified by vendor id alone, and every such device takes the FTDI set-up
        // branch below.
        ftdi = device.getVendorId() == 0x0403;
        // The descriptor text records ids, interface classes and endpoint kinds. It is logged, and
        // it is put into the exception when no bulk pair is found.
        StringBuilder descriptor = new StringBuilder();
        descriptor.append("vid=").append(String.format(Locale.US, "0x%04X", device.getVendorId()));
        descriptor.append(" pid=").append(String.format(Locale.US, "0x%04X", device.getProductId()));
        descriptor.append(" ifaces=").append(device.getInterfaceCount());

        UsbInterface chosen = null;
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // Index of the last communications-class interface seen; the CDC branch sends its class
        // requests to it.
        int comm = -1;
        boolean dataIf = false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            descriptor.append(" | if").append(i).append(" cls=").append(intf.getInterfaceClass()).append(" ep:");
            UsbEndpoint bulkIn = null;
            UsbEndpoint bulkOut = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                boolean bulk = ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK;
                boolean epIn = ep.getDirection() == UsbConstants.USB_DIR_IN;
                String kind = bulk ? "B" : (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT ? "I" : "?");
                descriptor.append(kind).append(epIn ? "in " : "out ");
                if (bulk) {
                    if (epIn) bulkIn = ep;
                    else bulkOut = ep;
                }
            }
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) comm = i;
            boolean cdcData = intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA;
            // Prefer a CDC data interface over any other interface with a bulk pair
            if (bulkIn != null && bulkOut != null) {
                // The first interface with a bulk in/out pair is taken, and a later CDC data
                // interface replaces it once. Example: with a vendor interface at 0 and a CDC data
                // interface at 1, interface 1 is used.
                if (chosen == null || (cdcData && !dataIf)) {
                    chosen = intf;
                    in = bulkIn;
                    out = bulkOut;
                    dataIf = cdcData;
                }
            }
        }

        DiagnosticLog.log("USB", "descriptor " + descriptor + (ftdi ? " [FTDI]" : " [CDC/other]"));
        String note = chipNote(device);
        if (note != null) DiagnosticLog.log("USB", note + " adapter: this chip needs its own set-up the app doesn't do yet — it may stay at its default baud (comms-19)");

        String chip = chipName(device);
        // Checked after logging, so the descriptor appears in the log even when opening fails.
        if (chosen == null || in == null || out == null) {
            throw new IOException("no bulk serial interface — " + descriptor);
        }
        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) throw new IOException("openDevice failed");
        // Claimed with force set, which lets Android detach a kernel driver. On failure the
        // connection is closed before throwing.
        if (!conn.claimInterface(chosen, true)) {
            conn.close();
            throw new IOException("claimInterface failed");
        }

        connection = conn;
        iface = chosen;
        readEndpoint = in;
        writeEndpoint = out;
        packetSize = readEndpoint.getMaxPacketSize() > 0 ? readEndpoint.getMaxPacketSize() : 64;
        scratch = new byte[packetSize * 16];

        // Six vendor requests are sent in a fixed order. Only the baud request differs, with one
        // value for 9600 and another for every other rate, which is why the log reports 115200 for
        // any rate but 9600.
        if (ftdi) {
            vendorWrite(0x00, 0x0000);
            vendorWrite(0x03, baudRate == 9600 ? 0x4138 : 0x001A);
            vendorWrite(0x04, 0x0008);
            vendorWrite(0x02, 0x0000);
            vendorWrite(0x01, 0x0303);
            vendorWrite(0x09, 0x0002);
            Utils.logAppendIntText(new StringBuilder("FTDI configured "), baudRate == 9600 ? 9600 : 115200, " 8N1", "USB");
        } else if (chip != null && chip.startsWith("CH340")) {
            // CH340 vendor init sequence
            byte[] probe = new byte[2];
            // Reads two bytes. The first byte is logged as the version only when the transfer
            // returned at least two bytes.
            int version = conn.controlTransfer(0xC0, 0x5F, 0, 0, probe, 2, 2000);
            int ws = probe[0] & 0xFF;
            int init = controlWrite(0xA1, 0, 0);
            // The baud rate is written twice, once before and once after the register writes
            // between them.
            setBaudRate(baudRate);
            conn.controlTransfer(0xC0, 0x95, 0x2518, 0, probe, 2, 2000);
            controlWrite(0x9A, 0x2518, 0x00C3);
            conn.controlTransfer(0xC0, 0x95, 0x0706, 0, probe, 2, 2000);
            controlWrite(0xA1, 0x501F, 0xD90A);
            setBaudRate(baudRate);
            controlWrite(0xA4, 0xFFBF, 0);
            conn.controlTransfer(0xC0, 0x95, 0x0706, 0, probe, 2, 2000);
            DiagnosticLog.log("USB", "CH340 configured " + baudRate + " 8N1"
                    + " (version " + (version >= 2 ? String.format(Locale.US, "%02X", ws) : "?")
                    + ", init " + init + ", RTS only)"
                    + " — first version of CH340 support: tell support if the ECU doesn't answer");
        } else if (chip != null && chip.startsWith("CP210x")) {
            // CP210x requests use the claimed interface's id as their index.
            int port = iface.getId();
            int enable = conn.controlTransfer(0x41, 0x00, 0x0001, port, null, 0, 2000);
            // Baud is sent little endian: e.g. 115200 = 0x0001C200 gives bytes 00 C2 01 00.
            byte[] baudBytes = new byte[]{
                    (byte) baudRate, (byte) (baudRate >> 8),
                    (byte) (baudRate >> 16), (byte) (baudRate >> 24)};
            int baud = conn.controlTransfer(0x41, 0x1E, 0x0000, port, baudBytes, 4, 2000);
            int line = conn.controlTransfer(0x41, 0x03, 0x0800, port, null, 0, 2000);
            int lines = conn.controlTransfer(0x41, 0x07, 0x0302, port, null, 0, 2000);
            Utils.logAppendIntText(new StringBuilder("CP210x configured ").append(baudRate)
                    .append(" 8N1 (enable ").append(enable).append(", baud ").append(baud)
                    .append(", line ").append(line).append(", lines "), lines,
                    ", RTS only) — first version of CP210x support: tell support if the ECU doesn't answer",
                    "USB");
        } else {
            // CDC ACM: line coding is baud (little endian), 1 stop bit, no parity, 8 data bits
            if (comm < 0) comm = 0;
            byte[] line = new byte[] {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    0x00, 0x00, 0x08};
            // Class request 0x20 is CDC SET_LINE_CODING with the 7-byte structure above; e.g.
            // 115200 gives 00 C2 01 00 00 00 08.
            int lineRet = conn.controlTransfer(0x21, 0x20, 0, comm, line, line.length, 2000);
            int vid = device.getVendorId();
            boolean rtsOnly = vid == 0x2341
                    || vid == 0x2A03
                    || (vid == 0x1A86 && device.getProductId() == 0x55D4);
            // In CDC SET_CONTROL_LINE_STATE, bit 0 is DTR and bit 1 is RTS. The listed devices get
            // RTS only (0x2); all others get both (0x3).
            int ctrl = conn.controlTransfer(0x21, 0x22, rtsOnly ? 0x2 : 0x3, comm, null, 0, 2000);
            Utils.logAppendTwo(new StringBuilder("CDC configured ").append(baudRate).append(" 8N1 (commIf=")
                    .append(comm).append(" lineCoding=").append(lineRet).append(" ctrlLine=").append(ctrl),
                    rtsOnly ? ", RTS only — no DTR reset" : "", ")", "USB");
        }
    }

    /**
     * True when a single interface has both a bulk IN and a bulk OUT endpoint. Any exception while
     * reading the descriptor gives false.
     */
    public static boolean hasBulkPair(UsbDevice device) {
        try {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                boolean in = false;
                boolean out = false;
                for (int e = 0; e < intf.getEndpointCount(); e++) {
                    UsbEndpoint ep = intf.getEndpoint(e);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = true;
                        else out = true;
                    }
                }
                if (in && out) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Checks run in order. The two id matches accept before the bulk-pair test, then any
     * mass-storage, HID or hub interface rejects. Next, a CDC interface or a COMM device class
     * accepts. Otherwise only a vendor-specific interface from one of four listed vendor ids is
     * accepted.
     */
    public static boolean isSupportedSerial(UsbDevice device) {
        if (device.getVendorId() == 0x0403) return true;
        if (device.getVendorId() == 0x0483 && device.getProductId() == 0x5740) return true;
        if (!hasBulkPair(device)) return false;
        boolean sawVendorClass = device.getDeviceClass() == UsbConstants.USB_CLASS_COMM;
        boolean sawCdc = false;
        boolean sawVendorSpecific = false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            int cls = device.getInterface(i).getInterfaceClass();
            if (cls == UsbConstants.USB_CLASS_MASS_STORAGE
                    || cls == UsbConstants.USB_CLASS_HID
                    || cls == UsbConstants.USB_CLASS_HUB) {
                return false;
            }
            if (cls == UsbConstants.USB_CLASS_COMM || cls == UsbConstants.USB_CLASS_CDC_DATA) sawCdc = true;
            if (cls == UsbConstants.USB_CLASS_VENDOR_SPEC) sawVendorSpecific = true;
        }
        if (sawCdc || sawVendorClass) return true;
        int vid = device.getVendorId();
        return sawVendorSpecific && (vid == 0x1A86 || vid == 0x10C4 || vid == 0x067B || vid == 0x2341);
    }

    /**
     * Returns a note only for vendor id 0x067B, otherwise null; the constructor logs the note and
     * still continues.
     */
    public static String chipNote(UsbDevice device) {
        int v = device.getVendorId();
        int p = device.getProductId();
        if (v == 0x067B) return String.format(Locale.US, "PL2303 (%04X:%04X)", v, p);
        return null;
    }

    /**
     * Returns a name starting with "CH340" or "CP210x" for the listed id pairs, which picks the
     * constructor's set-up branch, or null, which leads to CDC ACM handling.
     */
    public static String chipName(UsbDevice device) {
        int v = device.getVendorId();
        int p = device.getProductId();
        String id = String.format(Locale.US, " (%04X:%04X)", v, p);
        if (v == 0x1A86 && (p == 0x7523 || p == 0x5523 || p == 0x7522)) return "CH340" + id;
        if (v == 0x10C4 && (p == 0xEA60 || p == 0xEA70 || p == 0xEA71)) return "CP210x" + id;
        return null;
    }

    @Override
    public final InputStream openInput() {
        return inputStream;
    }

    @Override
    public final OutputStream openOutput() {
        return outputStream;
    }

    /**
     * Unread bytes are first moved to the front of buffer, then new data is appended; bytes beyond
     * the free space are dropped. Example: with readPos 100 and bufferEnd 8192, the 8092 unread
     * bytes move to 0, leaving 100 bytes of room.
     */
    public final void appendBuffer(byte[] data, int offset, int length) {
        synchronized (bufferLock) {
            if (readPos > 0) {
                System.arraycopy(buffer, readPos, buffer, 0, bufferEnd - readPos);
                bufferEnd -= readPos;
                readPos = 0;
            }
            int space = buffer.length - bufferEnd;
            if (length > space) length = space;
            System.arraycopy(data, offset, buffer, bufferEnd, length);
            bufferEnd += length;
        }
    }

    @Override
    public final void close() {
        // Set before taking the lock, so a transfer that holds lock releases the device itself
        // when it returns.
        closed = true;
        boolean free;
        try {
            // Waits up to 250 ms; if the lock is not obtained, release is left to the transfer
            // holding it. An interrupt falls back to one immediate attempt and restores the
            // thread's interrupt flag.
            free = lock.tryLock(250, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            free = lock.tryLock();
            Thread.currentThread().interrupt();
        }
        if (free) {
            try {
                releaseDevice();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Callers in this class hold lock. released makes repeat calls return at once, and failures of
     * either call are ignored so closing still proceeds.
     */
    public final void releaseDevice() {
        UsbDeviceConnection conn = connection;
        if (released) return;
        released = true;
        try { conn.releaseInterface(iface); } catch (Throwable ignored) {}
        try { conn.close(); } catch (Throwable ignored) {}
    }

    /**
     * Holds lock across the transfer, so close cannot release the device mid-transfer. Once closed
     * it returns -1 without transferring; otherwise it returns the bulkTransfer result, which is
     * negative on error.
     */
    public final int bulkTransferLocked(UsbEndpoint endpoint, byte[] data, int length, int timeoutMs) {
        lock.lock();
        try {
            if (closed) {
                releaseDevice();
                return -1;
            }
            int n = connection.bulkTransfer(endpoint, data, length, timeoutMs);
            if (closed) releaseDevice();
            return n;
        } finally {
            lock.unlock();
        }
    }

    public final int controlWrite(int request, int value, int index) {
        // Request type 0x40 is a host-to-device vendor request with no data stage and a 2-second
        // timeout.
        return connection.controlTransfer(0x40, request, value, index, null, 0, 2000);
    }

    public final void setBaudRate(int baudRate) {
        // Divides 1532620800 by the rate, then shifts the divisor right by 3 and lowers clockBits
        // until it is at most 0xFFF0 or clockBits reaches 0. Example: 115200 gives divisor 13304
        // and clockBits 3, raw 0xCC08, so baudHigh is 0xCC83 and baudLow is 0x08. 9600 gives
        // 159648, shifted to 19956 with clockBits 2, raw 0xB20C, so 0xB282 and 0x0C. A rate of 0
        // throws ArithmeticException.
        long divisor = 1532620800L / baudRate;
        long clockBits = 3;
        while (divisor > 0xFFF0 && clockBits > 0) {
            divisor = divisor >> 3;
            clockBits--;
        }
        long rawBaud = 0x10000 - divisor;
        int baudHigh = (int) ((rawBaud & 0xFF00) | clockBits | 0x80);
        int baudLow = (int) (rawBaud & 0xFF);
        controlWrite(0x9A, 0x1312, baudHigh);
        controlWrite(0x9A, 0x0F2C, baudLow);
    }

    /**
     * Same request type as controlWrite, but with the index fixed at 0.
     */
    public final void vendorWrite(int request, int value) {
        connection.controlTransfer(0x40, request, value, 0, null, 0, 2000);
    }

    // FTDI reads carry two leading bytes in every packet; those are skipped.
    public final void fillReadBuffer(int timeoutMs) {
        // A non-positive result from a timeout, an error or a closed connection appends nothing.
        int requested = scratch.length;
        int n = bulkTransferLocked(readEndpoint, scratch, requested, timeoutMs);
        if (n <= 0) return;
        if (!ftdi) {
            appendBuffer(scratch, 0, n);
            return;
        }
        // FTDI results are split into packetSize chunks, and each chunk's first two bytes are
        // skipped. Example: packetSize 64 and n 130 give chunks of 64, 64 and 2, appending 62 + 62
        // bytes; the last chunk carries no data.
        if (n <= 2) return;
        int offset = 0;
        while (offset < n) {
            int chunk = Math.min(packetSize, n - offset);
            if (chunk > 2) appendBuffer(scratch, offset + 2, chunk - 2);
            offset += chunk;
        }
    }
}
