/*
 * Writes to a USB serial connection's write endpoint through bulk transfers, each with a 2000 ms
 * timeout. It loops until every requested byte is sent. IOExceptions are rethrown unchecked
 * through sneakyThrow because these overrides declare none.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public final class UsbOutputStream extends OutputStream {
    public final UsbSerialConnection connection;

    public UsbOutputStream(UsbSerialConnection usbSerialConnection) {
        this.connection = usbSerialConnection;
    }

    @Override // java.io.OutputStream
    public final void write(int i) {
        // A single byte goes through the array path.
        write(new byte[]{(byte) i}, 0, 1);
    }

    @Override // java.io.OutputStream
    public final void write(byte[] bArr, int i, int i2) {
        try {
            // Copies the requested slice so offsets below start at 0 within it.
            if (i != 0 || i2 != bArr.length) {
                bArr = Arrays.copyOfRange(bArr, i, i + i2);
            }
            int i3 = 0;
            while (i3 < i2) {
                // After a partial transfer the rest is copied out. For example, with 100 bytes and
                // a first transfer of 64, bytes 64–99 are copied and 36 are requested.
                byte[] bArrCopyOfRange = i3 == 0 ? bArr : Arrays.copyOfRange(bArr, i3, i2);
                if (this.connection.closed) {
                    DatabaseMapper.throwIOException("usb closed");
                    break;
                }
                UsbSerialConnection usbSerialConnection = this.connection;
                int iBulkTransferLocked = usbSerialConnection.bulkTransferLocked(usbSerialConnection.writeEndpoint, bArrCopyOfRange, i2 - i3, 2000);
                // A count of zero or less is a failure; the message tells a closed connection
                // apart from other errors.
                if (iBulkTransferLocked <= 0) {
                    throw new IOException(!this.connection.closed ? "usb write failed" : "usb closed");
                }
                i3 += iBulkTransferLocked;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it on the signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
