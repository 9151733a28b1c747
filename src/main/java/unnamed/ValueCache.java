/*
 * Caches ECU settings that rule and formula expressions refer to for one definition file, so those
 * expressions can be evaluated. loadTable gathers identifiers from the definition, keeps those
 * that name real fields, sorts them and groups them into per-page read spans. step then reads one
 * span after another through the connection, with stepOrRetry giving up after a few attempts.
 * finish marks the cache ready and runs the queued callbacks. The static current field holds the
 * active cache, and a newer load makes an older one abort. onFrame schedules a debounced flush
 * whenever a frame overlaps a captured field.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ValueCache implements ValueSource {

    /**
     * The active cache; step stops any cache that is no longer this one.
     */
    public static volatile ValueCache current;
    /**
     * Set by onFrame to the cache whose field a frame touched, just before flushTask is scheduled.
     */
    public static ValueCache lastActive;
    public static Handler retryHandler;
    public static final Pattern identifierPattern = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");
    // Identifiers that are never collected as field names.
    public static final HashSet<String> skippedNames = new HashSet<>(Arrays.asList("bitStringValue", "arrayValue"));
    /**
     * One shared instance, so removeCallbacks cancels the pending flush before a new one is
     * scheduled; this is what debounces bursts of frames.
     */
    public static final BackgroundTask6 flushTask = new BackgroundTask6(1);
    public volatile boolean loading;
    public volatile boolean ready;
    /**
     * Set by finish to ready and not aborted.
     */
    public volatile boolean usable;
    public volatile boolean aborted;
    public Context appContext;
    public EcuConfig table;
    public volatile boolean pendingRefresh;
    public final HashMap<String, Double> numbers = new HashMap<>();
    public final ArrayList<Runnable> pendingCallbacks = new ArrayList<>();
    /**
     * Creation time, which loadTable uses for its 30-second reuse window.
     */
    public final long openedAt = SystemClock.elapsedRealtime();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList<PacketField> entries = new ArrayList<>();
    public final String key;
    public final Map<String, String[]> stringArrays;
    public final HashMap<String, PacketField> entriesByName;

    public ValueCache(String key, Map stringArrays, HashMap entriesByName) {
        this.key = key;
        this.stringArrays = stringArrays;
        this.entriesByName = entriesByName;
    }

    // Re-posts the same span after a short delay while attempts remain; otherwise marks the run
    // as aborted and moves on to the next span.
    public static void stepOrRetry(ValueCache cache, EcuConnection conn, EcuConfig table, ArrayList spans, int index, int attempt) {
        // A retry is posted only while attempt + 1 is below 3 and the connection is open; for
        // example, attempt 2 gives 3, which is not below 3, so the cache is marked aborted.
        if (attempt + 1 < 3 && conn != null && conn.isOpen()) {
            cache.mainHandler.postDelayed(new RetryTask(cache, conn, table, spans, index, attempt), 60L);
            return;
        }
        // Later spans are still read, but usable ends up false.
        cache.aborted = true;
        cache.step(conn, table, spans, index + 1, 0);
    }

    /**
     * Returns the current cache only when its key equals the given one; a null key always gives
     * null.
     */
    public static ValueCache activeFor(String key) {
        ValueCache vc = current;
        if (vc != null && key != null && vc.key.equals(key)) {
            return vc;
        }
        return null;
    }

    public static void onFrame(byte[] frame) {
        ValueCache vc = current;
        if (vc == null) return;
        // Unrecognised frames are ignored.
        int[] h = parseHeader(frame);
        if (h == null) return;
        int page = h[0], offset = h[1], payload = h[2];
        if (vc.table == null) return;
        // A frame touching any captured field schedules one debounced flush.
        ArrayList<PacketField> captured = vc.entries;
        int size = captured.size();
        for (int i = 0; i < size; i++) {
            PacketField f = captured.get(i);
            // A field matches when it is on the frame's page and its byte range overlaps the
            // frame's range. For example, a 2-byte field at 10 and a frame at offset 11 with
            // length 4 overlap, because 10 < 15 and 12 > 11. The first match schedules the flush
            // and returns.
            if (EcuConfig.pageCode(vc.table, f.unusedInt) == page) {
                int start = f.byteOffset;
                if (start < offset + payload && ConfigValues.sizeOfDataType(f.encoding) + start > offset) {
                    lastActive = vc;
                    if (retryHandler == null) retryHandler = new Handler(Looper.getMainLooper());
                    retryHandler.removeCallbacks(flushTask);
                    retryHandler.postDelayed(flushTask, 400L);
                    return;
                }
            }
        }
    }

    /**
     * Every early exit runs onReady at once, so callers get their callback whether or not a read
     * happens.
     */
    public static void loadTable(Context context, String fileName, Runnable onReady) {
        if (fileName == null || fileName.isEmpty()) {
            if (onReady != null) onReady.run();
            return;
        }
        ValueCache vc = current;
        // A cache for the same file is reused while it is loading, usable or younger than 30
        // seconds, so a failed load is not retried until that window ends.
        if (vc != null && vc.key.equals(fileName)
                && (vc.loading || vc.usable || SystemClock.elapsedRealtime() - vc.openedAt < 30000L)) {
            if (onReady == null) return;
            // If the cache is ready the callback runs now; otherwise finish runs it later.
            if (vc.ready) {
                onReady.run();
            } else {
                vc.pendingCallbacks.add(onReady);
            }
            return;
        }
        EcuConnection conn = EcuConnection.current;
        if (conn == null || !conn.isOpen()) {
            if (onReady != null) onReady.run();
            return;
        }
        List<PacketField> table = ConfigValues.getTableList(context, fileName);
        EcuConfig desc = SignatureVerifier.findDescriptor(context, fileName);
        if (table == null || desc == null) {
            if (onReady != null) onReady.run();
            return;
        }
        HashMap<String, PacketField> byName = new HashMap<>();
        for (PacketField f : table) {
            byName.put(f.name, f);
        }
        ValueCache cache = new ValueCache(fileName, ConfigValues.getTableMap(context, fileName), byName);
        if (onReady != null) {
            cache.pendingCallbacks.add(onReady);
        }
        // The new cache becomes current before reading starts, so an older cache still reading
        // finds it is superseded in step and aborts.
        current = cache;
        if (cache.loading || cache.ready) return;
        cache.loading = true;
        cache.appContext = context.getApplicationContext();
        cache.table = desc;
        // Collect every name referenced by the fields' formulas.
        HashSet<String> referenced = new HashSet<>();
        for (PacketField f : table) {
            collectNames(f.scaleFormula, referenced);
            collectNames(f.offsetFormula, referenced);
            collectNames(f.offsetFormulaText, referenced);
        }
        // Each try block swallows its own failure, so one broken source does not stop the others;
        // inside this first block, a failure skips the lists after it.
        try {
            List<LinkedRule> protects = ResourceCache.getList(context, cache.key);
            if (protects != null) {
                for (LinkedRule pr : protects) {
                    collectNames(pr.visibility, referenced);
                }
            }
            List<Profile> specs = WarmupTableSource.getList(context, cache.key);
            if (specs != null) {
                for (Profile s : specs) {
                    collectNames(s.expression, referenced);
                }
            }
            List<NamedList2> tokens = (List<NamedList2>) MenuParser.localizer.loadFirmware(context, cache.key);
            if (tokens != null) {
                for (NamedList2 tok : tokens) {
                    collectChildNames(tok.items, referenced);
                }
            }
        } catch (Throwable ignore) {}
        // Channel formulas are scanned only under these two conditions.
        if (TuneUtil.hasConfig || TuneUtil.isTypeTwo()) {
            try {
                List<DataChannel> chans = (List<DataChannel>) ChannelRegistry.getChannelList(context, cache.key);
                for (DataChannel ch : chans) {
                    collectNames(ch.description, referenced);
                    collectNames(ch.formulaText, referenced);
                    collectNames(ch.displayFormat, referenced);
                }
            } catch (Throwable ignore) {}
        }
        try {
            List<LinkedRule> pList = ResourceCache.getList(context, cache.key);
            if (pList != null) {
                for (LinkedRule pb : pList) {
                    collectNames(pb.enabled, referenced);
                }
            }
        } catch (Throwable ignore) {}
        try {
            List<Profile> gList = WarmupTableSource.getList(context, cache.key);
            if (gList != null) {
                for (Profile gb : gList) {
                    collectNames(gb.enableExpression, referenced);
                }
            }
        } catch (Throwable ignore) {}
        // capture just the referenced names that resolve to real fields.
        HashSet<String> targets = new HashSet<>();
        for (String name : referenced) {
            if (byName.containsKey(name)) targets.add(name);
        }
        for (String name : targets) {
            PacketField f = byName.get(name);
            // A field is captured only if it has a page of at least 1, a non-negative offset and a
            // unit other than array.
            if (f != null && f.unusedInt >= 1 && f.byteOffset >= 0
                    && !"array".equals(f.unit)) { // skip arrays
                cache.entries.add(f);
            }
        }
        // The grouping below starts each span at its first field's offset and only ever moves the
        // end forward, so fields must arrive in ascending page and offset order.
        Collections.sort(cache.entries, new EntryComparator(3));

        // Group the sorted fields into per-page spans no wider than the read limit.
        ArrayList<Counters> spans = new ArrayList<>();
        for (PacketField f : cache.entries) {
            Counters span = spans.isEmpty() ? null : spans.get(spans.size() - 1);
            int end = f.byteOffset + ConfigValues.sizeOfDataType(f.encoding);
            // In a span, width holds the page, height the start offset and depth the end offset. A
            // new span starts when the page changes or the field would push the span past the read
            // limit. For example, with a limit of 100 and a span starting at 0, a 4-byte field at
            // 96 ends at 100 and joins the span, while one at 98 ends at 102 and starts a new
            // span.
            if (span == null || span.width != f.unusedInt
                    || end - span.height > TuneUtil.getLimit()) {
                span = new Counters();
                span.width = f.unusedInt;
                span.height = f.byteOffset;
                span.depth = end;
                spans.add(span);
            } else {
                if (end > span.depth) span.depth = end;
            }
            span.entries.add(f);
        }
        cache.step(conn, desc, spans, 0, 0);
    }

    /**
     * A null expression adds nothing. Dotted matches and names in the skip set are dropped; for
     * example, "rpm > a.b" adds only rpm.
     */
    public static void collectNames(String expr, HashSet<String> out) {
        if (expr == null) return;
        Matcher m = identifierPattern.matcher(expr);
        while (m.find()) {
            String nombre = m.group();
            if (skippedNames.contains(nombre)) continue;
            if (nombre.indexOf('.') >= 0) continue;
            out.add(nombre);
        }
    }

    /**
     * Walks child items recursively; the top-level list must not be null.
     */
    public static void collectChildNames(List<ProfileRecord> nodes, HashSet<String> out) {
        for (ProfileRecord n : nodes) {
            collectNames(n.source, out);
            collectNames(n.notes, out);
            if (n.items != null) collectChildNames(n.items, out);
        }
    }

    // Evaluates an expression against the loaded values; null when it can't be decided.
    public static Boolean evaluate(String key, String expression) {
        // A non-zero result is true. A missing expression, no ready cache for the key, a failed
        // parse or a NaN result gives null.
        if (expression != null) {
            ValueCache vc = activeFor(key);
            if (vc != null && vc.ready) {
                Expression parsed = Expression.parse(expression);
                if (parsed != null) {
                    double value = parsed.evalNumber(vc);
                    if (!Double.isNaN(value)) {
                        return value != 0.0;
                    }
                }
            }
        }
        return null;
    }

    // Extracts {page, offset, length} from a recognised frame; null for anything else.
    public static int[] parseHeader(byte[] frame) {
        // Frames shorter than 4 bytes are rejected. For example, the bytes 77 00 01 00 10 00 04
        // give page 1, offset 16 and length 4. The 0xF2 form reads the page from byte 1, while the
        // other forms read it from byte 2.
        if (frame == null || frame.length < 4) return null;
        int command = frame[0] & 0xFF;
        if (command == 0x77 && frame.length >= 7)      // 'w': offset and length big-endian
            return new int[]{frame[2] & 0xFF, ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF), (frame[5] & 0xFF) << 8 | (frame[6] & 0xFF)};
        if ((command == 0x4D || command == 0x43) && frame.length >= 7)  // 'M' / 'C': offset and length little-endian
            return new int[]{frame[2] & 0xFF, (frame[3] & 0xFF) | ((frame[4] & 0xFF) << 8), (frame[5] & 0xFF) | ((frame[6] & 0xFF) << 8)};
        if (command == 0xF2)                            // offset big-endian, length = remaining bytes
            return new int[]{frame[1] & 0xFF, ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF), frame.length - 4};
        return null;
    }

    /**
     * Callable when the reads end or are superseded, and it always leaves ready true and loading
     * false.
     */
    public final void finish() {
        ready = true;
        loading = false;
        usable = !aborted;
        // A pending refresh is posted only if this cache is still the active one.
        if (pendingRefresh && current == this) {
            RamHold.postOrDefer(new TaskRunnable3(7, this));
        }
        // Callbacks are copied and the queue cleared before any of them run, and each callback's
        // exception is swallowed so the rest still run.
        ArrayList<Runnable> waiters = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        int size = waiters.size();
        for (int i = 0; i < size; i++) {
            Runnable r = waiters.get(i);
            try { r.run(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Reads the span at index i. The decoder is given the index, retry count and span so the
     * sequence can continue or retry from there.
     */
    public final void step(EcuConnection conn, EcuConfig table, ArrayList<Counters> spans, int i, int retry) {
        if (current != this) {
            aborted = true;           // superseded — don't serve a half-fetched table
            finish();
            return;
        }
        // Finishes once past the last span, or when there is no open connection.
        if (i >= spans.size() || conn == null || !conn.isOpen()) {
            finish();
            return;
        }
        Counters region = spans.get(i);
        int pageCode = EcuConfig.pageCode(table, region.width);
        int offset = region.height;
        int count = region.depth - offset;
        // A span with no valid page code or no bytes is skipped, and the retry count resets.
        if (pageCode < 0 || count <= 0) {
            step(conn, table, spans, i + 1, 0);
            return;
        }
        conn.send(EcuConnection.readRequest(pageCode, offset, count), null, new PayloadDecoder(this, count, conn, table, spans, i, retry, region));
    }

    @Override
    public final String[] getStrings(String name) {
        // Arrays from the definition take priority, then the field's enum labels.
        String[] captured = stringArrays.get(name);
        if (captured != null) return captured;
        PacketField f = entriesByName.get(name);
        if (f == null || f.enumLabels == null) return null;
        return f.enumLabels;
    }

    @Override
    public final double getDouble(String name) {
        Double v = numbers.get(name);
        // NaN for any name not read, which evaluate treats as undecided.
        return v == null ? Double.NaN : v;
    }

    @Override
    public final double[] getDoubles(String name) {
        // Always null; array fields are never captured.
        return null;
    }
}
