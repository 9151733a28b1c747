/*
 * Collects helpers used around the dashboard: building the device picker list and relinking
 * through the shared static controller, unpacking a single-folder 7z archive compressed with LZMA
 * or LZMA2, comparing a tune's values with page bytes read from the ECU, and writing and pruning
 * backup files. For 7z, unpack7zArchive parses the start header and the next header and calls
 * read7zHeader for each streams block. It then hands the result to decodeSingleFolder, which uses
 * readDefinedLongs for CRC lists and an LzmaDecoder, and checks the output against the stored CRC.
 * buildComparisonReport checks each field through valueMatches and toleranceFor. Variant lookups
 * hold the DashForgeUtils.class monitor while they read stored preferences, and the UI work is
 * done outside it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cc.mibevo.dashforge.DashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TuneUtils {

    // Link controller; null until one is set.
    public static MultiCallback controller;

    public static final MultiTask lock = new MultiTask(1);

    // Connection options for the device picker: attached USB devices and bonded Bluetooth devices.
    // Empty list when there is no controller.
    public static ArrayList nearbyDevices() {
        // A fresh empty list rather than null, so callers can iterate without a check.
        if (controller == null) return new ArrayList();
        ArrayList list = new ArrayList();
        // The controller's owner is cast to EcuLinkManager, so any other owner type throws
        // ClassCastException here.
        EcuLinkManager t = (EcuLinkManager) controller.owner;
        UsbManager usbManager = t.usbManager;
        DashActivity dash = t.dashActivity;
        // Without a UsbManager the USB part is skipped and only Bluetooth entries can appear.
        if (usbManager != null) {
            Map<String, UsbDevice> devices = usbManager.getDeviceList();
            for (UsbDevice device : devices.values()) {
                UsbDeviceInfo usbDeviceInfo = new UsbDeviceInfo();
                usbDeviceInfo.connected = true;
                usbDeviceInfo.device = device;
                // Vendor and product ids as zero-padded four-digit uppercase hex, e.g. vendor
                // 0x0403 and product 0x0010 give "0403:0010".
                String vidPidTag = String.format(Locale.US, "%04X:%04X", device.getVendorId(), device.getProductId());

                // label depends on the USB chip
                if (device.getVendorId() == 0x0403) {
                    // FTDI vendor id
                    usbDeviceInfo.label = TuneUtil.formatText(dash, 702, vidPidTag);

                } else if (UsbSerialConnection.isSupportedSerial(device)) {
                    // Only vendors other than 0x0403 that the serial driver accepts get this
                    // label; every remaining device gets the generic one below.
                    usbDeviceInfo.label = TuneUtil.formatText(dash, 703, vidPidTag);

                } else {
                    usbDeviceInfo.label = TuneUtil.formatText(dash, 704, vidPidTag);
                }
                list.add(usbDeviceInfo);
            }
        }
        // Bluetooth entries need both an adapter and the permission check to pass.
        if (t.btAdapter != null && PermissionHelper.hasBluetooth(dash)) {
            Set<BluetoothDevice> set = null;
            // Any throwable from the bonded-device query is swallowed, which leaves set null so no
            // Bluetooth entries are added.
            try {
                set = t.btAdapter.getBondedDevices();
            } catch (Throwable t2) {
            }
            if (set != null) {
                for (BluetoothDevice device : set) {
                    UsbDeviceInfo usbDeviceInfo = new UsbDeviceInfo();
                    // Bluetooth entries carry the device address in serialNumber and set neither
                    // connected nor device, unlike the USB entries above.
                    usbDeviceInfo.serialNumber = device.getAddress();
                    usbDeviceInfo.deviceName = device.getName();
                    usbDeviceInfo.label = TuneUtil.formatText(dash, 705, device.getName());
                    list.add(usbDeviceInfo);
                }
            }
        }
        return list;
    }

    // 7z "defined" vector followed by 4-byte little-endian values (CRCs).
    public static long[] readDefinedLongs(SevenZipHeaderReader r, int n) {
        // Entries that are not defined stay -1, and callers test for a missing CRC with "< 0". A
        // defined value is built from four unsigned bytes into a long, so it is never negative.
        long[] out = new long[n];
        Arrays.fill(out, -1); // -1 = not defined
        // A nonzero first byte means every entry is defined and no bit vector follows.
        boolean allDefined = r.readByte() != 0;
        // If not all are defined, a bit vector (most significant bit first) tells which ones are.
        boolean[] defined = new boolean[n];
        if (allDefined) Arrays.fill(defined, true);
        else {
            // One vector byte is read for each eight entries. Example: n = 3 and byte 0xA0 give
            // defined = true, false, true, because masks 0x80 and 0x20 hit set bits and 0x40 does
            // not.
            int bitMask = 0, b = 0;
            for (int i = 0; i < n; i++) {
                if (bitMask == 0) {
                    b = r.readByte();
                    bitMask = 0x80;
                }
                defined[i] = (b & bitMask) != 0;
                bitMask >>= 1;
            }
        }
        for (int i = 0; i < n; i++) {
            if (defined[i]) {
                // Values are read in entry order, only for defined entries. Bytes 78 56 34 12 give
                // 0x12345678.
                long v = 0;
                // 4 bytes, little-endian
                for (int bitPos = 0; bitPos < 4; bitPos++) v |= (long) r.readByte() << (8 * bitPos);
                out[i] = v;
            }
        }
        return out;
    }

    public static void writeFileAtomically(File f, byte[] data) throws IOException {
        // Write to a .tmp file next to the target first
        File tmp = new File(f.getPath() + ".tmp");
        // Any leftover .tmp file from an earlier attempt is overwritten.
        FileOutputStream out = new FileOutputStream(tmp);
        try { 
            out.write(data);
            out.flush();
            // Syncing before the rename puts the bytes on storage before the target name is
            // switched to them.
            out.getFD().sync(); 
        } finally { 
            out.close(); 
        }
        // then move it over the target; on failure drop the tmp file
        if (!tmp.renameTo(f)) { 
            tmp.delete();
            throw new IOException("couldn't replace " + f.getName()); 
        }
    }

    /**
     * Shows one button per variant listed in the alias JSON of the last stored signature, and
     * returns without a dialog when there are none. With killOnDism, cancelling or pressing the
     * negative button goes to listeners that are given the first variant. Otherwise the negative
     * button (text 11) only dismisses.
     */
    public static void showVariantDialog(final Activity activity, final Runnable onVariant, boolean killOnDism) {
        String fam = DashForgeUtils.getFamily(activity);
        String[] variants;
        // The signature preference and alias JSON are read under the same monitor that
        // loadLastTuneName and promptVariantIfUnset use.
        synchronized (DashForgeUtils.class){
            String cur = SignatureVerifier.getBaseName(activity, DashPrefs.dashPrefs(activity).getString("lastSignature", (String) null));
            JSONObject config = DashForgeUtils.findAliasJson(activity, cur);
            JSONArray arr = config != null ? config.optJSONArray("variants") : null;
            // A missing config or a missing "variants" array gives a zero-length array. optString
            // turns absent elements into "".
            variants = (arr == null) ? new String[0] : new String[arr.length()];
            for (int i = 0; i < variants.length; i++) variants[i] = arr.optString(i, "");
        }
        // No variants to offer.
        if (variants.length == 0) return;
        // set up the views
        int padTop = TuneUtil.dpToPixels(activity.getResources(), 16), padBot = TuneUtil.dpToPixels(activity.getResources(), 8);
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout linearlayout = new LinearLayout(activity);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        linearlayout.setPadding(TuneUtil.dpToPixels(activity.getResources(), 20), padTop, TuneUtil.dpToPixels(activity.getResources(), 20), padBot);
        scrollView.addView(linearlayout);
        TextView sub = new TextView(activity);
        sub.setText(TuneUtil.getStringOrFallback(activity, 3888));
        sub.setTextColor(0xFFB0B6BE);
        sub.setTextSize(14);
        sub.setPadding(0, 0, 0, TuneUtil.dpToPixels(activity.getResources(), 12));
        linearlayout.addView(sub);
        // The title is formatted with the family name.
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.formatText(activity, 3889, fam))
                .setView(scrollView);
        if (killOnDism) {
            // cancelling or the negative button fall back to the first variant
            b.setOnCancelListener(new CancelFallbackListener(activity, fam, variants));
            // variants[0] exists because the zero-length case returned earlier.
            b.setNegativeButton(TuneUtil.formatText(activity, 3890, DashForgeUtils.getVariantLabel(activity, variants[0])), new DialogButtonListener(activity, fam, variants));
        } else b.setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null);
        // The dialog is created before the buttons so each click listener can be given it.
        final AlertDialog dialog = b.create();
        // Buttons are added in array order, so the first variant is on top.
        for (final String variant : variants) {
            Button vb = new Button(activity);
            vb.setAllCaps(false);
            vb.setTextSize(15);
            vb.setText(DashForgeUtils.getVariantLabel(activity, variant));
            vb.setOnClickListener(new ClickActionListener(activity, fam, variant, dialog, onVariant));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, TuneUtil.dpToPixels(activity.getResources(), 4), 0, TuneUtil.dpToPixels(activity.getResources(), 4));
            vb.setLayoutParams(lp);
            linearlayout.addView(vb);
        }
        dialog.show();
        }

    /**
     * The bound is inclusive, e.g. got 10.4, want 10 and tol 0.5 pass because 0.4 <= 0.5. Any NaN
     * argument fails because comparisons with NaN are false.
     */
    public static boolean withinTolerance(double got, double want, double tol) {
        return Math.abs(got - want) <= tol;
    }

    /**
     * Keeps only the low 32 bits, most significant first: 0x12345678 gives 12 34 56 78.
     * readBigEndianUInt32 reverses it.
     */
    public static byte[] writeBigEndianUInt32( long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    // Reads a 7z streams info block; logs and returns null on anything unsupported.
    public static ChannelData read7zHeader(SevenZipHeaderReader hr) throws IOException {
        // duration -1 means no substream CRC was found, and count 1 means one file per folder
        // until SubStreamsInfo says otherwise.
        ChannelData h = new ChannelData();
        h.values = new long[0];
        h.entries = new ArrayList<TrackHistory>();
        h.duration = -1;
        h.count = 1;
        // Property ids are read until 0. Each branch must consume its whole block, so an unknown
        // id aborts, because its length is unknown.
        for (;;) {
            int id = hr.readByte();
            if (id == 0) break;
            if (id == 6) { // PackInfo
                // The pack position counts from the end of the 32-byte start header;
                // decodeSingleFolder adds the 32.
                h.timestamp = hr.readNumber(); // packpos
                int n = hr.readCount();
                h.values = new long[n];
                for (;;) {
                    int pid = hr.readByte();
                    if (pid == 0) break;
                    if (pid == 9) { // Size
                        for (int i = 0; i < n; i++) {
                            h.values[i] = hr.readNumber();
                            if (h.values[i] < 0) { ErrorLog.report("7z: pack size"); return null; }
                        }
                    } else if (pid == 10) { readDefinedLongs(hr, n); // CRC
                    } else { ErrorLog.report("7z: pack info property " + pid); return null; }
                }
            } else if (id == 7) { // UnpackInfo
                // The folder list (id 11) must come first and be stored inline, which is why the
                // external flag has to be 0.
                if (hr.readByte() != 11) { ErrorLog.report("7z: expected folders"); return null; }
                int nf = hr.readCount();
                if (hr.readByte() != 0) { ErrorLog.report("7z: external folders"); return null; }
                for (int f = 0; f < nf; f++) {
                    TrackHistory fr = new TrackHistory();
                    fr.entries = new ArrayList<BytePair>();
                    fr.totalDuration = -1;
                    int nc = hr.readCount();
                    // Folders with 1 to 8 coders are accepted.
                    if (nc < 1 || nc > 8) { ErrorLog.report("7z: " + nc + " coders"); return null; }
                    int numOut = 0, numConnections = 0;
                    for (int c = 0; c < nc; c++) {
                        int flags = hr.readByte();
                        // Flags: the low nibble is the id length, 0x10 means explicit stream
                        // counts follow, 0x20 means properties follow, and 0x80 is rejected.
                        if ((flags & 0x80) != 0) { ErrorLog.report("7z: alternative coders"); return null; }
                        BytePair cod = new BytePair();
                        cod.first = hr.readBytes(flags & 0xf); // id
                        int inCount = 1, outCount = 1;
                        if ((flags & 0x10) != 0) {
                            inCount = hr.readCount();
                            outCount = hr.readCount();
                            if (inCount > 8 || outCount < 1 || outCount > 8) { ErrorLog.report("7z: coder streams"); return null; }
                        }
                        if ((flags & 0x20) != 0) cod.second = hr.readBytes(hr.readCount()); // props
                        numOut += outCount; numConnections += inCount;
                        fr.entries.add(cod);
                    }
                    // Bind pairs, numOut - 1 of them with two numbers each, are skipped.
                    for (int bp = 0; bp < numOut - 1; bp++) { hr.readNumber(); hr.readNumber(); }
                    // Packed inputs are the coder inputs that bind pairs leave unconnected, and
                    // they are listed only when there are more than one. One simple coder gives
                    // numOut 1 and numConnections 1, so no bind pairs, packTotal 1 and nothing is
                    // read.
                    int packTotal = numConnections - (numOut - 1);
                    if (packTotal > 1) for (int p = 0; p < packTotal; p++) hr.readNumber();
                    // Sizes are filled after every folder is parsed, because the size list (id 12)
                    // follows the whole folder list.
                    fr.timestamps = new long[numOut]; // sizes — read next
                    h.entries.add(fr);
                }
                if (hr.readByte() != 12) { ErrorLog.report("7z: expected unpack sizes"); return null; }
                for (TrackHistory fd : h.entries)
                    for (int o = 0; o < fd.timestamps.length; o++)
                        fd.timestamps[o] = hr.readNumber();
                for (;;) {
                    int pid = hr.readByte();
                    if (pid == 0) break;
                    if (pid == 10) {
                        // folder CRCs
                        long[] crcs = readDefinedLongs(hr, nf);
                        // Folder CRCs go into totalDuration; undefined ones stay -1.
                        for (int f = 0; f < nf; f++) h.entries.get(f).totalDuration = crcs[f];
                    } else { ErrorLog.report("7z: unpack info property " + pid); return null; }
                }
            } else if (id == 8) { // SubStreamsInfo
                // Depends on UnpackInfo having filled h.entries earlier; without it nFolders is 0
                // and the loops do nothing.
                int nFolders = h.entries.size();
                int[] counts = new int[nFolders];
                Arrays.fill(counts, 1);
                for (;;) {
                    int pid = hr.readByte();
                    if (pid == 0) break;
                    // A folder with k substreams lists k - 1 sizes, so folders with one stream
                    // contribute none.
                    if (pid == 13) for (int i = 0; i < nFolders; i++) counts[i] = hr.readCount();
                    else if (pid == 9) for (int i = 0; i < nFolders; i++) for (int j = 1; j < counts[i]; j++) hr.readNumber();
                    else if (pid == 10) {
                        // Digests are listed only for streams that no folder CRC covers. A folder
                        // with one stream and a defined folder CRC adds nothing to ns.
                        int ns = 0;
                        for (int f = 0; f < nFolders; f++)
                            if (counts[f] != 1 || h.entries.get(f).totalDuration < 0) ns += counts[f];
                        long[] crcs = readDefinedLongs(hr, ns);
                        // Example: counts [1] and a first-folder CRC of -1 give ns = 1, and
                        // crcs[0] becomes that stream's CRC.
                        if (nFolders > 0 && counts[0] == 1 && h.entries.get(0).totalDuration < 0 && ns > 0)
                            h.duration = crcs[0]; // CRC of the single stream in the first folder
                    } else { ErrorLog.report("7z: substreams property " + pid); return null; }
                }
                // Only the first folder's stream count is kept, and the check below rejects
                // anything above 1.
                if (nFolders > 0) h.count = counts[0];
            } else {
                ErrorLog.report("7z: streams property " + id);
                return null;
            }
            // The check runs after every property block, so a second file in a folder stops
            // parsing at once.
            if (h.count > 1) { ErrorLog.report("7z: more than one file in a block (a rusEFI drive holds one)"); return null; }
        }
        return h;
    }

    // Unpacks the first folder of a 7z archive; only a single LZMA2 or LZMA coder is supported.
    public static byte[] decodeSingleFolder(byte[] a, ChannelData packHeader) throws IOException {
        // At least one folder and one pack size are required; decoding uses index 0 of each.
        if (packHeader.entries.size() <= 0 || packHeader.values.length <= 0) {
            ErrorLog.report("7z: missing stream");
            return null;
        }
        TrackHistory un = packHeader.entries.get(0);
        // Multi-coder folders throw rather than log and return null.
        if (un.entries.size() != 1)
            throw new IOException("7z: " + un.entries.size() + " coders (only one is supported)");
        // Pack positions count from the end of the 32-byte start header.
        long dataPos = packHeader.timestamp + 32;

        int past = un.timestamps.length;
        // The folder must declare at least one output size.
        if(!(past != 0)) { ErrorLog.report("7z: no output stream"); return null; }
        long dataLen = packHeader.values[0];
        long dataEnd = dataPos + dataLen;
        // The packed bytes must lie wholly inside a, which also makes the int cast below exact.
        if(!(dataPos >= 32 && dataLen >= 0 && dataEnd <= a.length)) { ErrorLog.report("7z: packed stream out of range"); return null; }
        int dataMax = (int) dataEnd;

        // Refuse to unpack more than 16 MiB.
        int limit = 1 << 24;
        // The last declared output size becomes the target length; with one simple coder it is the
        // only one.
        long outSize = un.timestamps[past - 1];
        // Keeping the size within the limit also keeps the later int casts exact.
        if (outSize < 0 || outSize > limit) throw new IOException("7z: unpacked size " + outSize);

        byte[] out;
        int cid = 0;
        // A one-byte method id of 33 selects the LZMA2 chunk loop.
        if (un.entries.get(cid).first.length == 1 && (un.entries.get(cid).first[0] & 0xff) == 33) {
            // LZMA2 streaming
            LzmaDecoder l2 = new LzmaDecoder((int) outSize, a);
            boolean propok = false;
            boolean ended = false;
            // Each chunk begins with a control byte, and mp always points at the next control byte
            // when the loop repeats.
            for (int mp = (int) dataPos; mp < dataMax;) {
                int c = a[mp++] & 0xff;
                out = l2.outBuf;
                // Control 0 ends the stream, and the output must then be exactly outSize bytes
                // long.
                if (c == 0) {
                    if (l2.outPos != outSize) throw new IOException("LZMA2: " + l2.outPos + " bytes, expected " + outSize);
                    ended = true;
                    break;
                }
                if (c == 1 || c == 2) { // uncompressed chunk
                    if (mp + 2 > dataMax) { ErrorLog.report("LZMA2: truncated"); return null; }
                    // The length is stored big-endian minus one: bytes 00 FF give 256.
                    int len = (((a[mp] & 0xff) << 8) | (a[mp + 1] & 0xff)) + 1;
                    mp += 2;
                    // Control 1 also resets the dictionary start; control 2 keeps it.
                    if (c == 1) l2.dictStart = l2.outPos; // reset dictionary
                    if (mp + len > dataMax || l2.outPos + len > out.length) {
                        ErrorLog.report("LZMA2: uncompressed chunk out of range");
                        return null;
                    }
                    System.arraycopy(a, mp, out, l2.outPos, len);
                    mp += len;
                    l2.outPos += len; // plain bytes become dict content
                    continue;
                }
                // Controls 3 through 0x7F are invalid.
                if (c < 0x80) { ErrorLog.report("LZMA2: bad control byte " + c); return null; }
                if (mp + 4 > dataMax) { ErrorLog.report("LZMA2: truncated"); return null; }
                // The unpacked size is 21 bits plus one, made of the control's low five bits and
                // two bytes. c = 0x81 with 00 FF gives 65536 + 255 + 1 = 65792. Packed bytes 10 00
                // give compLen 4097.
                int unLen = (((c & 0x1f) << 16) | (((a[mp] & 0xff) << 8) | (a[mp + 1] & 0xff))) + 1;
                int compLen = (((a[mp + 2] & 0xff) << 8) | (a[mp + 3] & 0xff)) + 1;
                mp += 4;
                // Bits 5–6 of the control choose the reset level: 0 none, 1 state, 2 state and new
                // properties, 3 also the dictionary. c = 0xE0 gives 3.
                int reset = (c >> 5) & 3;
                if (reset == 3) l2.dictStart = l2.outPos; // full reset: dict window starts here
                if (reset >= 2) {
                    if (mp >= dataMax) { ErrorLog.report("LZMA2: truncated"); return null; }
                    int pb = a[mp++] & 0xff;
                    // Properties must be below 225 (9 × 5 × 5).
                    if (pb >= 9 * 5 * 5) { ErrorLog.report("LZMA2: lc + lp over 4"); return null; }
                    // properties byte: lc = pb % 9, lp = pb / 9 % 5
                    if (pb / 9 % 5 + pb % 9 > 4) { ErrorLog.report("LZMA2: lc + lp over 4"); return null; }
                    l2.setProperties(pb);
                    propok = true;
                }
                // The first compressed chunk must supply properties; once set, propok stays true
                // for later chunks.
                if (!propok) { ErrorLog.report("LZMA2: chunk before properties"); return null; }
                // Every reset level from 1 up restarts the decoder state; level 0 continues from
                // the previous chunk.
                if (reset >= 1) l2.reset();
                if (mp + compLen > dataMax) { ErrorLog.report("LZMA2: packed chunk out of range"); return null; }
                // The range decoder is bounded to this chunk's compressed bytes.
                l2.initRangeDecoder(mp, mp + compLen);
                // Decoding runs until outPos reaches the chunk's target end.
                l2.decodeChunk(l2.outPos + unLen, false);
                mp += compLen;
            }
            // Running out of input without a 0 control fails even when enough bytes were produced.
            if (!ended) { ErrorLog.report("LZMA2: no end marker"); return null; }
            out = l2.outBuf;
        } else if (un.entries.get(cid).first.length == 3
                && un.entries.get(cid).first[0] == 3 && un.entries.get(cid).first[1] == 1 && un.entries.get(cid).first[2] == 1) { // 03 01 01 LZMA
            // The LZMA coder needs at least five property bytes, and only the first is used here.
            byte[] scall = un.entries.get(cid).second;
            if (scall == null || scall.length < 5) { ErrorLog.report("7z: LZMA properties"); return null; }
            int scallSize = (int) outSize;
            int pb = scall[0] & 0xff;
            LzmaDecoder l = new LzmaDecoder(scallSize, a);
            l.setProperties(pb);
            l.reset();
            l.initRangeDecoder((int) dataPos, (int) (dataPos + dataLen));
            // The whole output is decoded in one pass, and a short result throws below.
            l.decodeChunk(scallSize, true);
            if (l.outPos != scallSize)
                throw new IOException("LZMA: " + l.outPos + " bytes, expected " + scallSize);
            out = l.outBuf;
        } else {
            StringBuilder meth = new StringBuilder();
            // The method id appears in the message as two lowercase hex digits per byte.
            for (byte b : un.entries.get(cid).first) meth.append(String.format(Locale.US, "%02x", b & 0xff));
            throw new IOException("7z: unsupported method " + meth);
        }

        // A folder CRC takes precedence over the substream CRC. When both are -1 no check is made.
        long wantCrc = un.totalDuration >= 0 ? un.totalDuration : packHeader.duration;
        if (wantCrc >= 0) {
            CRC32 crc = new CRC32();
            crc.update(out);
            if (crc.getValue() != wantCrc) { ErrorLog.report("7z: CRC mismatch"); return null; }
        }
        return out;
    }

    // Single-block 7z reader. Returns the unpacked content, or null.
    public static byte[] unpack7zArchive(byte[] a) throws IOException {
        // Needs at least the 32-byte start header plus the six-byte 7z signature.
        if (a == null || a.length < 32 || (a[0] & 0xff) != '7' || (a[1] & 0xff) != 'z'
                || (a[2] & 0xff) != 0xbc || (a[3] & 0xff) != 0xaf || (a[4] & 0xff) != 0x27 || (a[5] & 0xff) != 0x1c) {
            ErrorLog.report("not a 7z archive");
            return null;
        }
        long nhOff = 0, nhSize = 0;
        // Next-header offset and size are 8-byte little-endian values at 12 and 20. Bytes 10 00 00
        // 00 00 00 00 00 at 12 give offset 16.
        for (int i = 7; i >= 0; i--) nhOff = (nhOff << 8) | (a[12 + i] & 0xff);
        for (int i = 7; i >= 0; i--) nhSize = (nhSize << 8) | (a[20 + i] & 0xff);
        // Each part is checked against a.length on its own first, so the sum cannot overflow
        // before the last test.
        if (nhOff < 0 || nhSize <= 0 || nhOff > a.length || nhSize > a.length || nhOff + 32 + nhSize > a.length) {
            ErrorLog.report("7z header out of range");
            return null;
        }
        // The reader is bounded to exactly the header bytes, which start after the start header.
        SevenZipHeaderReader h = new SevenZipHeaderReader(a, (int) (32 + nhOff), (int) (32 + nhOff + nhSize));
        int id = h.readByte();
        // The streams info describes the packed header. It is unpacked with the same decoder and
        // then parsed from offset 0 as the real header.
        if (id == 23) { // EncodedHeader: the header itself is packed
            ChannelData enc = read7zHeader(h);
            byte[] hf = enc == null ? null : decodeSingleFolder(a, enc);
            if (hf == null) return null;
            h = new SevenZipHeaderReader(hf, 0, hf.length);
            id = h.readByte();
        }
        // A plain header must start with id 1.
        if (id != 1) { ErrorLog.report("7z: unexpected header id " + id); return null; }
        ChannelData entry = null;
        for (;;) {
            int pid = h.readByte();
            if (pid == 0) break;
            // Each archive property is a type byte followed by size-prefixed bytes; a 0 type ends
            // the list.
            if (pid == 2) { // archive properties, skipped
                for (;;) {
                    if (h.readByte() == 0) break;
                    h.readBytes(h.readCount());
                }
            } else if (pid == 3) {
                // additional streams, skipped
                read7zHeader(h);
            } else if (pid == 4) {
                // main streams
                entry = read7zHeader(h);
            } else if (pid == 5) break; // files info: nothing more is needed
            else { ErrorLog.report("7z: unexpected property " + pid); return null; }
        }
        // entry is null when the header had no main streams or read7zHeader failed.
        if (entry == null || entry.entries.isEmpty()) { ErrorLog.report("7z: no data streams"); return null; }
        // Only the first folder of the main streams is decoded and returned.
        return decodeSingleFolder(a, entry);
    } 

    public static File getTunesDir(Context ctx) {
        // The tunes directory sits under the app's external files directory and is created on
        // first use.
        File d = new File(ctx.getExternalFilesDir(null), "tunes");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    // Does this tune name have a saved .mst?
    public static boolean tuneExists(Context ctx, String name) {
        // A null or empty name gives false without touching storage; otherwise "base" checks
        // tunes/base.mst.
        return name != null && name.length() > 0 && new File(getTunesDir(ctx), name + ".mst").exists();
    }

    // Compares the tune's values with the page bytes read from the ECU, field by field.
    // Lambda constants are compared after scaling the ECU value by the stoichiometric ratio.
    public static RetryingSink buildComparisonReport(SettingsProfile app, List<PacketField> fields, Map<Integer, byte[]> existingBlocks, Set<String> onlyNames) {
        // attempts counts compared fields, offset counts array fields, and length counts arrays
        // that match fully. Results are recorded per page under f.unusedInt, which also keys
        // existingBlocks and prints as "p<n>".
        RetryingSink b = new RetryingSink();
        for (PacketField f : fields) {
            // A null onlyNames compares every field.
            if (onlyNames != null && !onlyNames.contains(f.name)) continue;
            if (f.dynamic || f.reservedFlag) continue;
            String cn = f.name;
            if (!app.constants.containsKey(cn)) continue;
            boolean isLambda = TuneUtil.isLambdaConstant(f, app);
            double stoich = isLambda ? TuneUtil.getStoich(f, app) : Double.NaN;
            // A missing or non-positive stoich becomes 0, which makes valueMatches return false
            // for that lambda field.
            if (isLambda && !(stoich > 0)) stoich = 0;
            // Fields whose page was not read are skipped and not counted.
            byte[] drive = existingBlocks.get(f.unusedInt);
            if (drive == null) continue; // page not read
            if ("array".equals(f.unit)) {
                // Arrays are skipped uncounted when the tune holds fewer values than the cell
                // count or the cells run past the page bytes.
                int cells = ConfigValues.clampedCount(f.category);
                double[] held = app.getDoubles(cn);
                if (held == null || held.length < cells) continue;
                if (f.byteOffset + cells * ConfigValues.sizeOfDataType(f.encoding) > drive.length) continue;
                b.offset++; b.attempts++;
                int first = -1;
                double appV = 0, msqV = 0;
                // The scan stops at the first mismatch, and that cell's decoded ECU value (divided
                // by stoich for lambda) and tune value are reported.
                for (int c = 0; c < cells; c++) {
                    long db = ConfigValues.readPackedValue(drive, f.byteOffset + c * ConfigValues.sizeOfDataType(f.encoding), f.encoding);
                    if (valueMatches(db, f, held[c], stoich)) continue;
                    first = c; appV = f.decode(db); if (isLambda && stoich > 0) appV /= stoich; msqV = held[c];
                    break;
                }
                int tid = f.unusedInt;
                // first stays -1 only when every cell matched.
                if (first < 0) { b.markPassed(tid); b.length++; }
                else b.addFailure(tid, String.format(Locale.US, "%-26s p%d·%d [cell %d]  app=%.3f  msq=%.3f", cn, tid, f.byteOffset, first, appV, msqV));
            } else if ("bits".equals(f.unit)) {
                int bd = f.readRaw(drive);
                if (bd < 0) continue;
                String msqStr = app.getString(cn);
                if (msqStr == null) continue;
                msqStr = msqStr.trim();
                // Passes when the label matches without regard to case or the raw number matches
                // as decimal text. With raw 2 labelled "Off", "off" and "2" both pass.
                boolean numMatch = String.valueOf(bd).equals(msqStr);
                String ls = f.enumLabel(bd);
                if (ls != null) {
                    b.attempts++;
                    if (ls.equalsIgnoreCase(msqStr) || numMatch) b.markPassed(f.unusedInt);
                    else { int tid = f.unusedInt; b.addFailure(tid, String.format(Locale.US, "%-26s p%d·%d [bits]  app=\"%s\"  msq=\"%s\"", cn, tid, f.byteOffset, ls, msqStr)); }
                } else if (numMatch) { b.attempts++; b.markPassed(f.unusedInt); }
            } else {
                if (f.byteOffset + ConfigValues.sizeOfDataType(f.encoding) > drive.length) continue;
                b.attempts++;
                long db = ConfigValues.readPackedValue(drive, f.byteOffset, f.encoding);
                double hv = app.getDouble(cn);
                // The attempt counted above is taken back when the tune holds no number for this
                // name.
                if (Double.isNaN(hv)) { b.attempts--; continue; }
                if (valueMatches(db, f, hv, stoich)) b.markPassed(f.unusedInt);
                else {
                    int tid = f.unusedInt;
                    double appV = f.decode(db);
                    if (isLambda && stoich > 0) appV /= stoich;
                    b.addFailure(tid, String.format(Locale.US, "%-26s p%d·%d  app=%.3f  msq=%.3f", cn, tid, f.byteOffset, appV, hv));
                }
            }
        }
        return b;
    }

    // NaN stoich: plain compare, also accepting °F/°C (kind 1) and psi/kPa (kind 2) mix-ups.
    public static boolean valueMatches(long startByte, PacketField f, double hv, double stoich) {
        // NaN stoich selects the plain path. Integer fields use the largest of the scale, 1% of
        // the value and 0.5: scale 0.1 and hv 80 give max(0.1, 0.8, 0.5) = 0.8.
        if (Double.isNaN(stoich)) {
            double tol = f.isFloat() ? toleranceFor(f, hv) : Math.max(Math.max(Math.abs(f.scale), Math.abs(hv) * 0.01), 0.5);
            double dv = f.decode(startByte);
            if (withinTolerance(dv, hv, tol)) return true;
            if (f.kind == 1) {
                // The first test takes the ECU value as °F against a °C tune value, e.g. 212
                // becomes 100; the second scales a difference only.
                if (withinTolerance((dv - 32.0) / 1.8, hv, Math.max(tol, 0.6))) return true;
                if (withinTolerance(dv / 1.8, hv, Math.max(tol, 0.6))) return true;
            } else if (f.kind == 2) {
                // 100 kPa from the ECU becomes 14.50377 psi; the reverse test divides and keeps
                // the plain tolerance.
                if (withinTolerance(dv * 0.1450377, hv, Math.max(tol, 0.3))) return true;
                if (withinTolerance(dv / 0.1450377, hv, tol)) return true;
            }
            return false;
        }
        // Lambda compares raw AFR: hv 1.0 and stoich 14.7 expect 14.7. Integer fields allow half a
        // scale step plus 1e-6, e.g. 0.050001 for scale 0.1.
        if (!(stoich > 0)) return false;
        double exp = hv * stoich;
        double tol = f.isFloat() ? toleranceFor(f, exp) : Math.abs(f.scale) / 2.0 + 1e-6;
        return withinTolerance(f.decode(startByte), exp, tol);
    }


    public static double toleranceFor(PacketField spec, double scaled) {
        // typeCode is used as a count of decimal digits, allowing half a unit in the last one:
        // typeCode 2 gives 0.005, and a negative one gives 0. With scaled 1000 the relative part
        // is 0.001, so the result is 0.005.
        double representational = spec.typeCode >= 0 ? 0.5 * Math.pow(10, -spec.typeCode) : 0.0;
        double relative = 1e-6 * Math.max(1.0, Math.abs(scaled));
        return Math.max(representational, relative);
    }

    // Label of the variant stored for the current family, or "".
    public static String loadLastTuneName(DashActivity dash) {
        String sig;
        synchronized (DashForgeUtils.class) {
            // Only the stored value is read under the lock; the label is looked up afterwards.
            sig = DashPrefs.getEcuVar(dash, DashForgeUtils.getFamily(dash));
        }
        return (sig == null || sig.isEmpty()) ? "" : DashForgeUtils.getVariantLabel(dash, sig);
    }

    // Hex of the first prefixLen bytes of the SHA-256 digest, or null on failure.
    public static String sha256Hex( int prefixLen, byte[] in) {
        try {
            // Any failure, including from digest, returns null.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(in);
            // prefixLen is clamped to 0..32: 4 gives eight hex characters and a negative value
            // gives "".
            int n = Math.min(Math.max(0, prefixLen), d.length);
            StringBuilder sb = new StringBuilder(n * 2);
            for (int i = 0; i < n; i++) {
                // Character.forDigit gives lowercase hex.
                sb.append(Character.forDigit((d[i] >> 4) & 0xf, 16));
                sb.append(Character.forDigit(d[i] & 0xf, 16));
            }
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    public static int readUnsignedBigEndianShort(int offset, byte[] a) {
        // Needs offset + 1 within a; bytes 12 34 give 4660.
        return ((a[offset] & 0xff) << 8) | (a[offset + 1] & 0xff);
    }
    public static int readSignedBigEndianShort(int offset, byte[] a) {
        // The short cast sign-extends: FF FE gives -2.
        return (short) (((a[offset] & 0xff) << 8) | (a[offset + 1] & 0xff));
    }
    public static long readBigEndianUInt32( byte[] b) {
        // Reads only the first four bytes, and the 0xffL masks keep the result in 0..4294967295.
        return ((b[0] & 0xffL) << 24) | ((b[1] & 0xffL) << 16) | ((b[2] & 0xffL) << 8) | (b[3] & 0xffL);
    }

    // Retries the CAS while the field still holds the expected value.
    public static boolean compareAndSetLoop(AtomicReferenceFieldUpdater v, FutureState n, Object expected, Object update) {
        // Retries only while the field still holds the same reference; once another value appears
        // it returns false without writing.
        do {
            if (v.compareAndSet(n, expected, update)) return true;
        } while (v.get(n) == expected);
        return false;
    }

    // Name of the current link session, or "" without a controller.
    public static String getSessionLabel() {
        // A local copy, so the null test and the use see the same controller even if the field
        // changes.
        MultiCallback c = controller;
        if (c != null) {
            return ((EcuLinkManager) c.owner).linkState.deviceKey;
        }
        return "";
    }

    // The link status line the dashboard shows last, or "" before it shows one.
    public static String statusText() {
        // The status is read from the EcuLink instance.
        String s = EcuLink.getInstance().connectedStatus;
        return s == null ? "" : s;
    }

    // Shows the variant dialog when the family has variants but none is stored yet.
    public static void promptVariantIfUnset(Activity activity, Runnable onVariant) {
        // Nothing is shown for a finishing activity; the lookup holds the lock but the dialog is
        // shown outside it.
        if (!activity.isFinishing()) {
            boolean unset;
            synchronized (DashForgeUtils.class) {
                unset = false;
                if (DashForgeUtils.hasVariants(activity)) {
                    String sig = DashPrefs.getEcuVar(activity, DashForgeUtils.getFamily(activity));
                    if (sig == null || sig.isEmpty()) unset = true;
                }
            }
            if (unset) {
                // true makes dismissing the dialog fall back to the first variant.
                showVariantDialog(activity, onVariant, true);
            }
        }
    }

    // Drops the current link and starts a new one; without a controller only stops what is running.
    public static boolean relink() {
        MultiCallback c = controller;
        if (c != null) {
            EcuLinkManager t = (EcuLinkManager) c.owner;
            // Link mode 2 returns false and leaves the link as it is.
            if (cc.mibevo.dashforge.InstallIds.linkMode(t.dashActivity) == 2) return false;
            DiagnosticLog.log("LINK", "setup: relink");
            // Link state and TuneUtil are reset and the suspension cleared before setupLink, whose
            // result is returned.
            t.resetLinkState();
            TuneUtil.reset();
            EcuLinkManager.linkSuspended = false;
            return c.setupLink();
        }
        // Without a controller the running link and current session are stopped, and the result is
        // always false.
        EcuLink.getInstance().stopLink();
        EcuConnection session = EcuConnection.current;
        if (session != null) session.disconnect();
        TuneUtil.reset();
        return false;
    }

    // Backups in ve_backups/<folder>, named vebase_<time>_s<seq>.bin or ve_<time>_s<seq>.bin.
    // For MS3_ folders, 512-byte files directly in ve_backups are listed as well.
    public static ArrayList listBackups(Context ctx, String folderName) {
        ArrayList out = new ArrayList();
        // A null or empty folder returns an empty list before any directory is created.
        if (folderName == null || folderName.isEmpty()) return out;
        ArrayList files = new ArrayList();
        File root = new File(ctx.getExternalFilesDir(null), "ve_backups");
        if (!root.exists()) root.mkdirs();
        // Every character outside letters, digits, "_", "." and "-" becomes "_": "MS3 v1/2"
        // becomes "MS3_v1_2".
        File dir = new File(root, folderName.replaceAll("[^A-Za-z0-9_.-]", "_"));
        if (!dir.exists()) dir.mkdirs();
        File[] listed = dir.listFiles();
        if (listed != null) Collections.addAll(files, listed);
        // Root-level 512-byte files must still match the name pattern below, and they take part in
        // pruning like the rest.
        if (folderName.startsWith("MS3_")) {
            File legacyRoot = new File(ctx.getExternalFilesDir(null), "ve_backups");
            if (!legacyRoot.exists()) legacyRoot.mkdirs();
            File[] legacy = legacyRoot.listFiles();
            if (legacy != null) {
                for (File f : legacy) {
                    if (f.isFile() && f.length() == 512L) files.add(f);
                }
            }
        }
        for (int i = 0; i < files.size(); i++) {
            File f = (File) files.get(i);
            String name = f.getName();
            boolean base = name.startsWith("vebase_");
            // Names must start with "vebase_" or "ve_" and end with ".bin"; other files are
            // ignored.
            if (!base && !name.startsWith("ve_") || !name.endsWith(".bin")) continue;
            long ts = 0L;
            try {
                // "ve_12345_s3.bin" gives ts 12345; a parse failure leaves 0.
                int start = name.indexOf('_') + 1;
                int end = name.indexOf('_', start);
                if (end < 0) end = name.lastIndexOf('.');
                ts = Long.parseLong(name.substring(start, end));
            } catch (Throwable t) {
            }
            long seq = -1L;
            try {
                // The sequence is read between the last "_s" and the last dot: "ve_12345_s3.bin"
                // gives 3. It stays -1 when it is absent or fails to parse.
                int seqStart = name.lastIndexOf("_s");
                int dot = name.lastIndexOf('.');
                if (seqStart > 0) {
                    seqStart += 2;
                    if (dot > seqStart) seq = Long.parseLong(name.substring(seqStart, dot));
                }
            } catch (Throwable t) {
            }
            out.add(new LogEntry4(f, ts, seq, base));
        }
        Collections.sort(out, new EntryComparator(20));
        return out;
    }

    // Writes a new backup; the first one of a folder is the base. Besides the base, only the first
    // 15 entries in listing order are kept. Returns the file, or null on failure.
    public static synchronized File saveBackup(Context ctx, String folderName, byte[] data, long timestamp) {
        // Empty data or folder returns null and writes nothing.
        if (data == null || data.length == 0 || folderName == null || folderName.isEmpty()) return null;
        ArrayList existing = listBackups(ctx, folderName);
        boolean isBase = true;
        int kept = 0;
        long maxSeq = 0L;
        // Any existing base makes the new file an ordinary one. maxSeq starts at 0, so entries
        // with sequence -1 do not lower it.
        for (int i = 0; i < existing.size(); i++) {
            LogEntry4 e = (LogEntry4) existing.get(i);
            if (e.isBase) isBase = false;
            maxSeq = Math.max(maxSeq, e.sequence);
        }
        File root = new File(ctx.getExternalFilesDir(null), "ve_backups");
        if (!root.exists()) root.mkdirs();
        File dir = new File(root, folderName.replaceAll("[^A-Za-z0-9_.-]", "_"));
        if (!dir.exists()) dir.mkdirs();
        // Example: no base present, timestamp 12345 and highest sequence 3 give "ve_12345_s4.bin".
        String name = new StringBuilder().append(isBase ? "vebase_" : "ve_").append(timestamp).append("_s").append(maxSeq + 1L)
                .append(".bin").toString();
        File target = new File(dir, name);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(target);
            stream.write(data, 0, data.length);
            stream.flush();
            stream.getFD().sync();
        } catch (Throwable t) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable t2) {
                }
            }
            return null;
        }
        try {
            stream.close();
        } catch (Throwable t) {
        }
        // The listing is taken again so it includes the new file. Bases are never deleted, and the
        // new file counts toward the 15 but is never deleted itself.
        ArrayList all = listBackups(ctx, folderName);
        for (int i = 0; i < all.size(); i++) {
            LogEntry4 e = (LogEntry4) all.get(i);
            if (e.isBase || ++kept <= 15 || e.file.equals(target)) continue;
            try {
                e.file.delete();
            } catch (Throwable t) {
            }
        }
        // The file is returned only if it exists with the full length that was written.
        return target.isFile() && target.length() == data.length ? target : null;
    }
}
