/*
 * Acts as one of three callbacks, chosen by its constructor. It can apply a tune read-back to a
 * table model, pass fresh values on to a table viewer's fetch, or write a switch value and record
 * it. The same seven fields hold different kinds of object for each role, and each callback method
 * casts them to the types its own constructor stores. Calling a method on an instance built by
 * another constructor fails with a ClassCastException.
 */
package unnamed;

import android.content.Context;

import cc.mibevo.dashforge.TableViewerActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class TuneCallback implements ValueCallback, ReadCallback3, ByteConsumer {
    public final Object table;
    public final Object callback;
    public final Object value;
    public final Object min;
    public final Object page;
    public final Object shortName;
    /**
     * In onResult this is the byte stride of one cell, in onValues the request serial to match,
     * and in accept the target value to write.
     */
    public final int zeroLimit;

    /**
     * Builds the accept role: callback gets the result, value is the Context, shortName the JSON
     * holding "label", min the switch name, page the setting, zeroLimit the target value and table
     * the store key.
     */
    public TuneCallback(ResultCallback3 callback, Context value, JSONObject shortName, String min, TableSetting page, int zeroLimit, String table) {
        this.callback = callback;
        this.value = value;
        this.shortName = shortName;
        this.min = min;
        this.page = page;
        this.zeroLimit = zeroLimit;
        this.table = table;
    }

    @Override
    public void onResult(ChunkedMessage message) {
        ((TuneController) this.table).busy = false;

        // If cancelled while we were reading, discard and report cancel
        if (((TuneController) this.table).cancelled) {
            ((CallbackHub) this.callback).onResult(TuneUtil.getStringOrFallback(((TuneController) this.table).appContext, 0xbf4));
            return;
        }

        // Map returned chunk bytes to table cells using their actual offsets
        TableModel vt = (TableModel) this.value;
        // Holds one flag per cell, indexed row * cols + col, marking the cells covered by the
        // returned bytes.
        boolean[] updated = new boolean[vt.cols * vt.rows];
        // Locking the learner keeps the learner and value updates together for any other code that
        // locks the same object.
        synchronized (vt.learner) {
            // Chunk r is paired with requested blob r, and the loop stops at the shorter of the
            // two lists.
            for (int r = 0; r < message.chunks.size() && r < ((ArrayList) this.shortName).size(); r++) {
                IndexedBlob ch = (IndexedBlob) ((ArrayList) this.shortName).get(r);
                byte[] data = (byte[]) message.chunks.get(r);
                int off = 0;
                // Step through the chunk one cell (stride) at a time
                while (off + zeroLimit <= data.length) {
                    int absoluteOffset = ch.index + off;
                    TableModel vt2 = (TableModel) this.value;
                    PacketField ch2 = vt2.provider.field;
                    // For example, with a field byteOffset of 100, blob index 104, off 2 and
                    // stride 2, the cell is (106 - 100) / 2 = 3; with 4 columns that is column 3,
                    // row 0.
                    int cellIndex = (absoluteOffset - ch2.byteOffset) / zeroLimit;
                    // Bytes that fall outside the table's cells are skipped rather than written.
                    if (cellIndex >= 0 && cellIndex < vt2.cols * vt2.rows) {
                        double val = ch2.decode(ConfigValues.readPackedValue(data, off, ch2.encoding));
                        TableModel vt3 = (TableModel) this.value;
                        vt3.learner.setCurrentVe(cellIndex % vt3.cols, cellIndex / vt3.cols, val);
                        TableModel vt4 = (TableModel) this.value;
                        vt4.values[cellIndex / vt4.cols][cellIndex % vt4.cols] = val;
                        updated[cellIndex] = true;
                    }
                    off += zeroLimit;
                }
            }
            // min holds the [x, y] cells that were written, and page holds their new values at the
            // same positions.
            for (int r2 = 0; r2 < ((ArrayList) this.min).size(); r2++) {
                int[] p = (int[]) ((ArrayList) this.min).get(r2);
                TableModel vt5 = (TableModel) this.value;
                double[][] pending = vt5.pendingValues;
                double[][] pendingMark = vt5.pendingMarks;
                int x = p[0], y = p[1];
                boolean isResponded = updated[vt5.cols * y + x];
                double oldVal = vt5.values[y][x];
                double newVal = ((double[]) this.page)[r2];
                boolean isFinal = message.isFinal;
                // When the device returned the cell and it matches the written value, the value is
                // stored as pending and its mark is cleared to NaN.
                if (isResponded && TuneController.isSameValue(oldVal, newVal)) {
                    pending[y][x] = newVal;
                    pendingMark[y][x] = Double.NaN;
                } else if (isFinal) {
                    // Final chunk and the value still differs: mark pending
                    pendingMark[y][x] = newVal;
                }
                // Otherwise (not final chunk): no-op, wait for the final chunk
            }
            // Edited cells that the device did not return have their learner value set back to the
            // value already in the table.
            for (int r3 = 0; r3 < ((ArrayList) this.min).size(); r3++) {
                int[] p2 = (int[]) ((ArrayList) this.min).get(r3);
                if (!updated[vt.cols * p2[1] + p2[0]]) {
                    vt.learner.setCurrentVe(p2[0], p2[1], vt.values[p2[1]][p2[0]]);
                }
            }
        }

        // The page number is queued for burning under the current tune key unless BurnHelper
        // reports that page blank for the device.
        if (message.isFinal || ((TableModel) this.value).pendingCount() > 0) {
            ((TableModel) this.value).dirty = true;
            if (!BurnHelper.isPageBlank(((TuneController) this.table).device,
                    ((TableModel) this.value).provider.field.unusedInt)) {
                BurnHelper.pendingPagesFor(((TuneController) this.table).currentTuneKey)
                        .add(((TableModel) this.value).provider.field.unusedInt);
            }
            // Only the first controller to record changes becomes the active one; later ones do
            // not replace it.
            if (TuneController.activeController == null) {
                TuneController.activeController = (TuneController) this.table;
            }
        }

        if (!((TuneController) this.table).keepState) {
            ((TuneController) this.table).hasPendingChange = false;
            ((TuneController) this.table).pendingMessage = "";
        }

        // A compressed message counts as success; otherwise its name is the error, with a fallback
        // string when the name is null.
        String error;
        if (message.compressed) {
            error = null;
        } else {
            error = message.name;
            if (error == null) {
                error = TuneUtil.getStringOrFallback(((TuneController) this.table).appContext, 0xc00);
            }
        }

        // On success, the update is finished and progress cleared before the caller gets null. On
        // failure, the error goes to the provider with code 22.
        if (error == null) {
            ((TuneController) this.table).finishUpdate();
            ((TuneController) this.table).clearProgress();
            ((CallbackHub) this.callback).onResult((String) null);
            return;
        }
        ((TableModel) this.value).provider.post(new MultiCallback3(22, this, error));
    }

    /**
     * Ignores null values, and ignores any reply whose serial no longer equals the activity's
     * requestSerial, so only the current request fetches table data.
     */
    @Override
    public void onValues(double[] values) {
        if (values != null) {
            TableViewerActivity tableViewerActivity = (TableViewerActivity) this.table;
            if (this.zeroLimit == tableViewerActivity.requestSerial) {
                TableViewerActivity tableViewerActivity2 = (TableViewerActivity) this.table;
                PacketField pc = (PacketField) this.callback;
                tableViewerActivity2.fetchTableData(pc, new MultiCallback3(7, this, values));
            }
        }
    }

    /**
     * Reports a formatted failure when no bytes arrive. If the current value already equals the
     * target, it removes the name from the stored switch JSON without writing. Otherwise it writes
     * in SAFETY mode and finishes in MultiCallback2 with code 2.
     */
    @Override
    public void accept(byte[] bytes) {
        String name = (String) this.min;
        ResultCallback3 resultCallback = (ResultCallback3) this.callback;
        TableSetting table = (TableSetting) this.page;
        if (bytes == null) {
            resultCallback.onResult(TuneUtil.formatText((Context) this.value, 0xed, ((JSONObject) this.shortName).optString("label", name)));
            return;
        }
        int current = table.readValue(bytes);
        if (current == this.zeroLimit) {
            String storeKey = (String) this.table;
            JSONObject fn = LapStorage.loadSwitchJson((Context) this.value, storeKey);
            fn.remove(name);
            LapStorage.saveSwitchState((Context) this.value, storeKey, fn);
            resultCallback.onResult(null);
            return;
        }
        byte[] written = table.writeValue(this.zeroLimit, bytes);
        Context context = (Context) this.value;
        EcuConfig deviceSession = table.table;
        TuneMode tuneMode = TuneMode.SAFETY;
        PacketField settingParts = table.setting;
        MemoryBlockReader.writeBytes(context, deviceSession, tuneMode, settingParts.unusedInt, table.index, settingParts.byteOffset, written, new MultiCallback2(2, this));
    }

    /**
     * Builds the onResult role: shortName lists the requested blobs, zeroLimit is the cell stride,
     * min the edited cells and page their new values.
     */
    public TuneCallback(TuneController table, Receiver callback, TableModel value, ArrayList shortName, int zeroLimit, ArrayList min, double[] page) {
        this.table = table;
        this.callback = callback;
        this.value = value;
        this.shortName = shortName;
        this.zeroLimit = zeroLimit;
        this.min = min;
        this.page = page;
    }

    /**
     * Builds the onValues role: zeroLimit is the serial of the request and callback is the field
     * to fetch.
     */
    public TuneCallback(TableViewerActivity table, int zeroLimit, PacketField callback, PacketField value, LinkedRule shortName, TuneStatusPanel min, Runnable page) {
        this.table = table;
        this.zeroLimit = zeroLimit;
        this.callback = callback;
        this.value = value;
        this.shortName = shortName;
        this.min = min;
        this.page = page;
    }
}
