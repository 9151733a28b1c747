/*
 * Fetches the ECU's drive image in batches of block reads and extracts an INI file from it.
 * readIniInChunks issues up to four requestBlock calls per batch and updates a progress message on
 * SetupActivity. Once the offset passes the end of the image, it hands the image to a background
 * thread. extractIniFromImage decodes the FAT12/16 boot sector, walks only the root directory,
 * follows each file's cluster chain, and picks an INI, a 7z or a zipped INI. A shared FlagHolder
 * stops both batching and requests once its flag is set.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import cc.mibevo.dashforge.SetupActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the ECU's drive image in chunks and extracts the INI file from its FAT12/16 filesystem.
 */
public abstract class FatIniExtractor {

    public static void readIniInChunks(EcuConnection ecu, byte[] fat, int offset, String iniName, MultiCallback3 listener, BaselineTable callbacks, FlagHolder flag) {
        // A set flag stops this batch and all later ones.
        if (flag.flag) return;
        int total = fat.length;
        SetupActivity activity = (SetupActivity) listener.target;
        if (!activity.destroyed) {
            // Long arithmetic avoids overflow. For example, offset 30000 of 100000 gives 30. The
            // text is redrawn only after progress moves at least 5 points from the last value,
            // which is kept in listener.extra.
            int pct = total > 0 ? (int) ((long) offset * 100L / total) : 0;
            int[] prevProgress = (int[]) listener.extra;
            if (pct - prevProgress[0] >= 5) {
                prevProgress[0] = pct;
                activity.busyText = TuneUtil.formatText(activity, 2882, pct);
                activity.render();
            }
        }

        // Reaching the end means the whole image has been requested. The image, the INI name and a
        // main-looper Handler go to a thread named "ecu-ini".
        if (offset >= fat.length) {
            Handler h = new Handler(Looper.getMainLooper());
            Thread t = new Thread(new BackgroundTask2(fat, iniName, h, flag, callbacks, 3), "ecu-ini");
            t.start();
            return;
        }
        // Each chunk is at most 1024 bytes or getMaxRam, whichever is smaller, and a batch covers
        // up to four chunks. With maxRead 1024, offset 0 and a 3000-byte image, batchEnd is 3000,
        // chunkCount is 3, and the sizes are 1024, 1024 and 952.
        int maxRead = Math.min(1024, TuneUtil.getMaxRam());
        int batchEnd = Math.min(fat.length, offset + 4 * maxRead);
        // These one-element arrays are mutable cells shared by every ChunkReader of this batch.
        final int[] chunkCount = {(batchEnd - offset + maxRead - 1) / maxRead};
        final boolean[] detects = {false};

        for (int off = offset; off < batchEnd; off += maxRead) {
            int chunkSize = Math.min(maxRead, batchEnd - off);
            ChunkReader chunk = new ChunkReader(detects, flag, chunkSize, callbacks, off, fat, chunkCount,
                    ecu, batchEnd, iniName, listener);
            requestBlock(1380253697, off, chunkSize, 0, flag, chunk, ecu);
        }
    }


    /**
     * Accepts a raw or gzip image (magic 1F 8B), with unpacked gzip capped at 8 MiB. The first
     * .ini in the root directory wins, then the first .7z, then the first .ini entry inside any
     * .zip. Failed checks call ErrorLog.fail and return null.
     */
    public static byte[] extractIniFromImage(byte[] blob) throws IOException {
        byte[] fat = blob;
        if (fat.length > 2 && (fat[0] & 0xFF) == 0x1F && (fat[1] & 0xFF) == 0x8B)
            fat = readBounded(new GZIPInputStream(new ByteArrayInputStream(blob)), 8 * 1024 * 1024L);
        if (fat == null || fat.length < 512 || (fat[510] & 0xFF) != 0x55 || (fat[511] & 0xFF) != 0xAA) {
            ErrorLog.fail("not a FAT image");
            return null;
        }

        // Boot-sector fields are read little-endian at the standard FAT offsets. Total sectors
        // fall back to the 32-bit field at 32 when the 16-bit field is zero.
        int bps = LocationState.readUnsignedShortLe(11, fat);
        int spc = fat[13] & 0xFF;
        int reserved = LocationState.readUnsignedShortLe(14, fat);
        int fats = fat[16] & 0xFF;
        int rootEnt = LocationState.readUnsignedShortLe(17, fat);
        long ts16 = LocationState.readUnsignedShortLe(19, fat);
        long tsBig = ts16 != 0 ? ts16 : (LocationState.readUnsignedShortLe(32, fat) & 0xFFFFL) | ((long) LocationState.readUnsignedShortLe(34, fat) << 16);
        int spf = LocationState.readUnsignedShortLe(22, fat);
        // Rejects zero or non-power-of-two geometry. A zero 16-bit FAT size or root entry count
        // also rejects FAT32 boot sectors.
        if (bps < 128 || (bps & (bps - 1)) != 0 || spc == 0 || fats == 0 || spf == 0 || rootEnt == 0) {
            ErrorLog.fail("not a FAT12/16 image");
            return null;
        }

        // The layout is reserved sectors, then FATs, then the root directory, then data. With bps
        // 512, reserved 1, fats 2, spf 9 and rootEnt 224: fatOff is 512, rootOff is 9728, and the
        // root takes 14 sectors, so dataStart is 16896.
        long fatOff = (long) reserved * bps;
        long dataStart = fatOff + (long) fats * spf * bps;
        long rootOff = dataStart;
        dataStart += (rootEnt * 32L + bps - 1) / bps * bps;
        long totalClusters = (tsBig * bps - dataStart) / ((long) spc * bps);
        // The FAT type is chosen by cluster count, as in the FAT specification.
        boolean fat12 = totalClusters < 4085;
        int clusterBytes = spc * bps;

        long rootEnd = rootOff + rootEnt * 32L;
        if (rootEnd > fat.length) {
            ErrorLog.fail("FAT root directory past the image");
            return null;
        }
        LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
        StringBuilder longName = new StringBuilder();
        int[][] lfnFields = {{1, 5}, {14, 6}, {28, 2}};
        for (long e = rootOff; e < rootEnd; e += 32) {
            int ent = (int) e;
            int first = fat[ent] & 0xFF;
            int attrs = fat[ent + 11] & 0xFF;
            // A first byte of 0x00 ends the directory. 0xE5 marks a deleted entry and discards any
            // pending long name.
            if (first == 0x00) break;
            if (first == 0xE5) {
                longName.setLength(0);
                continue;
            }
            // Attribute 0x0F marks a long-name entry, with UTF-16 characters at offsets 1, 14 and
            // 28 (5, 6 and 2 characters). The entry stops at a 0x0000 terminator or 0xFFFF
            // padding. Parts are stored last-first, so each one is prepended.
            if (attrs == 0x0F) {
                StringBuilder part = new StringBuilder();
                fields:
                for (int[] f : lfnFields)
                    for (int i = 0; i < f[1]; i++) {
                        int ch = LocationState.readUnsignedShortLe(ent + f[0] + i * 2, fat);
                        if (ch == 0x0000 || ch == 0xFFFF) break fields;
                        part.append((char) ch);
                    }
                longName.insert(0, part);
                continue;
            }
            // 0x18 covers volume labels and directories. Both are skipped, so subdirectories are
            // never searched.
            if ((attrs & 0x18) != 0) {
                longName.setLength(0);
                continue;
            }
            // A long name is preferred. Otherwise the trimmed 8.3 name is used, with a dot only
            // when the extension is non-blank, so "README" plus "TXT" becomes "README.TXT".
            String fileName = longName.length() > 0 ? longName.toString()
                    : new String(fat, ent, 8, StandardCharsets.ISO_8859_1).trim()
                    + (new String(fat, ent + 8, 3, StandardCharsets.ISO_8859_1).trim().isEmpty()
                    ? "" : "." + new String(fat, ent + 8, 3, StandardCharsets.ISO_8859_1).trim());
            longName.setLength(0);
            // The size is two little-endian halves at 28 and 30; the start cluster sits at 26.
            long fileSize = (LocationState.readUnsignedShortLe(ent + 28, fat) & 0xFFFFL)
                    | ((long) LocationState.readUnsignedShortLe(ent + 30, fat) << 16);
            int cluster = LocationState.readUnsignedShortLe(ent + 26, fat);
            if (fileSize > fat.length) {
                ErrorLog.fail(Utils.concat3Strings("FAT file ", fileName, " larger than the image"));
                return null;
            }
            byte[] data = new byte[(int) fileSize];
            int pos = 0;
            // guard limits the walk to totalClusters + 2 steps, so a looping chain cannot run
            // forever. A cluster below 2, including the -1 end marker, means the chain ended
            // before fileSize was reached.
            for (long guard = 1; pos < fileSize; guard++) {
                if (cluster < 2 || guard > totalClusters + 2) {
                    ErrorLog.fail(Utils.concatStrings("FAT chain broken in ", fileName));
                    return null;
                }
                // Cluster 2 is the first data cluster.
                long src = dataStart + (long) (cluster - 2) * clusterBytes;
                int n = (int) Math.min((long) clusterBytes, fileSize - pos);
                if (src + n > fat.length) {
                    ErrorLog.fail(Utils.concatStrings("FAT cluster past the image in ", fileName));
                    return null;
                }
                System.arraycopy(fat, (int) src, data, pos, n);
                pos += n;
                if (pos < fileSize) {
                    int next;
                    if (fat12) {
                        // FAT12 entries are 12 bits at cluster × 1.5. Odd clusters take the high
                        // 12 bits of the 16-bit word and even clusters the low 12. For cluster 3
                        // the word is at fatOff + 4 and the entry is pair >>> 4.
                        int at = (int) (fatOff + cluster + cluster / 2);
                        if (at + 1 >= fat.length) {
                            ErrorLog.fail("FAT12 entry past the image");
                            return null;
                        }
                        int pair = LocationState.readUnsignedShortLe(at, fat);
                        next = (cluster & 1) != 0 ? pair >>> 4 : pair & 0x0FFF;
                        // Values at or above 0xFF8 mean end of chain. They become -1, which the
                        // loop rejects if data is still missing.
                        next = next >= 0x0FF8 ? -1 : next;
                    } else {
                        int at = (int) (fatOff + cluster * 2L);
                        if (at + 1 >= fat.length) {
                            ErrorLog.fail("FAT16 entry past the image");
                            return null;
                        }
                        next = LocationState.readUnsignedShortLe(at, fat);
                        next = next >= 0xFFF8 ? -1 : next;
                    }
                    cluster = next;
                }
            }
            // Insertion order keeps directory order for the searches below. A repeated name keeps
            // its first position but takes the later data.
            files.put(fileName, data);
        }

        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            String nm = f.getKey().toLowerCase(Locale.US);
            if (nm.endsWith(".ini")) return f.getValue();
        }
        for (Map.Entry<String, byte[]> f : files.entrySet())
            if (f.getKey().toLowerCase(Locale.US).endsWith(".7z")) {
                byte[] archive = f.getValue();
                try {
                    // IOExceptions from the unpacker pass through, and runtime failures are
                    // rewrapped as IOException.
                    return TuneUtils.unpack7zArchive(archive);
                } catch (IOException e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new IOException("7z: damaged archive (" + e + ")");
                }
            }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            String nm = f.getKey().toLowerCase(Locale.US);
            if (!nm.endsWith(".zip")) continue;
            ZipInputStream zi = new ZipInputStream(new ByteArrayInputStream(f.getValue()));
            ZipEntry ze;
            while ((ze = zi.getNextEntry()) != null)
                if (ze.getName().toLowerCase(Locale.US).endsWith(".ini")) return readBounded(zi, 16 * 1024 * 1024L);
        }
        // The message lists every root file name that was found.
        throw new IOException("no INI on the ECU's drive (" + files.keySet() + ")");
    }

    /**
     * Reads in 64 KiB blocks. The size is checked after each write, so output can pass maxSize by
     * less than one block before ErrorLog.fail is called and null is returned.
     */
    public static byte[] readBounded(InflaterInputStream in, long maxSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            if (out.size() > maxSize) {
                ErrorLog.fail("unpacked file too large");
                return null;
            }
        }
        return out.toByteArray();
    }

    /**
     * Multiline, so it matches a line such as signature = "x" anywhere in the text and captures
     * the quoted value.
     */
    public static final Pattern SIGNATURE_PATTERN =
            Pattern.compile("(?m)^\\s*signature\\s*=\\s*\"([^\"]*)\"");

    public static void requestBlock(int command, int offset, int size, int attempt,
                                    FlagHolder flag, BaseListener2 receiver, EcuConnection ecu) {
        // A set flag prevents any new request from being sent.
        if (flag.flag) return;
        byte[] request;
        try {
            request = EcuConnection.readRequest(command, offset, size);
        } catch (RuntimeException e) {
            // A failure to build the request goes to receiver.onError as its message instead of
            // propagating.
            receiver.onError(e.getMessage());
            return;
        }
        // The RetryingSink carries every argument, including the attempt count.
        ecu.send(request, null, new RetryingSink(command, offset, size, attempt, flag, receiver, ecu));
    }

}
