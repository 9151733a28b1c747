/*
 * One callback type reused by several screens, with its loosely typed fields reinterpreted per
 * constructor. The roles are a growable sorted key table with parallel float columns, a page
 * read-back for the output test, a value check for VE auto-tune, a tune comparison against a
 * cached table, and a tally of billing responses. Each method casts the fields to the types stored
 * by its matching constructor.
 */
package unnamed;

import android.app.Activity;
import android.os.SystemClock;

import cc.mibevo.dashforge.OutputTestActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public final class TableHandler implements ReadCallback3, ResultListener4, StatusListener, ByteConsumer {
    /**
     * Its meaning depends on the role: row count for the key table, page number for the output
     * test, expected value for the auto-tune check, run sequence for the tune comparison, and
     * threshold for billing.
     */
    public int size;
    public final Object contextRef;
    public final Object dataRef;
    public Object values;
    public final Object holder;

    /**
     * Starts with room for 64 rows. holder gets one float column per name, all the same size, so
     * addRow can grow them together.
     */
    public TableHandler(String[] names, String[] labels) {
        this.values = new float[64];
        this.contextRef = names;
        this.dataRef = labels;
        this.holder = new float[names.length][64];
    }

    @Override
    public void onResult(ChunkedMessage message) {
        PacketField packetField = (PacketField) this.contextRef;
        String label = (String) this.dataRef;
        byte[] body = message.join();
        OutputTestActivity outputTestActivity = (OutputTestActivity) this.holder;
        byte[] pageBytes = outputTestActivity.pageData.get(this.size);
        if (body != null && pageBytes != null) {
            int byteOffset = packetField.byteOffset;
            // The returned body is copied into the cached page at the field's byte offset only
            // when it fits; e.g. 4 bytes at offset 10 need a page of at least 14 bytes. A missing
            // page or body skips the copy.
            if (body.length + byteOffset <= pageBytes.length) {
                System.arraycopy(body, 0, pageBytes, byteOffset, body.length);
            }
        }
        // Only a compressed message counts as success. A trailer or any other outcome is shown in
        // red, the last with the message name. That last case then re-reads the written length at
        // the field's offset through MemoryBlockReader, reporting to the screen via a
        // ReadCallback, unless the page number is negative.
        if (message.compressed) {
            outputTestActivity.valueView.setTextColor(-11218815);
            outputTestActivity.valueView.setText(TuneUtil.formatText(outputTestActivity, 2702, label));
            outputTestActivity.buildOutputViews();
            return;
        }
        outputTestActivity.valueView.setTextColor(-34190);
        if (message.hasTrailer) {
            outputTestActivity.valueView.setText(TuneUtil.formatText(outputTestActivity, 2703, label));
            outputTestActivity.buildOutputViews();
            return;
        }
        outputTestActivity.valueView.setText(TuneUtil.formatText(outputTestActivity, 2704, label, message.name));
        int page = this.size;
        int offset = packetField.byteOffset;
        int length = ((byte[]) this.values).length;
        if (page < 0) {
            return;
        }
        MemoryBlockReader.readBlock(page, offset, length, new ReadCallback(outputTestActivity, label, page, length, offset));
    }

    /**
     * Null data reports a failure that names the configured algorithm2 setting. A read value equal
     * to size passes the check with a null message. Otherwise the loadCombine setting is looked up
     * and scanned, and its absence is reported as failure.
     */
    @Override
    public void accept(byte[] data) {
        VeAutoTuneActivity veAutoTuneActivity = (VeAutoTuneActivity) this.dataRef;
        VerificationCheck verificationCheck = (VerificationCheck) this.contextRef;
        if (data == null) {
            verificationCheck.loadPage(0, TuneUtil.formatText(veAutoTuneActivity, 3031, LapStorage.lookupTuneSetting(veAutoTuneActivity, "algorithm2", TuneUtil.getStringOrFallback(veAutoTuneActivity, 3041))), "");
        } else if (((TableSetting) this.values).readValue(data) == this.size) {
            verificationCheck.loadPage(0, null, "");
        } else {
            TableSetting forSetting = TableSetting.forSetting(veAutoTuneActivity, "loadCombine");
            if (forSetting == null) {
                verificationCheck.loadPage(0, TuneUtil.getStringOrFallback(veAutoTuneActivity, 3042), "");
            } else {
                forSetting.scanTable(new MultiCallback3(27, this, forSetting));
            }
        }
    }

    /**
     * Binary search for the last row whose key is at most value; the keys must be ascending.
     * Returns -1 when the table is empty or value lies below the first key. The midpoint rounds
     * up, so low = mid always makes progress. Example with keys 1, 2, 4 and value 3: mid 1 (2 ≤ 3)
     * moves low to 1, then mid 2 (4 > 3) moves high to 1, so the result is 1.
     */
    public int findIndex(double value) {
        int count = this.size;
        if (count == 0 || value < ((float[]) this.values)[0]) {
            return -1;
        }
        int high = count - 1;
        int low = 0;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (((float[]) this.values)[mid] <= value) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * Linear search of the column names by equals; returns the first match, or -1. A null name
     * never matches, but a null entry in the names array throws.
     */
    public int indexOf(String name) {
        for (int i = 0; i < ((String[]) this.contextRef).length; i++) {
            if (((String[]) this.contextRef)[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends one row. When the table is full, the key array and every column double in capacity
     * together (64 to 128 on the first growth). Missing values at the end of row become NaN and
     * extra values are ignored, e.g. with three columns a two-element row stores NaN in the third.
     */
    public void addRow(float key, double[] row) {
        float[][] columns = (float[][]) this.holder;
        int count = this.size;
        if (count == ((float[]) this.values).length) {
            int capacity = count * 2;
            this.values = Arrays.copyOf((float[]) this.values, capacity);
            for (int column = 0; column < columns.length; column++) {
                columns[column] = Arrays.copyOf(columns[column], capacity);
            }
        }
        ((float[]) this.values)[this.size] = key;
        for (int column = 0; column < columns.length; column++) {
            columns[column][this.size] = column < row.length ? (float) row[column] : Float.NaN;
        }
        this.size++;
    }

    /**
     * Only the run whose sequence matches CacheState.lastRunSeq refreshes the busy start time;
     * progress from older runs is ignored.
     */
    @Override
    public void debug(String message) {
        if (this.size == CacheState.lastRunSeq) {
            CacheState.busyStartedMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Shows the failure text, then clears the shared state only if this run is still current.
     */
    @Override
    public void error(String message) {
        Activity activity = (Activity) this.contextRef;
        CacheState.toast(activity, TuneUtil.formatText(activity, 3431, message));
        CacheState.clearIfCurrent(this.size, (Runnable) this.dataRef);
    }

    /**
     * Uses the trimmed signature, or "" when there is none. The cached table is replaced only when
     * none exists yet or the signature changed. An empty diff against the expected table means it
     * already matches. In that case the holder's signature becomes qtSignature, the device
     * signature is stored as qtRamSig, and a toast names the table (or fallback text 3534).
     * Otherwise the diff goes to runIfHighRpmUnlocked in a TaskRunnable.
     */
    @Override
    public void onResult(OfflineResult table) {
        String signature = TuneUtil.signature == null ? "" : TuneUtil.signature.trim();
        if (CacheState.cachedTable == null || !signature.equals(CacheState.savedSignature)) {
            CacheState.cachedTable = table;
            CacheState.savedSignature = signature;
        }
        OfflineResult diff = CacheState.diffTables((OfflineResult) this.values, table, ((OfflineResult) this.values).label);
        if (diff.pages.isEmpty()) {
            CacheState.qtSignature = (String) this.holder;
            DashPrefs.dashPrefs((Activity) this.contextRef).edit().putString("qtRamSig", signature != null ? signature : "").apply();
            CacheState.clearIfCurrent(this.size, (Runnable) this.dataRef);
            Activity activity = (Activity) this.contextRef;
            String label;
            if (((OfflineResult) this.values).label != null && !((OfflineResult) this.values).label.isEmpty()) {
                label = ((OfflineResult) this.values).label;
            } else {
                label = TuneUtil.getStringOrFallback((Activity) this.contextRef, 3534);
            }
            CacheState.toast(activity, TuneUtil.formatText(activity, 3533, label));
            return;
        }
        CacheState.runIfHighRpmUnlocked((Activity) this.contextRef, this.size, (Runnable) this.dataRef, new TaskRunnable(20, this, signature, diff, false));
    }

    public TableHandler(int size, Activity activity, Runnable runnable, OfflineResult tuneFile2, String signature) {
        this.size = size;
        this.contextRef = activity;
        this.dataRef = runnable;
        this.values = tuneFile2;
        this.holder = signature;
    }

    public TableHandler(VerificationCheck verificationCheck, VeAutoTuneActivity veAutoTuneActivity, TableSetting tableSetting, int size, Map map) {
        this.contextRef = verificationCheck;
        this.dataRef = veAutoTuneActivity;
        this.values = tableSetting;
        this.size = size;
        this.holder = map;
    }

    public TableHandler(OutputTestActivity outputTestActivity, int page, PacketField packetField, String label, byte[] data) {
        this.holder = outputTestActivity;
        this.size = page;
        this.contextRef = packetField;
        this.dataRef = label;
        this.values = data;
    }

    /**
     * For billing, total and remaining are one-element arrays, so every handler given the same
     * arrays updates the same counts. seenIds removes duplicate product ids, and threshold decides
     * when a quiet summary is shown.
     */
    public TableHandler(OwnedPurchaseHandler installTxnCallback, int[] total, HashSet seenIds, int[] remaining, int threshold) {
        this.holder = installTxnCallback;
        this.contextRef = total;
        this.dataRef = seenIds;
        this.values = remaining;
        this.size = threshold;
    }

    /**
     * Code 0 adds its count to the running total. Code 5 is delivered only when the handler has a
     * nonzero retryCount, and then once per product id; null ids always pass. Code 3 is always
     * delivered. Codes 1 and 4, and code 2 with an error message, are delivered only when not
     * quiet, and a duplicate code 5 is dropped.
     */
    @Override
    public void onResult(Response response) {
        OwnedPurchaseHandler handler = (OwnedPurchaseHandler) this.holder;
        boolean quietly = handler.quietly;
        int[] total = (int[]) this.contextRef;
        int code = response.code;
        if (code == 0) {
            total[0] += response.count;
        }
        delivered: {
            if (code == 5 && handler.retryCount != 0) {
                String id = response.productId;
                if (id == null || ((HashSet) this.dataRef).add(id)) {
                    PlayBilling.deliver(response);
                    break delivered;
                }
            }
            if (code == 3 || !quietly && (code == 1 || code == 4 || code == 2 && response.errorMessage != null)) {
                PlayBilling.deliver(response);
            }
        }
        // Only the last outstanding response reports the summary.
        if (--((int[]) this.values)[0] > 0) {
            return;
        }
        // The last response sends code 7 with the plural text when anything was counted, but a
        // quiet run needs more than threshold items. For example, a quiet run with threshold 2 and
        // total 2 sends code 8 instead, as does a total of 0.
        int count = total[0];
        if (count > 0 && (!quietly || count > this.size)) {
            String message = TuneUtil.formatPlural(handler.context, 157, count, count);
            PlayBilling.deliver(new Response(7, null, null, message, false, total[0], null, null));
            return;
        }
        PlayBilling.deliver(new Response(8, null, null, null, true, 0, null, null));
    }
}
