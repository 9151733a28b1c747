/*
 * Wraps a connected BluetoothSocket as a DataStream. IOExceptions from getting the socket's
 * streams are rethrown unchecked as IllegalStateException, so callers see them without declaring
 * IOException. close instead swallows them, so closing a broken socket does not fail.
 */
package unnamed;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** The data stream of a connected Bluetooth serial-port (SPP) socket. */
public final class SppTransport implements DataStream {
    /** The Serial Port Profile's service UUID. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final BluetoothSocket socket;

    public SppTransport(BluetoothSocket socket) {
        this.socket = socket;
    }

    @Override
    public final InputStream openInput() {
        try {
            return socket.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final OutputStream openOutput() {
        try {
            return socket.getOutputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void close() {
        try {
            // Closing the socket also ends any blocked read or write on its streams.
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
