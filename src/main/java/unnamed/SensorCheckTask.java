/*
 * Runs a background probe for one profile key. It looks up the profile's table fields for one
 * named field, converts that field's page number into the page's identity byte, and sends a read
 * request to the connection. A tagged or read callback handles the reply. Each path that cannot
 * send clears a shared ready flag instead: PermissionHelper.ready in mode 0, CacheState.flagReady
 * otherwise. Mode 0 also loads two include lists before sending. The other mode gathers sensor
 * channel addresses and checks that the connection and signature are still current.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Background probe for one profile: mode 0 reads the "mapType1" bits field,
 * any other mode reads the "oilpress_in" field together with the sensor
 * channel addresses.
 */
public final class SensorCheckTask implements Runnable {
    public final int mode;
    public final Context context;
    public final String key;
    public final EcuConnection target;
    public SensorCheckTask(Context context, String key, EcuConnection target, int which) {
        this.mode = which;
        this.context = context;
        this.key = key;
        this.target = target;
    }
    @Override public final void run() {
        switch (mode) {
        case 0: try {
            LabeledValue resolved = SignatureVerifier.resolveDescriptor(context, key);
            List tables =
                    ConfigValues.getTableList(context, key);
            PacketField engineState = null;
            if (tables != null) {
                ArrayList fields = (ArrayList) tables;
                int fc = fields.size();
                for (int fi = 0; fi < fc; fi++) {
                    PacketField field = (PacketField) fields.get(fi);
                    // Takes the first field named "mapType1" whose unit is "bits".
                    if ("mapType1".equals(field.name) && "bits".equals(field.unit)) {
                        engineState = field;
                        break;
                    }
                }
            }
            EcuConfig db = resolved.database;
            if (db != null && engineState != null && engineState.enumLabels != null) {
                // unusedInt is used as the field's 1-based page number. The result is that page's
                // identity byte, or -1 when it cannot be found.
                int page = EcuConfig.pageCode(db, engineState.unusedInt);
                if (page < 0) {
                    PermissionHelper.ready = false;
                } else {
                    PermissionHelper.beaconRates =
                            PermissionHelper.readIncludeList(context, "kpafactor4115.inc");
                    PermissionHelper.values =
                            PermissionHelper.readIncludeList(context, "kpafactor4250.inc");
                    int offset = engineState.byteOffset;
                    int width = ConfigValues.sizeOfDataType(engineState.encoding);
                    // The read width is the byte size of the field's data type. The field and this
                    // task go to a tag-19 callback.
                    target.send(EcuConnection.readRequest(page, offset, width), null, new TaggedCallback(19, this, engineState, false));
                }
            } else {
                PermissionHelper.ready = false;
            }
        } catch (Throwable ignored) {
            // Any exception during lookup or sending counts as not ready.
            PermissionHelper.ready = false;
        }
        break;
        default: try {
            EcuConfig db = SignatureVerifier.findDescriptor(context, key);
            List tables =
                    ConfigValues.getTableList(context, key);
            PacketField fuel = null;
            if (tables != null) {
                ArrayList fields = (ArrayList) tables;
                int fc = fields.size();
                for (int fi = 0; fi < fc; fi++) {
                    PacketField field = (PacketField) fields.get(fi);
                    if ("oilpress_in".equals(field.name)) {
                        fuel = field;
                        break;
                    }
                }
            }
            // A page below 1 or a negative offset cannot address a read, so the probe stops.
            if (db == null || fuel == null || fuel.unusedInt < 1 || fuel.byteOffset < 0) {
                CacheState.flagReady = false;
                return;
            }
            int page = EcuConfig.pageCode(db, fuel.unusedInt);
            if (page < 0) {
                CacheState.flagReady = false;
                return;
            }
            int offset = fuel.byteOffset;
            int shift = fuel.bitShift;
            int bits = fuel.mask();
            // Address of each "sensorNN" channel, indexed by NN (1..15); -1 where absent.
            int[] sensors = new int[16];
            Arrays.fill(sensors, -1);
            for (DataChannel channel : (List<DataChannel>) ChannelRegistry.getChannelList(context, key)) {
                if (channel.name != null && channel.name.matches("sensor\\d\\d")
                        && channel.address >= 0) {
                    // substring(6) yields the two digits, so "sensor07" gives 7. A value of 0 or
                    // above 15 is ignored, and only the first channel for each number is kept.
                    int n = Integer.parseInt(channel.name.substring(6));
                    if (n >= 1 && n <= 15 && sensors[n] < 0) {
                        sensors[n] = channel.address;
                    }
                }
            }
            // True when the profile name does not carry the user prefix; the value is passed on to
            // the read callback.
            boolean trusted = !SyncUtil.isUserPrefixed(db.profileName);
            // Stops if the connection was replaced, dropped, or the signature changed. The flag is
            // cleared only if this target is still current, so a newer connection's state is left
            // alone.
            if (EcuConnection.current != this.target
                    || !this.target.isConnected()
                    || !key.equals(CacheState.lastSignature)) {
                if (EcuConnection.current == this.target) {
                    CacheState.flagReady = false;
                }
                return;
            }
            // Reads a single byte. The shift, mask and sensor addresses go to ReadCallback2 with
            // the prefix flag.
            int fuelLen = 1;
            target.send(EcuConnection.readRequest(page, offset, fuelLen), null,
                    new ReadCallback2(this, shift, bits, sensors, trusted));
        } catch (Throwable ignored) {
            CacheState.flagReady = false;
        }
        break;
        }
    }
}
