/*
 * Opens a Bluetooth Classic socket to one address and wraps it in an SppTransport data stream.
 * getSource checks the adapter and cancels discovery. It then connects through the SPP service
 * record, falling back to reflection channel 1 unless cancelled is set. While connecting, the
 * socket in progress is published in the volatile socket field, which is cleared in finally.
 * Checked exceptions are rethrown unchanged without being declared.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

// Bluetooth Classic (SPP) connection: first via the SPP service record, then via
// RFCOMM channel 1 through reflection.
public final class BluetoothConnector implements TuneSource {

    public final BluetoothAdapter adapter;
    public final String address;
    public final String deviceName;
    // when set, a failed first attempt is not retried
    public volatile boolean cancelled;

    public BluetoothConnector(BluetoothAdapter adapter, String address,
                       String deviceName) {
        this.adapter = adapter;
        this.address = address;
        this.deviceName = deviceName;
    }

    // socket currently being connected; null once connecting has finished
    public volatile BluetoothSocket socket;

    @Override
    public final DataStream getSource() {
        try {
            BluetoothAdapter btAdapter = adapter;
            if (btAdapter == null) {
                DiagnosticLog.log("BT", "no Bluetooth adapter on this device");
                DatabaseMapper.throwIOException("no Bluetooth adapter");
                return null;
            }
            if (!btAdapter.isEnabled()) {
                DiagnosticLog.log("BT", "adapter is OFF");
                DatabaseMapper.throwIOException("Bluetooth is off");
                return null;
            }
            BluetoothDevice device = btAdapter.getRemoteDevice(address);
            // bond state, for the log only
            int bondState = -1;
            try {
                bondState = device.getBondState();
            } catch (Throwable ignored) {
            }
            String mac = address;
            // Only the last five characters of the address go into the log. For example,
            // "AA:BB:CC:DD:EE:FF" logs "EE:FF". A null or shorter address logs an empty string.
            String tail = mac != null && mac.length() >= 5 ? mac.substring(mac.length() - 5) : "";
            Utils.logAppend(new StringBuilder("connect '").append(deviceName).append("' (…")
                    .append(tail).append(") bond="),
                    bondState == 12 ? "BONDED" : bondState == 11 ? "BONDING" : bondState == 10 ? "NOT-PAIRED" : Utils.concatIntStrStr(bondState, "unknown(", ")"),
                    "BT");
            try {
                // A running discovery scan slows connect(), so it is stopped first. Any failure
                // here is ignored.
                btAdapter.cancelDiscovery();
            } catch (Throwable ignored) {
            }
            BluetoothSocket socket = null;
            try {
                // 1) Standard: via service record (SPP UUID).
                Exception serviceRecordError = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SppTransport.SPP_UUID);
                    // The socket is published before the blocking connect(), so other code reading
                    // the field meanwhile sees this socket. The cancelled check right after aborts
                    // before connecting.
                    this.socket = socket;
                    if (cancelled) throw new IOException("cancelled");
                    socket.connect();
                    DiagnosticLog.log("BT", "connected via SPP service record");
                } catch (Exception e) {
                    // Every exception lands here, including the "cancelled" IOException thrown
                    // just above.
                    serviceRecordError = e;
                }
                if (serviceRecordError != null) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Throwable ignored) {
                        }
                    }
                    // When cancelled, the first error is rethrown and the channel-1 fallback is
                    // not tried.
                    if (cancelled) throw serviceRecordError;
                    DiagnosticLog.log("BT", "SPP service-record connect failed (" + serviceRecordError.getMessage() + ") — trying channel-1 fallback");
                    // 2) Fallback: hidden RFCOMM channel 1 via reflection.
                    socket = (BluetoothSocket) device.getClass()
                            .getMethod("createRfcommSocket", int.class)
                            .invoke(device, 1);
                    this.socket = socket;
                    try {
                        socket.connect();
                    } catch (Exception channel1Error) {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Throwable ignored) {
                            }
                        }
                        // The caller sees the fallback's own error, not the service-record error.
                        throw channel1Error;
                    }
                    DiagnosticLog.log("BT", "connected via channel-1 reflection fallback");
                }
            } finally {
                // Runs on both success and failure, so the field is always null once getSource
                // returns or throws.
                this.socket = null;
            }
            return new SppTransport(socket);
        } catch (Throwable thrown) {
            // sneakyThrow throws by itself, so this throw statement is never reached. IOException
            // and other checked exceptions reach the caller unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final String getName() {
        return "BT " + deviceName;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so any Throwable passes through as it is.
        throw (T) thrown;
    }

}
