/*
 * Utility code with no shared instance state. Byte-array decoders read varints, fixed-width
 * values, length-prefixed fields, packed and repeated runs, groups and embedded messages; each
 * returns the next read position and leaves its decoded value in the jw object passed through
 * every call. The storage-file helpers open the system picker or scan storage folders on a
 * background thread; when a storage permission request has to run first, the scan arguments wait
 * in pendingScan until onPermissionResult resumes them. The layout helpers build, check and extend
 * tables of channel-name rows from the sensorAliases and sensorGroups candidates. The rest
 * compares kept tune settings with freshly decoded page bytes, parses NMEA coordinates and
 * checksums, and maps a firmware signature to a family key that names per-family folders.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import cc.mibevo.dashforge.SetupActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; being abstract, it isn't instantiated itself.
 */
public abstract class FileScanHelper {
    /** File scan waiting for the storage permission answer; see onPermissionResult. */
    public static GraphUpdateCallback pendingScan;

    /** Upper bound on files collected by one scan. */
    private static final int MAX_RESULTS = 200;

    /**
     * These four accessors return fixed literals; static synchronized makes every call lock on the
     * FileScanHelper class object even though the values never change.
     */
    public static synchronized double getDelayFactor() { return 2.0; }

    public static synchronized long getTimeoutMillis() { return 60000L; }

    public static synchronized long getMaxEntries() { return 100L; }

    public static synchronized long getRetryCount() { return 3L; }

    /**
     * Reads a varint length at time and returns the position just past the field's bytes. Example:
     * bytes {0x03,'a','b','c'} at time 0 give val 1 and base.a 3; 3 fits in the 4 − 1 remaining
     * bytes, so base.d gets ByteString.j(note, 1, 3) and 4 is returned.
     */
    public static int readLengthDelimited(byte[] note, int time, jw base) throws DataException2 {
        int val = readVarint32(note, time, base);
        if (base.a >= 0) {
            // Comparing against note.length − val instead of adding val + base.a keeps a huge
            // claimed length from overflowing int and slipping past the check.
            if (base.a > note.length - val) {
                DatabaseMapper.throwChecked("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
                return 0;
            } else {
                // A zero length sets base.d to ByteString.b without calling ByteString.j, and the
                // position stays right after the length.
                if (base.a == 0){
                    base.d = ByteString.b;
                    return val;
                }
                base.d = ByteString.j(note, val, base.a);
                return val + base.a;
            }

        } else {
            DatabaseMapper.throwChecked("CodedInputStream encountered an embedded string or message which claimed to have negative size.");
            return 0;
        }
    }

    // Utility method reading integer value based from the buffer. Method assumes that the data
    // in the buffer are in Little Endian order
    public static int readFixed32(int start, byte[] buf) {
        // Masking with 0xFF stops sign extension of negative bytes. Example: bytes 01 02 03 04
        // give 0x04030201. start + 3 must lie inside buf or Java throws
        // ArrayIndexOutOfBoundsException.
        int b0 = buf[start] & 0xFF;
        int b1 = (buf[start + 1] & 0xFF) << 8;
        int b2 = (buf[start + 2] & 0xFF) << 16;
        int b3 = (buf[start + 3] & 0xFF) << 24;
        return (b0 | b1 | b2 | b3);
    }

    /**
     * Each inner array is one output slot for the single-row layout in buildNameGroups;
     * findContainedName takes its first present candidate, and the row order here becomes the cell
     * order.
     */
    public static final String[][] sensorAliases = {
            {"afr1","afr"},
            {"afrtgt1","afrTarget"},
            {"rpm"},
            {"map"},
            {"coolant"}
    };

    // Candidate channel names per row. Within each inner array the order is the lookup priority.
    public static final String[][][] sensorGroups = {
            {{"rpm"}, {"map"}},
            {{"afr1","afr"}, {"afrtgt1","afrTarget"}},
            {{"coolant"}, {"mat","iat"}},
            {{"tps","throttle"}, {"advance"}}
    };


    // Utility method reading long value based from the buffer. Method assumes that the data
    // in the buffer are in Little Endian order
    public static long readFixed64(int start, byte[] note) {
        // The 0xFFL mask widens each byte to long before shifting; with an int mask the shifts by
        // 32 and above would wrap mod 32 and corrupt the upper half.
        long b0 = note[start] & 0xFFL;
        long b1 = (note[start + 1] & 0xFFL) << 8;
        long b2 = (note[start + 2] & 0xFFL) << 16;
        long b3 = (note[start + 3] & 0xFFL) << 24;
        long b4 = (note[start + 4] & 0xFFL) << 32;
        long b5 = (note[start + 5] & 0xFFL) << 40;
        long b6 = (note[start + 6] & 0xFFL) << 48;
        long b7 = (note[start + 7] & 0xFFL) << 56;
        return (b0 | b1 | b2 | b3 | b4 | b5 | b6 | b7);
    }

    /**
     * Expects android to point just past the first element's tag. Each element is parsed by
     * readEmbeddedMessage into a fresh schema.newMessage(), passed to schema.clearField, stored in
     * message.d and appended to format. The loop reads the next tag and goes on only while it
     * equals tag.
     */
    public static int readRepeatedMessage(
            FieldCodec schema,
            int tag, byte[] buffer, int android, int count, TailableList format, jw message) throws DataException2 {
        k70 date = schema.newMessage();
        int pos = readEmbeddedMessage(date, schema, buffer, android, count, message);
        schema.clearField(date);
        message.d = date;
        format.add(date);
        while (pos < count) {
            int next = readVarint32(buffer, pos, message);
            // On a different tag the loop stops and returns pos, the position before that tag, not
            // next, so the caller reads the foreign tag again itself.
            if (tag != message.a) {
                break;
            }
            date = schema.newMessage();
            pos = readEmbeddedMessage(date, schema, buffer, next, count, message);
            schema.clearField(date);
            message.d = date;
            format.add(date);
        }
        return pos;
    }

    /**
     * Same pattern as readRepeatedMessage for plain varints: start points past the first tag.
     * Example with tag 8: bytes 08 01 08 02 10 05 and start 1 add 1 and 2, then tag 0x10 ≠ 8 stops
     * the loop and 4, the index of 0x10, is returned.
     */
    public static int readRepeatedInts(
            int limit,
            byte[] buffer, int start, int count, TailableList list, jw parser) {
        IntArrayList ints = (IntArrayList) list;
        start = readVarint32(buffer, start, parser);
        ints.addInt(parser.a);
        while (start < count) {
            int next = readVarint32(buffer, start, parser);
            if (limit != parser.a) {
                break;
            }
            start = readVarint32(buffer, next, parser);
            ints.addInt(parser.a);
        }
        return start;
    }

    /**
     * Reads a packed run: a varint byte length, then varints up to that limit. Example: 03 01 02
     * 03 at pos 0 gives length 3 and limit 4, adds 1, 2 and 3, and returns 4.
     */
    public static int readPackedInts(byte[] buf, int pos, TailableList empty, jw registry) throws DataException2 {
        IntArrayList newNote = (IntArrayList) empty;
        pos = readVarint32(buf, pos, registry);
        int length = registry.a;
        if (length >= 0) {
            // As in readLengthDelimited, subtracting pos from buf.length avoids int overflow when
            // the claimed length is huge.
            if (length > buf.length - pos) {
                DatabaseMapper.throwChecked("While parsing a protocol message, the input ended unexpectedly "
                        + "in the middle of a field.  This could mean either that the input "
                        + "has been truncated or that an embedded message misreported its own length.");
                return 0;
            }
            int limit = pos + length;
            while (pos < limit) {
                pos = readVarint32(buf, pos, registry);
                newNote.addInt(registry.a);
            }
            // A last varint that runs past limit leaves pos > limit, so the run counts as
            // malformed rather than trimmed.
            if (pos == limit) {
                return pos;
            } else {
                DatabaseMapper.throwChecked("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
                return 0;
            }
        } else {
            DatabaseMapper.throwChecked("CodedInputStream encountered an embedded string or message which claimed to have negative size.");
            return 0;
        }
    }

    /**
     * Skips over one field whose tag has no known handler, passing its tag and value to
     * unknownFields.c, and returns the position after it. keyPosition must point just past the
     * tag. limit bounds only the group case.
     */
    public static int readUnknownField(int expected, byte[] data, int keyPosition, int limit, UnknownFieldSetLite unknownFields, jw extensionRegistry) throws DataException2 {
        // Field number zero (tag >>> 3 == 0) is never a valid tag, whatever the wire type.
        if (expected >>> 3 == 0) {
            DatabaseMapper.throwChecked("Protocol message contained an invalid tag (zero).");
            return 0;
        }
        // The low three bits of the tag hold the wire type.
        switch (expected & 7) {
            case 0:
                // Wire type 0 is a varint read as 64 bits into extensionRegistry.b. Types 1 and 5
                // take eight and four little-endian bytes. Types 4, 6 and 7 fall through to the
                // default branch.
                int end = readVarint64(data, keyPosition, extensionRegistry);
                unknownFields.c(expected, extensionRegistry.b);
                return end;
            case 1:
                unknownFields.c(expected, readFixed64(keyPosition, data));
                return keyPosition + 8;
            case 2:
                int start = readVarint32(data, keyPosition, extensionRegistry);
                int length = extensionRegistry.a;
                // Length checks come before any bytes are taken, in the same order as
                // readLengthDelimited: negative size first, then overflow-safe remaining room.
                if (length < 0) {
                    DatabaseMapper.throwChecked("CodedInputStream encountered an embedded string or message which claimed to have negative size.");
                    return 0;
                }
                if (length > data.length - start) {
                    DatabaseMapper.throwChecked("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
                    return 0;
                }
                if (length == 0) {
                    unknownFields.c(expected, ByteString.b);
                } else {
                    unknownFields.c(expected, ByteString.j(data, start, length));
                }
                return start + length;
            case 3:
                // & binds tighter than |, so this keeps the field number and sets wire type 4.
                // Example: start tag 0x0B (field 1, type 3) expects end tag 0x0C.
                int endtag = expected & ~7 | 4;
                UnknownFieldSetLite childUnknownFieldSet = UnknownFieldSetLite.newInstance();
                int innerTag = 0;

                // The counter is raised before checkRecursionDepth sees it and lowered only after
                // the loop, so each nested group adds one level; the check refuses a depth of 100.
                checkRecursionDepth(++ extensionRegistry.c);
                while (keyPosition < limit) {
                    keyPosition = readVarint32(data, keyPosition, extensionRegistry);
                    innerTag = extensionRegistry.a;
                    if (innerTag == endtag) {
                        break;
                    }
                    // Inner fields are handled by this same method and land in the child set. The
                    // child set is handed to unknownFields.c only after the end tag is matched.
                    keyPosition = readUnknownField(innerTag, data, keyPosition, limit, childUnknownFieldSet, extensionRegistry);
                }
                extensionRegistry.c--;
                // Running out of input before the end tag, or reading past limit, leaves the group
                // open, which counts as a parse failure.
                if (keyPosition > limit || innerTag != endtag) {
                    DatabaseMapper.throwChecked("Failed to parse the message.");
                    return 0;
                }
                unknownFields.c(expected, childUnknownFieldSet);
                return keyPosition;
            case 5:
                unknownFields.c(expected, readFixed32(keyPosition, data));
                return keyPosition + 4;
            default:
                DatabaseMapper.throwChecked("Protocol message contained an invalid tag (zero).");
                return 0;
        }
    }

    public static void checkRecursionDepth(int part2) throws DataException2 {
        // Callers pass the already incremented depth, so the check fires at 100 levels.
        if (part2 >= 100) {
            DatabaseMapper.throwChecked("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.");

        }

    }

    /**
     * A byte that is non-negative as a signed Java byte has its high continuation bit clear and is
     * the whole value (0–127). Example: 0x05 sets registry.a to 5 and returns pos + 1. Longer
     * encodings go to readVarint32Slow.
     */
    public static int readVarint32(byte[] buf, int pos, jw registry) {
        int b = buf[pos++];
        if (b >= 0) {
            registry.a = b;
            return pos;
        }
        return readVarint32Slow(b, buf, pos, registry);
    }

    /**
     * firstByte has already been read and is negative. Each following byte adds seven bits; the
     * first non-negative one is the last and is shifted in whole. Example: 0xAC 0x02 gives 0x2C |
     * (2 << 7) = 300.
     */
    public static int readVarint32Slow(int firstByte, byte[] buf, int pos, jw registry) {
        byte b;

        int result = firstByte & 0x7F;
        b = buf[pos++];
        if (b >= 0) {
            registry.a = result | ((int) b << 7);
            return pos;
        }
        result |= (b & 0x7F) << 7;
        b = buf[pos++];
        if (b >= 0) {
            registry.a = result | ((int) b << 14);
            return pos;
        }
        result |= (b & 0x7F) << 14;
        b = buf[pos++];
        if (b >= 0) {
            registry.a = result | ((int) b << 21);
            return pos;
        }
        result |= (b & 0x7F) << 21;
        b = buf[pos++];
        if (b >= 0) {
            // In an int only the low four bits of the fifth byte survive the 28-bit shift; higher
            // bits fall off the top.
            registry.a = result | ((int) b << 28);
            return pos;
        }
        result |= (b & 0x7F) << 28;

        // Discard the upper bits: skip the remaining continuation bytes.
        while (buf[pos++] < 0) {
        }
        registry.a = result;
        return pos;
    }

    /**
     * Same encoding as readVarint32, widened to 64 bits and stored in result.b. Example: 0xAC 0x02
     * gives 300. The loop condition tests the byte just read, so it ends on the first byte with
     * the high bit clear.
     */
    public static int readVarint64(byte[] buf, int pos, jw result) {
        // The byte is sign-extended into the long, so x >= 0 means its continuation bit is clear.
        long x = buf[pos++];
        if (x >= 0) {
            result.b = x;
            return pos;
        }
        x = x & 0x7f;
        byte b = buf[pos++];
        x |= (long) (b & 0x7f) << 7;
        for (int i = 14; b < 0; i += 7) {
            b = buf[pos++];
            x |= (long) (b & 0x7f) << i;
        }
        result.b = x;
        return pos;
    }

    public static int readGroup(Object e, FieldCodec schema, byte[] data, int visibility, int scopeEnd, int tag, jw result) throws DataException2 {
        // schema must really be a ProtoSchema; any other FieldCodec fails the cast with
        // ClassCastException.
        ProtoSchema modelExist = (ProtoSchema) schema;

        // Depth is counted around parseInto as for embedded messages, and the group's tag is
        // passed along with the bounds.
        checkRecursionDepth(++ result.c);
        visibility = modelExist.parseInto(e, data, visibility, scopeEnd, tag, result);
        result.c--;
        result.d = e;
        return visibility;
    }

    /**
     * Reads a length prefix at position, hands exactly that many bytes to schema.parseFrom, and
     * returns position + length whatever parseFrom consumed. Example: 02 08 01 at position 0 with
     * limit 3 parses bytes [1, 3) and returns 3.
     */
    public static int readEmbeddedMessage(Object message, FieldCodec schema, byte[] data, int position, int limit, jw registers) throws DataException2 {
        int length = data[position++];
        // A first byte that reads negative as a signed byte has its continuation bit set, so
        // readVarint32Slow finishes the length from the next byte on.
        if (length < 0) { // If the size takes multiple bytes to encode, decode it.
            position = readVarint32Slow(length, data, position, registers);
            length = registers.a;
        }
        // The message must fit inside the enclosing limit, not merely inside the array, so a
        // nested message can't run into its parent's following fields.
        if (length >= 0 && length <= limit - position) {
            checkRecursionDepth(++ registers.c);
            int end = position + length;
            schema.parseFrom(message, data, position, end, registers);
            registers.c--;
            registers.d = message;
            return end;
        }
        DatabaseMapper.throwChecked("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
        return 0;
    }

    public static void notifyListeners(List<ListenerType> listeners, androidx.activity.a owner, LifecycleEvent event, ResultCallback6 callback) {
        int i;
        if (listeners != null && (i = listeners.size() - 1) >= 0) {
            ((ListenerType) listeners.get(i)).getClass();
            throw new NullPointerException();
        }

    }

    private static final String TAG_PREFIX = "TRuntime.";

    /**
     * Every tag gets the "TRuntime." prefix. Example: a 20-character cls gives a 29-character tag,
     * cut to its first 23 characters below API 26.
     */
    public static String logTag(String cls) {
        if (Build.VERSION.SDK_INT >= 26) {
            return TAG_PREFIX + cls;
        }
        // pre-O log tags are limited to 23 characters
        String t = TAG_PREFIX + cls;
        return t.length() > 23 ? t.substring(0, 23) : t;
    }

    /**
     * String.format runs only when the tag is loggable at DEBUG, so disabled logging skips the
     * formatting cost. fmt takes exactly one argument.
     */
    public static void logDebug(String cls, String fmt, Object arg) {
        String tag = logTag(cls);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(fmt, arg));
        }
    }

    /**
     * Log.isLoggable is checked against the same shortened tag that Log.e is given.
     */
    public static void logError(String cls, String msg, Exception e) {
        String tag = logTag(cls);
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, msg, e);
        }
    }

    /**
     * filesDir/verify/kept, created on each call when missing; the result of mkdirs is not
     * checked, so callers only ever see a missing folder through later file checks.
     */
    public static File getKeptVerifyDir(Context ctx) {
        File dir = new File(new File(ctx.getFilesDir(), "verify"), "kept");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }


    // Reads a kept verification's .json record together with its .msq copy; null if either is
    // missing or the record can't be read.
    public static LogEntry3 loadKeptVerification(Context app, String keep) {
        try {
            // A kept verification is the pair <keep>.json and <keep>.msq in the kept folder;
            // hasKeptVerification applies the same pair test without parsing.
            File jsonFile = new File(getKeptVerifyDir(app), keep + ".json");
            File msqFile = new File(getKeptVerifyDir(app), keep + ".msq");
            if (!jsonFile.isFile() || !msqFile.isFile()){
                return null;
            }
            JSONObject root = new JSONObject(new String(FileUtil2.readFileBytes(jsonFile), "UTF-8"));
            LogEntry3 kept = new LogEntry3();
            // org.json's optString yields "" for a missing key, and optInt and optBoolean yield 0
            // and false, so older or partial records load with empty strings rather than nulls.
            // compareSettings relies on that when it calls equals on these fields.
            kept.title = root.optString("signature");
            kept.subtitle = root.optString("release");
            kept.detail = root.optString("msqName");
            kept.note = root.optString("app");
            root.optLong("pickedAt");
            kept.timestamp = root.optLong("at");
            kept.json = root.optJSONObject("interchange");
            kept.file = msqFile;
            JSONArray ranges = root.optJSONArray("settings");
            // The null test sits in the loop condition, so a record without a "settings" array
            // yields an entry with no extras.
            for (int i = 0; ranges != null && i < ranges.length(); i++) {
                JSONObject note = ranges.optJSONObject(i);
                if (note != null) {
                    SettingsEntry entry = new SettingsEntry();
                    entry.title = note.optString("n");
                    entry.width = note.optInt("p");
                    entry.height = note.optInt("o");
                    entry.path = note.optString("r");
                    entry.type = note.optString("v");
                    entry.extra = note.optString("h");
                    entry.enabled = note.optBoolean("t");
                    // Extras are keyed by setting name; a repeated name replaces the earlier
                    // entry's value and keeps its first position in the linked map.
                    kept.extras.put(entry.title, entry);
                }
            }
            return kept;

        } catch (Throwable fail) {
            DiagnosticLog.log("VERIFY", "kept verification unreadable for " + keep + ": " + fail);
            return null;
        }

    }

    /** Walk one directory up to depth 2, appending files whose lower-cased name ends with one of
     *  {@code exts} to {@code out}. Hidden dirs (start with '.') are skipped. */
    public static void collectFiles(File dir, String[] exts, int depth, ArrayList<File> out, HashSet<String> visited, HashSet<String> seenPaths) {
        // With depth 0 at a root, the walk covers the root and two folder levels below it. The cap
        // is checked first so a full list stops the recursion at once.
        if (dir == null || depth > 2 || out.size() >= MAX_RESULTS) return;
        if (!dir.isDirectory()) return;
        String key;
        try { key = dir.getCanonicalPath(); } catch (Throwable t) { key = dir.getAbsolutePath(); }
        // visited is shared across the whole scan, so a folder reached again through a symlink or
        // through another root is listed only once, and link cycles end.
        if (!visited.add(key)) return;

        File[] children = dir.listFiles();
        if (children == null) return;
        // File compares by path name, so results come out in path order within each folder.
        Arrays.sort(children); // deterministic order

        for (File child : children) {
            if (out.size() >= MAX_RESULTS) return;
            if (child.isDirectory()) {
                String name = child.getName();
                if (name.startsWith(".")) continue;
                // A "Tunes" folder is not walked when scanning for .mst or .msq files.
                if ("Tunes".equals(name)) {
                    boolean skip = false;
                    for (String ext : exts) {
                        if (".mst".equals(ext) || ".msq".equals(ext)) {
                            skip = true;
                            break;
                        }
                    }
                    if (skip) continue;
                }
                collectFiles(child, exts, depth + 1, out, visited, seenPaths);
            } else {
                // Locale.US keeps lower-casing stable across device locales. The entries of exts
                // must be lower case themselves, since only the file name is lowered.
                String lower = child.getName().toLowerCase(Locale.US);
                for (String ext : exts) {
                    if (lower.endsWith(ext)) {
                        // Dedupe by canonical path so a file reached through different paths
                        // is listed once.
                        String canonical;
                        try { canonical = child.getCanonicalPath(); } catch (Throwable t) { canonical = child.getAbsolutePath(); }
                        if (seenPaths.add(canonical)) {
                            out.add(child);
                        }
                        // The break stops at the first matching extension, so one file is never
                        // tested against more extensions once it has matched.
                        break;
                    }
                }
            }
        }
    }


    /**
     * Writes the same format that parseTsvTable reads: tab between cells, newline between rows.
     * Example: [[rpm, map], [afr]] gives "rpm\tmap\nafr". An empty row becomes an empty line.
     * Cells holding a tab or newline would not read back the same.
     */
    public static String serializeTable(ArrayList<List<String>> table) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < table.size(); i++) {
            if (i > 0) sb.append('\n');
            List<String> row = table.get(i);
            for (int j = 0; j < row.size(); j++) {
                if (j > 0) sb.append('\t');
                sb.append(row.get(j));
            }
        }
        return sb.toString();
    }

    // Parse TSV (\t between cells, \n between rows) into at most 4 rows; empty cells and
    // case-insensitive duplicates within a row are dropped.
    public static ArrayList<List<String>> parseTsvTable(String tsv) {
        // Empty or null input yields null, not an empty list, so callers must check for null.
        if (tsv == null || tsv.isEmpty()) return null;
        ArrayList<List<String>> rows = new ArrayList<List<String>>();
        // -1 keeps trailing empty strings; blank lines preserve row alignment.
        String[] lines = tsv.split("\n", -1);
        // Rows past the fourth line are ignored. Example: "rpm\tRPM\t\tmap\n\nafr" gives [[rpm,
        // map], [], [afr]]; "RPM" is dropped as a case-insensitive duplicate and the blank cell is
        // skipped.
        for (int i = 0; i < lines.length && rows.size() < 4; i++) {
            ArrayList<String> cells = new ArrayList<String>();
            String[] parts = lines[i].split("\t");
            for (String cell : parts) {
                if (!cell.isEmpty() && !FileScanHelper.containsIgnoreCase(cells, cell)) {
                    cells.add(cell);
                }
            }
            rows.add(cells);
        }
        return rows;
    }

    // Returns the first candidate contained in names, spelled as names spells it.
    public static String findContainedName(IndexedKeyCollection names, String[] candidates) {
        for (String c : candidates) {
            if (!names.contains(c)) continue;
            for (String an : (Iterable<String>) names) {
                if (an.equalsIgnoreCase(c)) {
                    return an;
                }
            }
            return c;
        }
        return null;
    }

    // Picks the untaken names of the first sensor group that has any, or else up to two untaken
    // names in key order. The picks are added to taken.
    public static ArrayList<String> pickUniqueNames(TreeSet<String> taken, IndexedKeyCollection names) {
        ArrayList<String> out = new ArrayList<String>();
        for (String[][] group : sensorGroups) {
            for (String[] candidates : group) {
                String chosen = findContainedName(names, candidates);
                // taken compares case-insensitively only because each caller in this class builds
                // it with String.CASE_INSENSITIVE_ORDER.
                if (chosen != null && !taken.contains(chosen)) {
                    out.add(chosen);
                }
            }
            if (!out.isEmpty()) break;
        }
        if (out.isEmpty()) {
            for (Object key : names.keys) {
                String n = (String) key;
                if (out.size() >= 2) break;
                if (!taken.contains(n)) {
                    out.add(n);
                }
            }
        }
        taken.addAll(out);
        return out;
    }

    /**
     * Each row is a new ArrayList, so edits to the result's rows leave src untouched; the strings
     * themselves are shared.
     */
    public static ArrayList<List<String>> copyListOfLists(List<List<String>> src) {
        ArrayList<List<String>> out = new ArrayList<List<String>>();
        for (List<String> s : src) {
            out.add(new ArrayList<String>(s));
        }
        return out;
    }

    /**
     * The row count is clamped to 1–4: a count of 0 or less gives one row and 7 gives four. The
     * multi-row path indexes sensorGroups[a], which has exactly four groups.
     */
    public static ArrayList<List<String>> buildNameGroups(int count, IndexedKeyCollection names) {
        int want = Math.max(1, Math.min(4, count));
        ArrayList<List<String>> table = new ArrayList<List<String>>();
        if (want == 1) {
            // Single row: every alias that is present, else the first four names.
            ArrayList<String> sensors = new ArrayList<String>();
            // The single row takes the first present candidate of each alias slot. Only when none
            // is present do the first four keys of names fill it.
            for (String[] cands : sensorAliases) {
                String chosen = findContainedName(names, cands);
                if (chosen != null) sensors.add(chosen);
            }
            if (sensors.isEmpty()) {
                for (Object key : names.keys) {
                    String n = (String) key;
                    if (sensors.size() >= 4) break;
                    sensors.add(n);
                }
            }
            table.add(sensors);
            return table;
        }
        // One row per sensor group; a name is used only once across rows.
        TreeSet<String> taken = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (int a = 0; a < want; a++) {
            ArrayList<String> row = new ArrayList<String>();
            for (String[] cands : sensorGroups[a]) {
                String chosen = findContainedName(names, cands);
                // taken.add returns false for a name already used in an earlier row, ignoring
                // case, so a channel appears in at most one row.
                if (chosen != null && taken.add(chosen)) {
                    row.add(chosen);
                }
            }
            table.add(row);
        }
        // Fill rows left empty with names not taken yet, so there are still N rows.
        for (int a = 0; a < want; a++) {
            if (table.get(a).isEmpty()) {
                // A filler row can itself be empty when every name is already taken, so the table
                // keeps want rows but some may hold no names.
                table.set(a, pickUniqueNames(taken, names));
            }
        }
        return table;
    }

    /**
     * Drops names that names.contains rejects and case-insensitive repeats within a row. A row
     * that ends up empty is kept, so row positions line up with layout.
     */
    public static ArrayList<List<String>> filterKnownNames(ArrayList<List<String>> layout, IndexedKeyCollection names) {
        ArrayList<List<String>> clean = new ArrayList<List<String>>();
        for (List<String> row : layout) {
            ArrayList<String> cleaned = new ArrayList<String>();
            for (String n : row) {
                if (names.contains(n) && !containsIgnoreCase(cleaned, n)) {
                    cleaned.add(n);
                }
            }
            clean.add(cleaned);
        }
        return clean;
    }

    /**
     * Linear scan with equalsIgnoreCase; the rows it checks hold only a few names.
     */
    public static boolean containsIgnoreCase(ArrayList<String> row, String candidate) {
        for (String n : row) {
            if (n.equalsIgnoreCase(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a layout with one more row, except that four or more rows are only copied. Example:
     * a one-row table equal to the default single row yields buildNameGroups(2). Any other one-row
     * table gets a copy plus one row of untaken names.
     */
    public static ArrayList<List<String>> chooseNameSets(ArrayList<List<String>> table, IndexedKeyCollection names) {
        int pages = table.size();
        if (pages >= 4) {
            return copyListOfLists(table);
        }
        // With pages 0, buildNameGroups still makes one row, so the size test in sameNameSets
        // fails and the append path runs, giving a single row of untaken names.
        ArrayList<List<String>> matched = buildNameGroups(pages, names);
        if (sameNameSets(matched, table)) {
            return buildNameGroups(pages + 1, names);
        }
        ArrayList<List<String>> out = copyListOfLists(table);
        TreeSet<String> taken = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (List<String> a : table) {
            taken.addAll(a);
        }
        out.add(pickUniqueNames(taken, names));
        return out;
    }

    /**
     * Rows are compared as case-insensitive sets, so cell order and repeats don't matter. Example:
     * [RPM, map] matches [map, rpm]. Different row counts are never equal.
     */
    public static boolean sameNameSets(ArrayList<List<String>> task, List<List<String>> running) {
        if (running.size() != task.size()) {
            return false;
        }
        int index = 0;
        while (index < running.size()) {
            TreeSet<String> a = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            TreeSet<String> b = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            a.addAll((List)running.get(index));
            b.addAll((List)task.get(index));
            if (!a.equals(b)) {
                return false;
            }
            index++;
        }
        return true;
    }

    // Shortens a stored value for display: "raw|label" bit values show the quoted label (or the
    // raw number when there is no label); long values are cut to 37 chars plus an ellipsis.
    public static String formatDisplayName(String str) {
        int wrapped = str.indexOf('|');
        // A comma marks a comma-joined array value, so only comma-free values are read as
        // "raw|label". A label that contains a comma falls through to the length rule.
        if (wrapped >= 0 && str.indexOf(',') < 0) {
            String method = str.substring(wrapped + 1);
            // Example: "3|Enabled" shows as “Enabled” in curly quotes, and "3|" shows as "3".
            if (method.isEmpty()) {
                return str.substring(0, wrapped);
            }
            return Utils.concat3Strings("“", method, "”");
        }
        // Example: a 45-character value becomes its first 37 characters plus "…", 38 characters in
        // all.
        if (str.length() > 40) {
            return str.substring(0, 37).concat("…");
        }
        return str;
    }


    // Compares the settings kept in tune with the same fields decoded from the given page images.
    // Same raw bytes and value: pending (array fields also counted in sampleSize). Same raw bytes
    // but another value: cells, as "name: old → new". Different raw bytes with the same hash:
    // names, else values. Kept settings not found among fields go to target.
    public static GraphUpdateCallback compareSettings(LogEntry3 tune, EcuConfig config, List<PacketField> fields, Map<Integer, byte[]> blocks) {
        LinkedHashMap<String, SettingsEntry> saved = tune.extras;
        GraphUpdateCallback packed = new GraphUpdateCallback();
        // The geometry text goes into every field's definition hash through buildSettingEntry, so
        // a geometry change changes the hash of every field.
        String geometry = VerifyRecords.describeGeometry(config);

        HashSet<String> seenSettings = new HashSet<String>();
        for (PacketField entry : fields) {
            SettingsEntry stored = (SettingsEntry) saved.get(entry.name);
            // Fields that have no kept entry are ignored. Kept entries whose field can't be
            // decoded stay out of seenSettings and end up in target.
            if (stored == null) continue;
            SettingsEntry freshly = buildSettingEntry(entry, blocks, geometry);
            if (freshly == null) continue;
            seenSettings.add(entry.name);
            // path holds the raw bytes as lowercase hex, so this branch means the page bytes are
            // unchanged and only the decoded text is compared.
            if (freshly.path.equals(stored.path)) {
                boolean same2;
                if (stored.type.equals(freshly.type)) {
                    same2 = true;
                } else {
                    same2 = false;
                }
                if (!same2) {
                    // Numeric values count as equal when every comma-separated element matches
                    // within 1e-5 relative tolerance (plus 1e-9); NaN only matches NaN. Bit
                    // fields must match exactly.
                    boolean typeDiff;
                    if ("bits".equals(entry.unit)) {
                        typeDiff = true;
                    } else {
                        String[] storedParsed = stored.type.split(",");
                        String[] savedParsed = freshly.type.split(",");
                        typeDiff = storedParsed.length != savedParsed.length;
                        for (int index = 0; !typeDiff && index < storedParsed.length; index++) {
                            try {
                                double x = Double.parseDouble(storedParsed[index]);
                                double y = Double.parseDouble(savedParsed[index]);
                                // Example: stored 14.7000 and fresh 14.7001 differ by 1e-4, below
                                // 14.7001 × 1e-5 + 1e-9 ≈ 1.47e-4, so the field counts as
                                // unchanged. Text that fails to parse counts as a difference.
                                typeDiff = (Double.isNaN(x) != Double.isNaN(y)) || (!Double.isNaN(x) && Math.abs(x - y) > Math.max(Math.abs(x), Math.abs(y)) * 1.0E-5d + 1.0E-9d);
                            } catch (Throwable e) {
                                typeDiff = true;
                            }
                        }
                    }
                    if (typeDiff) {
                        ((ArrayList) packed.cells).add(entry.name + ": " + formatDisplayName(stored.type) + " → " + formatDisplayName(freshly.type));
                        continue;
                    }
                }
                ((HashSet) packed.pending).add(entry.name);
                // enabled was set from count > 1, so sampleSize counts the matching array fields
                // only.
                if (freshly.enabled) packed.sampleSize++;
            } else if (freshly.extra.equals(stored.extra)) {
                ((ArrayList) packed.names).add(entry.name);
            } else {
                ((ArrayList) packed.values).add(entry.name);
            }
        }
        // Insertion order of the kept map fixes the order of target.
        for (String candidate : saved.keySet()) {
            if (!seenSettings.contains(candidate)) {
                ((ArrayList) packed.target).add(candidate);
            }
        }
        return packed;
    }

    // Decodes one field from its page image: raw bytes as hex, the value text (bits as
    // "raw|label", otherwise comma-separated scaled values) and a hash of the field's
    // definition. Null for excluded fields or when the page doesn't cover the field.
    public static SettingsEntry buildSettingEntry(PacketField field, Map<Integer, byte[]> blocks, String geometry) {
        // reservedFlag fields are never decoded and always yield null.
        boolean excluded = field.reservedFlag;
        String hash = null;
        if (!excluded) {
            byte[] page = blocks.get(field.unusedInt);
            int count;
            if ("array".equals(field.unit)) {
                count = ConfigValues.clampedCount(field.category);
            } else {
                count = 1;
            }
            // Byte span is element size times element count. Example: if sizeOfDataType gives 2
            // and clampedCount gives 4, size is 8, so the page must hold at least offset + 8
            // bytes.
            int size = ConfigValues.sizeOfDataType(field.encoding) * count;
            if (page != null) {
                int offset = field.byteOffset;
                if (offset >= 0 && offset + size <= page.length) {
                    SettingsEntry entry = new SettingsEntry();
                    entry.title = field.name;
                    entry.width = field.unusedInt;
                    entry.height = offset;
                    entry.enabled = count > 1;
                    StringBuilder raw = new StringBuilder(size * 2);
                    for (int i = 0; i < size; i++) {
                        // Two lowercase hex digits per byte, so path is always 2 × size characters
                        // and compares byte for byte as text.
                        raw.append(String.format(Locale.US, "%02x", Integer.valueOf(page[field.byteOffset + i] & 0xff)));
                    }
                    entry.path = raw.toString();
                    String value;
                    if ("bits".equals(field.unit)) {
                        int bits = field.readRaw(page);
                        String label = field.enumLabel(bits);
                        // A null label still leaves the '|', as in "3|", which formatDisplayName
                        // shows as the raw number.
                        value = new StringBuilder().append(bits).append("|").append(label == null ? "" : label).toString();
                    } else {
                        int elements = "array".equals(field.unit) ? ConfigValues.clampedCount(field.category) : 1;
                        StringBuilder values = new StringBuilder();
                        for (int i = 0; i < elements; i++) {
                            if (i > 0) {
                                values.append(',');
                            }
                            int start = field.byteOffset;
                            // Element i sits at byteOffset + i × element size, inside the span
                            // already checked against the page length.
                            double scaled = field.decode(ConfigValues.readPackedValue(page, ConfigValues.sizeOfDataType(field.encoding) * i + start, field.encoding));
                            values.append(Double.isNaN(scaled) ? "NaN"
                                    : String.format(Locale.US, "%.6g", Double.valueOf(scaled)));
                        }
                        value = values.toString();
                    }
                    entry.type = value;
                    // Hash input is the geometry text, a newline, then the field description.
                    String hashInput = Utils.newBuilderPair(geometry, "\n").append(VerifyRecords.describeSetting(field)).toString();
                    try {
                        hash = TuneUtils.sha256Hex(8, hashInput.getBytes("UTF-8"));
                    } catch (Throwable e) {
                        // falls back to String.hashCode below
                    }
                    // The String.hashCode fallback gives a different hash format from sha256Hex,
                    // so a record written with one path won't match a record written with the
                    // other.
                    entry.extra = hash == null ? Integer.toHexString(hashInput.hashCode()) : hash;
                    return entry;
                }
            }
        }
        return null;
    }

    // Resumes a scan that was waiting for the storage permission, or tells the user it was denied.
    public static void onPermissionResult(ForgeBaseActivity activity, int requestCode, int[] grantResults) {
        GraphUpdateCallback scan = FileScanHelper.pendingScan;
        // The request code is held in sampleSize and the requesting activity class in pending;
        // scanForFiles fills these when it asks for permission.
        if (scan != null && scan.sampleSize == requestCode) {
            // The slot is cleared before the class check, so a mismatched or repeated callback
            // can't resume the same scan later.
            FileScanHelper.pendingScan = null;
            if ((Class) scan.pending == activity.getClass()) {
                // 0 is PackageManager.PERMISSION_GRANTED. An empty result array, as when the
                // request is cancelled, leads to the denial dialog.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    // The casts take back the title, extensions, extra folders and callback stored
                    // in the waiting scan. scanForFiles checks permission again, which now passes,
                    // and starts the scan.
                    scanForFiles(activity, requestCode, (String) scan.names, (String[]) scan.cells, (File[]) scan.values, (FileCallback) scan.target);
                    return;
                }
                new AlertDialog.Builder(activity).setTitle(TuneUtil.text(activity, 1604)).setMessage(TuneUtil.text(activity, 1605))
                        .setPositiveButton(TuneUtil.text(activity, 10), null).show();
            }
        }
    }

    // Converts a "(d)ddmm.mmmm" coordinate with its hemisphere letter to signed decimal degrees;
    // NaN when it can't be parsed.
    public static double nmeaCoordinate(int degreeDigits, String value, String hemisphere) {
        // Example: "4916.45" with 2 degree digits and "N" gives 49 + 16.45 / 60 ≈ 49.2742.
        // "12311.12" with 3 and "W" gives −(123 + 11.12 / 60) ≈ −123.1853.
        if (value != null && value.length() >= degreeDigits + 2) {
            try {
                double degrees = Double.parseDouble(value.substring(0, degreeDigits));
                double minutes = Double.parseDouble(value.substring(degreeDigits));
                // Minutes of 60 or more are rejected, so a malformed value can't roll over into
                // the next degree.
                if (!(minutes >= 60.0)) {
                    double result = minutes / 60.0 + degrees;
                    if ("S".equals(hemisphere) || "W".equals(hemisphere)) {
                        return -result;
                    }
                    if ("N".equals(hemisphere) || "E".equals(hemisphere)) {
                        return result;
                    }
                    // Hemisphere letters are matched exactly in upper case; any other letter or a
                    // null gives NaN.
                    return Double.NaN;
                }
            } catch (NumberFormatException e) {
                // not a number
            }
        }
        return Double.NaN;
    }

    // A sentence must start with '$'; when it has a '*', the two hex digits after it must equal
    // the XOR of the characters between '$' and '*'.
    public static boolean hasValidNmeaChecksum(String sentence) {
        // lastIndexOf means the last '*' in the sentence sets the checksum position.
        int star = sentence.lastIndexOf('*');
        if (sentence.startsWith("$")) {
            if (star >= 0) {
                // Exactly two characters after '*' are read; anything after them is ignored.
                // Example: "$A*41" passes, because the XOR of 'A' alone is 0x41.
                int end = star + 3;
                if (end > sentence.length()) {
                    return false;
                }
                int checksum = 0;
                for (int i = 1; i < star; i++) {
                    checksum ^= sentence.charAt(i);
                }
                try {
                    if (Integer.parseInt(sentence.substring(star + 1, end), 16) != checksum) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            // A '$' sentence without '*' passes, since there is no checksum to test.
            return true;
        }
        return false;
    }

    // Opens the system document picker; without one (or when it fails to start) falls back to
    // scanning storage. Where runtime permissions apply, the user first chooses between the two.
    public static void openFilePicker(Activity activity, int requestCode, boolean multiple, int scanRequestCode, String title, String[] extensions, File[] extraDirs, FileCallback callback, Runnable listener) {
        String[] actions = {"android.intent.action.OPEN_DOCUMENT", "android.intent.action.GET_CONTENT"};
        Intent intent = null;
        for (String action : actions) {
            Intent candidate = new Intent(action).addCategory("android.intent.category.OPENABLE").setType("*/*");
            if (multiple) {
                candidate.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            }
            try {
                // resolveActivity returns null when no installed app handles the intent.
                if (candidate.resolveActivity(activity.getPackageManager()) != null) {
                    intent = candidate;
                    break;
                }
            } catch (Throwable e) {
                // try the next action
            }
        }
        if (intent == null) {
            scanForFiles(activity, scanRequestCode, title, extensions, extraDirs, callback);
            return;
        }
        // Without runtime permissions there is no choice dialog: the picker starts at once,
        // listener runs, and a toast appears. A failed start falls back to the scan.
        if (!StorageAccess.usesRuntimePermissions()) {
            try {
                activity.startActivityForResult(intent, requestCode);
                if (listener != null) {
                    listener.run();
                }
                Toast.makeText(activity, TuneUtil.text(activity, 1600), Toast.LENGTH_LONG).show();
                return;
            } catch (Throwable e) {
                scanForFiles(activity, scanRequestCode, title, extensions, extraDirs, callback);
                return;
            }
        }
        // IntentLaunchListener handles the choice between the two options.
        new AlertDialog.Builder(activity).setTitle(title)
                .setItems(new String[]{TuneUtil.text(activity, 1601), TuneUtil.text(activity, 1602)},
                new IntentLaunchListener(activity, intent, requestCode, listener, scanRequestCode, title, extensions, extraDirs, callback))
                .setNegativeButton(TuneUtil.text(activity, 11), null)
                .show();
    }

    /**
     * The session's family is used only while connected; otherwise the last stored
     * "lastStartsFamily" preference applies, with "ms3" as default.
     */
    public static File getStartsFolder(Context context) {
        String family;
        if (!EcuConnection.isConnected()) {
            family = null;
        } else {
            family = currentFamilyKey();
        }
        return startsFolderFor(context.getExternalFilesDir(null), family == null ? DashPrefs.dashPrefs(context).getString("lastStartsFamily", "ms3") : family);
    }

    /**
     * Example: "rusefi" gives starts-rusefi, while null or "ms3" gives the plain starts folder.
     */
    public static File startsFolderFor(File base, String family) {
        return new File(base, family != null && !"ms3".equals(family) ? "starts-".concat(family) : "starts");
    }

    /**
     * Only checks that both files exist without reading the record, so loadKeptVerification can
     * still return null for a broken record. getKeptVerifyDir creates the folder as a side effect.
     */
    public static boolean hasKeptVerification(Context context, String keep) {
        return new File(getKeptVerifyDir(context), keep.concat(".json")).isFile() && new File(getKeptVerifyDir(context), keep.concat(".msq")).isFile();
    }

    /**
     * Example: [a, b] gives "a / b". An empty first part adds no length, so [, b] gives "b" with
     * no separator.
     */
    public static String joinWithSlashes(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append(part);
        }
        return sb.toString();
    }

    // Firmware family of a configuration, derived from its signature; null without one.
    public static String familyOf(EcuConfig config) {
        // Checks run in a fixed order: user-defined signatures first, then the MS1 prefix, rusefi,
        // speeduino, the MS2 prefix, with ms3 as the fallback.
        if (config != null) {
            String signature = config.signature;
            if (signature != null) {
                if (Signatures.isUserDefined(signature)) {
                    // Example: "My Tune 1.0" becomes "user-my_tune_1_0"; each run of characters
                    // outside a–z, 0–9, '_' and '-' turns into one underscore.
                    return "user-" + signature.toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]+", "_");
                }
                if (signature.startsWith("MS1")) {
                    return "ms1";
                }
                if (config.isRusefi()) {
                    return "rusefi";
                }
                if (config.isSpeeduino()) {
                    return "speeduino";
                }
                if (signature.startsWith("MS2")) {
                    return "ms2";
                }
                return "ms3";
            }
        }
        return null;
    }

    // Firmware family of the current session.
    public static String currentFamilyKey() {
        // Same keys and order as familyOf, read from the session state in TuneUtil. A null or
        // empty signature gives plain "user".
        if (TuneUtil.hasFlag) {
            String name = TuneUtil.signature;
            return "user"
                    .concat(name != null && !name.isEmpty() ? "-" + name.toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]+", "_")
                    : "");
        }
        if (TuneUtil.isMs1()) {
            return "ms1";
        }
        if (TuneUtil.isRusEfi()) {
            return "rusefi";
        }
        if (TuneUtil.hasConfigNotRusefi()) {
            return "speeduino";
        }
        if (TuneUtil.isTypeOne()) {
            return "ms2";
        }
        return "ms3";
    }

    // Scans the usual storage folders for files with the given extensions on a background thread.
    // Where needed the storage permission is requested first; onPermissionResult resumes the scan.
    public static void scanForFiles(Activity activity, int requestCode, String title, String[] extensions, File[] extraDirs, FileCallback callback) {
        // A result other than 0 (PERMISSION_GRANTED) stores every argument in pendingScan and asks
        // with requestCode; onPermissionResult must be forwarded that answer for the scan to
        // resume.
        if (StorageAccess.usesRuntimePermissions() && activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != 0) {
            pendingScan = new GraphUpdateCallback(activity, requestCode, title, extensions, extraDirs, callback);
            activity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Roots go in a fixed order: folder candidates, caller folders, public Downloads and
        // Documents, two fixed download paths, then the storage root. Several of them can name the
        // same folder through different paths.
        ArrayList<File> roots = new ArrayList<File>();
        try {
            File[] storageRoots = DashForgeUtils.getFolderCandidates();
            for (int i = 0; i < 5; i++) {
                roots.add(storageRoots[i]);
            }
        } catch (Throwable e) {
            // keep whatever roots were added
        }
        if (extraDirs != null) {
            for (File dir : extraDirs) {
                if (dir != null) {
                    roots.add(dir);
                }
            }
        }
        try {
            roots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        } catch (Throwable e) {
            // folder unavailable
        }
        try {
            roots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
        } catch (Throwable e) {
            // folder unavailable
        }
        roots.add(new File("/storage/emulated/0/Download"));
        roots.add(new File("/sdcard/Download"));
        try {
            roots.add(Environment.getExternalStorageDirectory());
        } catch (Throwable e) {
            // folder unavailable
        }
        Toast toast = Toast.makeText(activity, TuneUtil.text(activity, 1603), Toast.LENGTH_SHORT);
        toast.show();
        // Returns at once; the walk runs on the "file-scan" thread with the roots, extensions,
        // title, callback and the shown toast passed to TaskRunner3.
        new Thread(new TaskRunner3(roots, extensions, activity, toast, title, callback), "file-scan").start();
    }

    // Display name of a content Uri, or the last segment of its path when the provider has none.
    public static String getDisplayName(Activity activity, Uri uri) {
        Cursor cursor = null;
        String name = null;
        try {
            // "_display_name" is the OpenableColumns.DISPLAY_NAME column. A query that fails or
            // finds no row leaves name null.
            cursor = activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Throwable e) {
            name = null;
        }
        // The cursor is closed whether or not the query succeeded, and a null cursor is skipped.
        if (cursor != null) {
            cursor.close();
        }
        if (name != null && !name.isEmpty()) {
            return name;
        }
        String lastPathSegment = uri.getLastPathSegment();
        // Example: last segment "x/y/tune.msq" gives "tune.msq"; a segment without '/' is returned
        // as it is, and it may be null.
        return lastPathSegment != null && lastPathSegment.contains("/")
                ? lastPathSegment.substring(lastPathSegment.lastIndexOf('/') + 1) : lastPathSegment;
    }
}
