/*
 * Keeps a marker of a re-space that may be only partly written, as JSON in respace/torn.json under
 * the app's files directory, and uses it to warn, repair or clear. saveTornRecord and
 * loadTornRecord write and read the file, and loadMatchingRecord narrows it to the current
 * definition, tune key and signature for the warning methods. Repair runs as callback chains by
 * index: readChunksFrom reads each segment's block, and verifyChunksFrom writes a segment's
 * differing chunks and, past the last index, clears the marker and applies or undoes the re-space.
 * Static fields share the shown and applied record and the apply-time burn state.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import cc.mibevo.dashforge.TableViewerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TornRespace {

    // Stands for a marker file that exists but could not be read
    public static final TuneStatusPanel EMPTY_RECORD = new TuneStatusPanel();

    // The re-space the grids currently show and the one last applied
    public static TuneStatusPanel activeRecord;
    public static TuneStatusPanel appliedRecord;
    // The burn state at apply time: after a later burn the Undo leaves the unburned list alone
    public static long appliedBurnId;
    // The pages that were unburned at apply time
    public static Set unburnedPages = new LinkedHashSet<>();

    /**
     * One entry per segment, in record order; the list holds the segments' own valueBytes arrays,
     * so writing into them changes the record.
     */
    public static ArrayList getBeforeArrays(TuneStatusPanel record) {
        ArrayList out = new ArrayList<>();
        for (Object o : (ArrayList) record.toast)
            out.add(((SegmentState) o).valueBytes);
        return out;
    }

    /**
     * Same walk as getBeforeArrays, collecting keyBytes instead.
     */
    public static ArrayList getAfterArrays(TuneStatusPanel record) {
        ArrayList out = new ArrayList<>();
        for (Object o : (ArrayList) record.toast)
            out.add(((SegmentState) o).keyBytes);
        return out;
    }

    /** The bytes each segment held before the re-space (keyBytes). */
    public static ArrayList beforeImage(TuneStatusPanel record) {
        return getAfterArrays(record);
    }

    /** The bytes each segment holds after the re-space (valueBytes). */
    public static ArrayList afterImage(TuneStatusPanel record) {
        return getBeforeArrays(record);
    }

    // Sets or clears the re-space the grids show. An Undo of the applied re-space takes
    // the pages that are as burned again off the unburned list
    public static void applyOrUndoRespace(Context ctx, EcuConfig ecuDef,
                                          TuneStatusPanel record, boolean showOrange,
                                          Set unburned, long burnEpoch) {
        // Apply: the record becomes both shown and applied, with its burn epoch and unburned set;
        // a null set is replaced by a new empty one.
        if (showOrange) {
            activeRecord = record;
            appliedRecord = record;
            appliedBurnId = burnEpoch;
            unburnedPages = unburned != null ? unburned : new LinkedHashSet<Integer>();
        } else {
            activeRecord = null;
            // Only an undo of the record last applied, compared by identity, touches the unburned
            // pages; any other undo only clears the shown and applied state.
            if (appliedRecord == record) {
                Set applyTimeUnburned = unburnedPages;
                long applyBurnId = appliedBurnId;
                // The page clean-up is skipped without a definition, when nothing was unburned at
                // apply time, or while TuneController2 is active.
                if (ecuDef != null
                        && applyTimeUnburned != null && !applyTimeUnburned.isEmpty()
                        && !TuneController2.isActive()) {
                    // Any difference between BurnHelper.lastReadMillis and the epoch stored at
                    // apply skips the clean-up for every page.
                    if (BurnHelper.lastReadMillis != applyBurnId) {
                        DiagnosticLog.log("RESPACE", "a burn since the Apply: the "
                                + "Undo leaves the unburned list as it is");
                    } else {
                        // Each page number from collectCodes is judged on its own; pages that were
                        // not unburned at apply, or that have no page code, are passed over.
                        for (Integer page : (LinkedHashSet<Integer>) record.collectCodes()) {
                            int offset = page;
                            if (!applyTimeUnburned.contains(page))
                                continue;
                            int code = EcuConfig.pageCode(ecuDef, offset);
                            if (code < 0) continue;
                            // A write without an answer: nothing says what the page holds
                            if (BurnHelper.pendingKeys.contains(
                                    BurnHelper.pageKey(code))) {
                                DiagnosticLog.log("RESPACE", "after the Undo, page "
                                        + offset + " had a write whose answer was "
                                        + "lost: kept on the list");
                                continue;
                            }
                            // Collects the record's segments on this page; their length field
                            // serves as the start position within the page.
                            ArrayList<SegmentState> pageSegs = new ArrayList<>();
                            for (Object o : (ArrayList) record.toast) {
                                SegmentState f1 = (SegmentState) o;
                                if (f1.offset == offset) pageSegs.add(f1);
                            }
                            // Each unburned byte must equal the record's key byte at its place
                            Map shadow = BurnHelper.pageMapFor(code);
                            // A missing or empty shadow map leaves asBurned false, so the page
                            // stays on the list.
                            boolean asBurned = shadow != null && !shadow.isEmpty();
                            if (asBurned) {
                                for (Map.Entry bk : (Set<Map.Entry>) shadow.entrySet()) {
                                    int v = (Integer) bk.getKey();
                                    SegmentState f1 = null;
                                    for (SegmentState x : pageSegs) {
                                        // A shadow position v falls in segment x when x.length <=
                                        // v < x.length + keyBytes.length, e.g. start 40 with 8 key
                                        // bytes covers 40 to 47, and position 43 is compared with
                                        // keyBytes[3].
                                        if (v >= x.length && v < x.length + x.keyBytes.length) {
                                            f1 = x;
                                            break;
                                        }
                                    }
                                    // A shadow byte outside every segment, or unequal to the key
                                    // byte at that place, means the page holds other unburned
                                    // writes.
                                    if (f1 == null
                                            || f1.keyBytes[v - f1.length] != ((Byte) bk.getValue()).byteValue()) {
                                        asBurned = false;
                                        break;
                                    }
                                }
                            }
                            if (asBurned) {
                                // When holds are allowed and the page is the one RamHold currently
                                // holds, the hold is discarded through RamHold; otherwise the page
                                // leaves the profile's pending set and its shadow map is forgotten
                                // here.
                                if (RamHold.isHoldAllowed()
                                        && RamHold.currentHeldPage() == code)
                                    RamHold.discardHold(ctx, "a re-space was undone: "
                                            + "the page is as burned");
                                else {
                                    BurnHelper.pendingPagesFor(ecuDef.profileName).remove(page);
                                    BurnHelper.forgetPageMap(code);
                                }
                                DiagnosticLog.log("RESPACE", "after the Undo, page "
                                        + offset + " is as burned again: off the "
                                        + "unburned list");
                            } else {
                                DiagnosticLog.log("RESPACE", "after the Undo, page "
                                        + offset + " still has other unburned writes: "
                                        + "kept on the list");
                            }
                        }
                    }
                }
            }
            // Every undo, matching or not, ends with no applied record and a new empty unburned
            // set.
            appliedRecord = null;
            unburnedPages = new LinkedHashSet<>();
        }
    }

    /**
     * Identity test: only the shared EMPTY_RECORD instance counts, not a record that merely has
     * empty fields.
     */
    public static boolean isEmptyRecord(TuneStatusPanel r) { return r == EMPTY_RECORD; }

    // After a whole tune was written: clears the marker when the written pages cover all of
    // the marker's pages, else returns the warning when asked for
    public static String getCoverageMessage(Context ctx, EcuConfig ecuDef,
                                            ArrayList faultySpans,
                                            boolean includeNoMarkerHint) {
        // No marker, or one for another definition, tune or signature, means no message at all.
        TuneStatusPanel record = loadMatchingRecord(ctx, ecuDef);
        if (record == null) return null;
        // An unreadable marker can not be checked for coverage, so it only yields the generic
        // hint, and only when asked.
        if (isEmptyRecord(record))
            return includeNoMarkerHint
                    ? TuneUtil.getStringOrFallback(ctx, 3746) : null;
        // Each page of the record must map to a code contained in faultySpans; the first page that
        // does not returns the warning with the record's title, or null without the hint.
        for (Integer offset : (LinkedHashSet<Integer>) record.collectCodes()) {
            int code = EcuConfig.pageCode(ecuDef, offset);
            if (!faultySpans.contains(code)) {
                return includeNoMarkerHint
                        ? TuneUtil.formatText(ctx, 3745, (String) record.root)
                        : null;
            }
        }
        // Reached only when no page was missing, so the marker is removed.
        clearTornMarker(ctx, record);
        DiagnosticLog.log("RESPACE", "a whole tune covers the torn re-space's "
                + "pages: its record is cleared");
        return null;
    }

    public static void runWhenReady(Activity activity, Runnable onTuneCurrent,
                                    ResultHandler onRepairNeeded) {
        EcuConnection transport = EcuConnection.current;
        // Whether a connection is open is passed to requestChecksum as live; the activity, both
        // callbacks and the value 20 are handed to CrankingSettingsHolder unchanged.
        boolean live = transport != null && transport.isConnected();
        TuneTransfer.requestChecksum(live,
                new CrankingSettingsHolder(activity, onRepairNeeded, onTuneCurrent, 20));
    }

    // The indices of the chunks of chunkSize bytes that differ between the two arrays
    public static int[] diffChunkIndices(byte[] read, byte[] want, int chunkSize) {
        // Only whole chunks within the shorter array are compared, e.g. lengths 10 and 12 with
        // chunkSize 4 give n = 2, so bytes 8 and up are ignored; chunkSize must be above zero.
        int n = Math.min(read.length, want.length) / chunkSize;
        boolean[] diff = new boolean[n];
        int count = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < chunkSize; j++) {
                // The first differing byte flags the chunk and skips the rest of it.
                if (read[i * chunkSize + j] != want[i * chunkSize + j]) {
                    diff[i] = true;
                    break;
                }
            }
            if (diff[i]) count++;
        }
        // The second pass writes the flagged indices in ascending order into an array sized by
        // count.
        int[] out = new int[count];
        int k = 0;
        for (int i = 0; i < n; i++)
            if (diff[i]) out[k++] = i;
        return out;
    }

    public static void saveTornRecord(Context ctx, TuneStatusPanel record) throws IOException {
        File file = new File(ctx.getFilesDir(), "respace/torn.json");
        file.getParentFile().mkdirs();
        byte[] body;
        // A record without expectedId or without segments is refused through throwIllegalArgument;
        // the return keeps body definitely assigned for the write below.
        if (record == null || record.expectedId == null || ((ArrayList) record.toast).isEmpty()) {
            DatabaseMapper.throwIllegalArgument("a marker needs its definition and arrays");
            return;
        } else {
            try {
                JSONObject root = new JSONObject();
                // Keys: v is the format number 1, base the definition, where the tune key, title
                // the name used in warnings, id the identity clearTornMarker compares and car the
                // signature; axis holds the container string.
                root.put("v", 1);
                root.put("base", (String) record.expectedId);
                root.put("where", (String) record.host);
                root.put("title", (String) record.root);
                root.put("axis", (String) record.container);
                root.put("id", (String) record.rows);
                root.put("car", (String) record.ignoredViews);
                JSONArray arrays = new JSONArray();
                for (Object o : (ArrayList) record.toast) {
                    SegmentState f = (SegmentState) o;
                    JSONObject e = new JSONObject();
                    // Per segment: n the name, pg the page, o the start position, w the chunk
                    // size, and b and a the keyBytes and valueBytes as hex.
                    e.put("n", f.name);
                    e.put("pg", f.offset);
                    e.put("o", f.length);
                    e.put("w", f.version);
                    e.put("b", TuneUtil.toHex(f.keyBytes));
                    e.put("a", TuneUtil.toHex(f.valueBytes));
                    arrays.put(e);
                }
                root.put("arrays", arrays);
                body = root.toString().getBytes("UTF-8");
            } catch (Exception jsonEx) {
                throw new IllegalStateException(
                        jsonEx);
            }
        }
        TuneUtils.writeFileAtomically(file, body);
    }

    // null without a marker file, EMPTY_RECORD when the file can not be read
    public static TuneStatusPanel loadTornRecord(Context ctx) {
        File file = new File(ctx.getFilesDir(), "respace/torn.json");
        if (!file.isFile()) return null;
        try {
            String text = new String(FileUtil2.readFileBytes(file), "UTF-8");
            TuneStatusPanel record = TuneUtil.parseArrayTemplate(text);
            // A parse that returns null is treated the same as an unreadable file.
            return record != null ? record : EMPTY_RECORD;
        } catch (Throwable e) {
            return EMPTY_RECORD;
        }
    }

    /**
     * First-seen order is kept and duplicate pages are dropped.
     */
    public static LinkedHashSet collectPageNumbers(SeriesState rep) {
        // Series pages come first, then the pages of each layer's source; both are read from
        // unusedInt.
        LinkedHashSet out = new LinkedHashSet<>();
        for (Object s : rep.series)
            out.add(((PacketField) s).unusedInt);
        for (Object l : rep.layers)
            out.add(((CellGrid) l).source.unusedInt);
        return out;
    }

    public static void readAllChunks(EcuConfig ecuDef, TuneStatusPanel record,
                                     ResultListener2 cb) {
        // Starts readChunksFrom at segment 0 with a new empty accumulator.
        readChunksFrom(ecuDef, record, 0, new ArrayList<>(), cb);
    }

    public static String getRespaceError(Context ctx, EcuConfig ecuDef,
                                         List damagedSpanCodes) {
        TuneStatusPanel record = loadMatchingRecord(ctx, ecuDef);
        if (record == null)
            return null;
        // An unreadable marker gives the generic message without any target check.
        if (isEmptyRecord(record))
            return TuneUtil.getStringOrFallback(ctx, 3746);
        // A matching record still needs matchesTarget to accept the profile, tune key and damaged
        // span codes before its title is reported.
        if (!record.matchesTarget(ecuDef.profileName, currentTuneKey(), damagedSpanCodes))
            return null;
        return TuneUtil.formatText(ctx, 3745, (String) record.root);
    }

    public static void readChunksFrom(EcuConfig ecuDef, TuneStatusPanel record, int i,
                                      ArrayList acc, ResultListener2 cb) {
        // Past the last segment the accumulator goes to cb as it is; an empty segment list
        // delivers it at once.
        if (i >= ((ArrayList) record.toast).size()) {
            cb.deliver(acc);
            return;
        }
        SegmentState f = (SegmentState) ((ArrayList) record.toast).get(i);
        int mtbCode = EcuConfig.pageCode(ecuDef, f.offset);
        // One page without a code aborts the whole read with null rather than a partial list.
        if (mtbCode < 0) {
            cb.deliver(null);
            return;
        }
        // Reads keyBytes.length bytes from the segment's start position; ChunkLoadCallback is
        // handed cb, acc, the definition, the record and index i.
        MemoryBlockReader.readBlock(mtbCode, f.length,
                f.keyBytes.length, new ChunkLoadCallback(cb, acc, ecuDef, record, i, 1));
    }

    public static boolean isRecordValid(TuneStatusPanel record) {
        if (record == null || isEmptyRecord(record)) return false;
        // The signature check applies only when the record carries one; with TuneController2
        // active the current signature counts as empty, which fails it.
        if (!((String) record.ignoredViews).isEmpty()) {
            String sig = TuneController2.isActive() ? "" : Flags.getCurrentSignature();
            return sig != null && !sig.isEmpty()
                    && Flags.matchesSignature((String) record.ignoredViews, sig);
        }
        return true;
    }

    // Deletes the marker file when it describes the given re-space
    public static void clearTornMarker(Context ctx, TuneStatusPanel record) {
        TuneStatusPanel current = loadTornRecord(ctx);
        // The marker on disk is reloaded and removed only when its id equals the given record's
        // id, so a marker for another re-space stays.
        if (current == null || isEmptyRecord(current) || record == null
                || !((String) current.rows).equals((String) record.rows))
            return;
        // A false result from delete, such as for a file already gone, is silent.
        if (new File(ctx.getFilesDir(), "respace/torn.json").delete())
            DiagnosticLog.log("RESPACE", "torn marker cleared");
    }

    // The marker only applies to the tune it was recorded against: same definition, same
    // tune key and, where both are known, the same signature
    public static TuneStatusPanel loadMatchingRecord(Context ctx, EcuConfig ecuDef) {
        TuneStatusPanel record = loadTornRecord(ctx);
        // null and EMPTY_RECORD pass straight through, so callers must test for EMPTY_RECORD
        // themselves.
        if (record == null || isEmptyRecord(record))
            return record;
        if (ecuDef == null || !ecuDef.profileName.equals((String) record.expectedId))
            return null;
        if (!((String) record.host).equals(currentTuneKey()))
            return null;
        String sig = TuneController2.isActive() ? "" : Flags.getCurrentSignature();
        // Unlike isRecordValid, an unknown current signature (null, empty, or TuneController2
        // active) lets the record through.
        if (((String) record.ignoredViews).isEmpty() || sig == null || sig.isEmpty()
                || Flags.matchesSignature((String) record.ignoredViews, sig))
            return record;
        return null;
    }

    public static void verifyChunksFrom(Context ctx, EcuConfig ecuDef, TuneMode options,
                                        TuneStatusPanel record, List preData,
                                        boolean isVerify, int faultyIndex, ThresholdTracker ph1) {
        // faultySpans here is the record's segment list, walked by faultyIndex one call at a time.
        ArrayList faultySpans = (ArrayList) record.toast;
        // Past the last segment the finish uses the context, definition, record and apply settings
        // stored in ph1, not this call's parameters, and then passes the record to the result
        // handler.
        if (faultyIndex >= faultySpans.size()) {
            Context rctx = (Context) ph1.lastOnTimes;
            TuneStatusPanel rrec = (TuneStatusPanel) ph1.lastOffTimes;
            clearTornMarker(rctx, rrec);
            applyOrUndoRespace(rctx, (EcuConfig) ph1.activeFlags,
                    (TuneStatusPanel) ph1.lastOffTimes, ph1.primed, (Set) ph1.lastValue,
                    ph1.lastChangeTime);
            ((ResultHandler) ph1.config).showResults(rrec);
            return;
        }
        SegmentState f = (SegmentState) faultySpans.get(faultyIndex);
        int mtbCode = EcuConfig.pageCode(ecuDef, f.offset);
        // A page without a code reports the message, passing whether this is past the first
        // segment, and ends this call.
        if (mtbCode < 0) {
            ph1.reportState(TuneUtil.getStringOrFallback(ctx, 3503),
                    faultyIndex > 0);
            return;
        }
        byte[] have = (byte[]) preData.get(faultyIndex);
        // A verify pass writes valueBytes; otherwise keyBytes are written.
        byte[] desired = isVerify ? f.valueBytes : f.keyBytes;
        // Only the chunks that differ from what was read are written
        int blockSize = MemoryBlockReader.maxBlockSize();
        // version is the chunk size; e.g. version 4 and changed [1, 3] take desired bytes 4 to 7
        // and 12 to 15.
        int[] changed = diffChunkIndices(have, desired, f.version);
        byte[][] changedData = new byte[changed.length][];
        for (int k = 0; k < changed.length; k++)
            changedData[k] = Arrays.copyOfRange(desired, changed[k] * f.version,
                    (changed[k] + 1) * f.version);
        // Only the changed chunks and their indices go to buildBlocks, together with the segment's
        // start position and maxBlockSize as the limit.
        ArrayList blocks = MemoryBlockReader.buildBlocks(f.length, f.version, changed,
                changedData, blockSize);
        int totalPages = faultySpans.size();
        TableViewerActivity targetB = (TableViewerActivity) ((ResultHandler) ph1.config).target;
        // Marks the viewer busy and shows a one-based index over the segment count, e.g. 1 of 3
        // for the first segment.
        targetB.isTuningPending = true;
        targetB.statusText.setText(TuneUtil.formatText(targetB,
                3723, faultyIndex + 1, totalPages));
        // ChunkVerifyCallback receives ph1, the segment, isVerify, faultyIndex, the context,
        // definition, options, record and preData.
        MemoryBlockReader.validateAndWrite(ctx, ecuDef, options, f.offset, mtbCode, blocks, null,
                new ChunkVerifyCallback(ph1, f, isVerify, faultyIndex, ctx, ecuDef, options, record,
                        preData));
    }

    public static void readChunksAt(EcuConfig ecuDef, ArrayList faultySpans, int idx, ArrayList acc,
                                    ResultListener2 cb) {
        // Same chain as readChunksFrom over PacketField entries, delivering acc at the end or null
        // for a page without a code.
        if (idx >= faultySpans.size()) {
            cb.deliver(acc);
            return;
        }
        PacketField f = (PacketField) faultySpans.get(idx);
        int mtbCode = EcuConfig.pageCode(ecuDef, f.unusedInt);
        if (mtbCode < 0) {
            cb.deliver(null);
            return;
        }
        // The size is the cell count times the data type size, e.g. 16 cells of a 2-byte type read
        // 32 bytes from byteOffset.
        MemoryBlockReader.readBlock(mtbCode, f.byteOffset,
                TuneUtil.cellCount(f) * ConfigValues.sizeOfDataType(f.encoding),
                new ChunkLoadCallback(cb, acc, ecuDef, faultySpans, idx, 0));
    }

    public static String checkTornPage(Context ctx) {
        String sig = TuneUtil.getSignatureFromPrefs(ctx);
        EcuConfig def = SignatureVerifier.findDescriptor(ctx, sig);
        if (def == null) return null;
        // Pages are numbered from 1 to pageCount; the first page whose code is 8 is checked,
        // passed by its page number.
        for (int p = 1; p <= def.pageCount; p++)
            if (EcuConfig.pageCode(def, p) == 8)
                return getRespaceError(ctx, def, Collections.singletonList(p));
        return null;
    }

    public static String currentTuneKey() {
        TuneController2 ov = TuneController2.instance;
        // Without a TuneController2 instance the key is "ecu", else "mst:" followed by its view
        // string; markers store this under "where".
        return ov == null ? "ecu" : "mst:".concat((String) ov.view);
    }
}
