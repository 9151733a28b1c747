/*
 * Serves as a general callback object: the single class implements eight listener and source
 * interfaces, and each method reads the four untyped slots (target, firstList, secondList,
 * thirdList) as whatever types that method expects. The constructor used decides which slot gets
 * which argument, and the mode field picks the branch inside accept, debug and error. Uses include
 * a text report and summary of an encode/decode self-test built from three mismatch lists, and
 * callbacks that check bytes read from the ECU or patch a switch value after storing the original
 * bytes. Other uses are a value source that decodes named settings from page bytes, progress and
 * error handlers for dialogs, billing result delivery, and a setting-by-setting comparison of a
 * saved tune against the ECU's current tune that ends in a write dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import cc.mibevo.dashforge.DynoOverlayActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TuneLibraryActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * The casts in each method only match the objects one particular construction stored, so an
 * instance must be called only through the interface its creator set it up for; any other call
 * throws ClassCastException.
 */
public final class BaselineTable implements Logger2, ValueSource, ResultListener4, ResponseCallback, SeriesListener, StatusListener, ByteConsumer, ScopedProviderDelegate {
    /**
     * The slot names do not describe their contents: in the self-test layout firstList holds
     * import mismatches, secondList export mismatches and thirdList round-trip mismatches, while
     * other methods store activities, dialogs, byte arrays or maps in the same slots.
     */
    public Object firstList;
    public Object secondList;
    public Object target;
    public Object thirdList;
    /**
     * Chooses the branch in accept, debug and error; the no-argument constructor sets 4, and get
     * builds instances with 14.
     */
    public final int mode;

    /**
     * Sets only the mode and leaves every slot null, so the caller must assign the slots that the
     * chosen method casts.
     */
    public BaselineTable(int mode) {
        this.mode = mode;
    }

    /**
     * Stores the arguments in slot order: target, firstList, secondList, thirdList; get uses this
     * form.
     */
    public BaselineTable(Object first, Object second, Object third, Object fourth, int mode, boolean unusedFlag) {
        this.mode = mode;
        this.target = first;
        this.firstList = second;
        this.secondList = third;
        this.thirdList = fourth;
    }

    /**
     * Unlike the other four-argument constructor, the first argument goes to thirdList and the
     * rest fill target, firstList and secondList in turn, so the same argument order fills the
     * slots differently.
     */
    public BaselineTable(Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.thirdList = first;
        this.target = second;
        this.firstList = third;
        this.secondList = fourth;
    }

    /**
     * Import and export mismatches print at most 40 lines each and round-trip mismatches at most
     * 20, but the count lines always show the full list sizes. For example, 55 import mismatches
     * print "55 differ" followed by 40 lines.
     */
    public void appendSelfTestReport(StringBuilder sb) {
        ArrayList exportMismatches = (ArrayList) this.secondList;
        ArrayList importMismatches = (ArrayList) this.firstList;
        ArrayList roundTripMismatches = (ArrayList) this.thirdList;
        sb.append("\nENCODE / DECODE SELF-TEST — ").append(hasNoMismatches() ? "✓ exact" : "✗ mismatches").append('\n');
        // The placed count comes from the ChannelIndex entries, while the differ count is the size
        // of the import list.
        sb.append("  MSQ → ECU bytes: ").append(((ChannelIndex) this.target).entries.size()).append(" placed, ").append(importMismatches.size()).append(" differ");
        if (!((ChannelIndex) this.target).namedEntries.isEmpty()) {
            sb.append(" · ").append(((ChannelIndex) this.target).namedEntries.size()).append(" kept from the tune (can't be converted)");
        }
        sb.append('\n');
        int keptCount = 0;
        for (int index = 0; index < importMismatches.size() && index < 40; index++) {
            sb.append("    ✗ ").append((String) importMismatches.get(index)).append('\n');
        }
        sb.append("  ECU bytes → MSQ: ").append(exportMismatches.size()).append(" differ from your tuning software\n");
        for (int index = 0; index < exportMismatches.size() && index < 40; index++) {
            sb.append("    ✗ ").append((String) exportMismatches.get(index)).append('\n');
        }
        // The round-trip section is left out entirely when its list is empty, whereas the import
        // and export count lines are always written.
        if (!roundTripMismatches.isEmpty()) {
            sb.append("  export → import: ").append(roundTripMismatches.size()).append(" differ\n");
            for (int index = 0; index < roundTripMismatches.size() && index < 20; index++) {
                sb.append("    ✗ ").append((String) roundTripMismatches.get(index)).append('\n');
            }
        }
        if (!((ChannelIndex) this.target).namedEntries.isEmpty()) {
            sb.append("  kept (not converted):");
            Iterator it = ((ChannelIndex) this.target).namedEntries.keySet().iterator();
            while (it.hasNext()) {
                String name = (String) it.next();
                int nextCount = keptCount + 1;
                // The limit is checked before a name is appended, so at most 30 names are printed;
                // when a 31st exists it is replaced by an ellipsis and the loop stops.
                if (keptCount >= 30) {
                    sb.append(" …");
                    break;
                }
                sb.append(' ').append(name);
                keptCount = nextCount;
            }
            sb.append('\n');
        }
    }

    /**
     * Needs all three lists from the no-argument constructor; any mismatch in any of them makes
     * this false.
     */
    public boolean hasNoMismatches() {
        return ((ArrayList) this.firstList).isEmpty() && ((ArrayList) this.secondList).isEmpty() && ((ArrayList) this.thirdList).isEmpty();
    }

    @Override
    public Object get() {
        // Resolves each supplier once and wraps the results in a new mode-14 instance through the
        // slot-order constructor, so every call yields a fresh object. The secondList slot is cast
        // to CrankingSettingsHolder both before and after its get call.
        Executor executor = (Executor) ((ValueSupplier) this.target).get();
        Dispatcher firstHandle = (Dispatcher) ((ValueSupplier) this.firstList).get();
        CrankingSettingsHolder settingsHolder = (CrankingSettingsHolder) ((CrankingSettingsHolder) this.secondList).get();
        Dispatcher secondHandle = (Dispatcher) ((ValueSupplier) this.thirdList).get();
        return new BaselineTable(executor, firstHandle, settingsHolder, secondHandle, 14, false);
    }

    /**
     * Example: with 2 import, 0 export and 1 round-trip mismatch it returns "2 import · 0 export ·
     * 1 round-trip mismatch(es)"; with none it reports the ChannelIndex entry count instead.
     */
    public String summary() {
        if (hasNoMismatches()) {
            return "encode/decode exact (" + ((ChannelIndex) this.target).entries.size() + " settings)";
        }
        return ((ArrayList) this.firstList).size() + " import · " + ((ArrayList) this.secondList).size() + " export · " + ((ArrayList) this.thirdList).size() + " round-trip mismatch(es)";
    }

    /**
     * Creates the self-test layout with three empty lists; target stays null and must be set to a
     * ChannelIndex before appendSelfTestReport or summary dereference it.
     */
    public BaselineTable() {
        this.mode = 4;
        this.firstList = new ArrayList();
        this.secondList = new ArrayList();
        this.thirdList = new ArrayList();
    }

    @Override
    public void accept(byte[] bytes) {
        // In every mode a null array means the read failed: the branch reports a failure message
        // to its receiver and returns before using any other slot.
        switch (this.mode) {
            // Only an exact byte match with the controller's expected bytes passes the pages and
            // values on to ActionTask2 through postTask. Any other content is reported as a
            // mismatch, and nothing further is scheduled.
            case 10: {
                Receiver receiver = (Receiver) this.target;
                TuneController tuneController = (TuneController) this.thirdList;
                if (bytes == null) {
                    receiver.onResult(TuneUtil.getStringOrFallback(tuneController.context, 3065));
                } else if (!Arrays.equals(bytes, tuneController.expectedBytes)) {
                    receiver.onResult(TuneUtil.getStringOrFallback(tuneController.context, 3066));
                } else {
                    List pages = (List) this.firstList;
                    double[][] values = (double[][]) this.secondList;
                    tuneController.postTask(50, new ActionTask2(tuneController, receiver, pages, values));
                }
                return;
            }
            // Decodes each cell of the rows × cols table from the bytes at index cols*row+col and
            // compares it with the expected value within 1e-6, stopping at the first cell that
            // differs. For example, in a 2 × 3 table the cell at row 1, column 2 is read at index
            // 5. The lock holds the dimensions and expected values steady during the scan.
            case 11:
                if (bytes == null) {
                    ((CallbackHub) this.target).onResult(TuneUtil.getStringOrFallback(((TuneController) this.thirdList).context, 3069));
                    return;
                }
                synchronized (((TableModel) this.firstList).lock) {
                    for (int row = 0; row < ((TableModel) this.firstList).rows; row++) {
                        for (int col = 0; col < ((TableModel) this.firstList).cols; col++) {
                            if (Math.abs(((TableModel) this.firstList).setting.readNumber((((TableModel) this.firstList).cols * row) + col, bytes) - ((TableModel) this.firstList).expected[row][col]) > 1.0E-6d) {
                                ((CallbackHub) this.target).onResult(TuneUtil.getStringOrFallback(((TuneController) this.thirdList).context, 3070));
                                return;
                            }
                        }
                    }
                }
                ((TuneController) this.thirdList).postTask(50, new TaskDispatcher(8, this));
                return;
            // Reads the fuel2Mode option from the bytes and maps its label to a loadPage call: 1
            // for a "Multipl…" label when veCurr exists, 2 for "Added" when VE1 and veCurr both
            // exist, and 3 for a "Switched…" label when fuel2Active exists. Every other case gets
            // 0, and only "Off" gets 0 with no message.
            case 12: {
                Map values = (Map) this.thirdList;
                VerificationCheck check = (VerificationCheck) this.target;
                VeAutoTuneActivity activity = (VeAutoTuneActivity) this.firstList;
                if (bytes == null) {
                    check.loadPage(0, TuneUtil.formatText(activity, 3031, LapStorage.lookupTuneSetting(activity, "fuel2Mode", TuneUtil.getStringOrFallback(activity, 3032))), "");
                    return;
                }
                TableSetting tableSetting = (TableSetting) this.secondList;
                String optionLabel = tableSetting.optionLabel(tableSetting.readValue(bytes));
                String settingName = LapStorage.lookupTuneSetting(activity, "fuel2Mode", "fuel2Mode");
                if ("Off".equals(optionLabel)) {
                    check.loadPage(0, null, "");
                } else if (optionLabel != null && optionLabel.startsWith("Multipl")) {
                    if (TuneController.lookup(values, "veCurr") == null) {
                        check.loadPage(0, TuneUtil.getStringOrFallback(activity, 3033), "");
                    } else {
                        check.loadPage(1, null, TuneUtil.formatText(activity, 3034, settingName, optionLabel));
                    }
                } else if ("Added".equals(optionLabel)) {
                    if (TuneController.lookup(values, "VE1") != null && TuneController.lookup(values, "veCurr") != null) {
                        check.loadPage(2, null, TuneUtil.formatText(activity, 3036, settingName));
                    } else {
                        check.loadPage(0, TuneUtil.getStringOrFallback(activity, 3035), "");
                    }
                } else if (optionLabel != null && optionLabel.startsWith("Switched")) {
                    if (TuneController.lookup(values, "fuel2Active") == null) {
                        check.loadPage(0, TuneUtil.getStringOrFallback(activity, 3037), "");
                    } else {
                        check.loadPage(3, null, TuneUtil.formatText(activity, 3038, settingName, optionLabel));
                    }
                } else {
                    check.loadPage(0, TuneUtil.formatText(activity, 3039, optionLabel), "");
                }
                return;
            }
            // Restores one switch setting: if the value read already equals expectedValue, it
            // reports null and writes nothing to the ECU.
            default: {
                String storeName = (String) this.thirdList;
                CrankingSettingsHolder crankingSettingsHolder = (CrankingSettingsHolder) this.target;
                Context context = (Context) this.firstList;
                SwitchOption switchOption = (SwitchOption) this.secondList;
                if (bytes == null) {
                    crankingSettingsHolder.onResult(TuneUtil.formatText(context, 237, switchOption.label));
                    return;
                }
                TableSetting currentSetting = switchOption.setting;
                String switchKey = switchOption.key;
                int expectedValue = switchOption.expectedValue;
                TableSetting tableSetting = switchOption.setting;
                if (currentSetting.readValue(bytes) == expectedValue) {
                    crankingSettingsHolder.onResult((String) null);
                    return;
                }
                // Before the ECU is changed, the original bytes are stored as hex under the switch
                // key, together with the page, label, signature, car id and current option value.
                JSONObject switchJson = LapStorage.loadSwitchJson(context, storeName);
                try {
                    JSONObject entry = new JSONObject();
                    String carId = Flags.getCarId();
                    // A missing car id aborts the step before anything is saved or written.
                    if (carId == null) {
                        crankingSettingsHolder.onResult(TuneUtil.getStringOrFallback(context, 238));
                        return;
                    }
                    entry.put("orig", LapStorage.toHex(bytes)).put("page", tableSetting.setting.unusedInt).put("label", switchOption.label).put("sig", TuneUtil.getSignatureForDisplay(context)).put("car", carId).put("opt", tableSetting.readValue(bytes));
                    switchJson.put(switchKey, entry);
                } catch (Throwable e) {
                    crankingSettingsHolder.onResult(TuneUtil.getStringOrFallback(context, 239));
                    return;
                }
                LapStorage.saveSwitchState(context, storeName, switchJson);
                // Reloads the store and writes to the ECU only if the new entry reads back, so the
                // ECU is never changed without its saved record of the original bytes.
                if (!LapStorage.loadSwitchJson(context, storeName).has(switchKey)) {
                    crankingSettingsHolder.onResult(TuneUtil.getStringOrFallback(context, 240));
                } else {
                    // The bytes with expectedValue encoded are sent to the setting's table and
                    // page at the field's byte offset, and the outcome is reported through
                    // MultiCallback2.
                    byte[] newBytes = tableSetting.writeValue(expectedValue, bytes);
                    PacketField field = tableSetting.setting;
                    MemoryBlockReader.writeBytes(context, tableSetting.table, TuneMode.TUNE, field.unusedInt, tableSetting.index, field.byteOffset, newBytes, new MultiCallback2(1, this));
                }
                return;
            }
        }
    }

    @Override
    public double getDouble(String key) {
        // Keys missing from the field map in target fall back to findOptionValue over the two maps
        // in firstList and secondList.
        PacketField tableField = (PacketField) ((HashMap) this.target).get(key);
        if (tableField == null) {
            return TuneUtil.findOptionValue(key, (Map) this.firstList, (Map) this.secondList);
        }
        byte[] pageBytes = (byte[]) ((Map) this.thirdList).get(tableField.unusedInt);
        // The page is looked up by the field's page number in thirdList. The value must lie inside
        // it, so a 2-byte encoding at offset 10 needs at least 12 bytes; otherwise the result is
        // NaN.
        if (pageBytes != null && tableField.byteOffset >= 0 && ConfigValues.sizeOfDataType(tableField.encoding) + tableField.byteOffset <= pageBytes.length) {
            if ("bits".equals(tableField.unit)) {
                // Bit fields return the raw integer with no scaling applied.
                return tableField.readRaw(pageBytes);
            }
            // Fields scaled by a formula or marked dynamic are not evaluated here and yield NaN.
            if (tableField.dynamic || tableField.scaleFormula != null) {
                return Double.NaN;
            }
            return tableField.decode(ConfigValues.readPackedValue(pageBytes, tableField.byteOffset, tableField.encoding));
        }
        return Double.NaN;
    }

    @Override
    public double[] getDoubles(String key) {
        return null;
    }

    /**
     * An entry in the override map in secondList wins over the field's own enum labels; a key
     * found in neither place gives null.
     */
    @Override
    public String[] getStrings(String key) {
        Map overrides = (Map) this.secondList;
        String[] labels;
        if (overrides != null) {
            labels = (String[]) overrides.get(key);
        } else {
            labels = null;
        }
        if (labels != null) {
            return labels;
        }
        PacketField tableField = (PacketField) ((HashMap) this.target).get(key);
        if (tableField != null) {
            return tableField.enumLabels;
        }
        return null;
    }

    @Override
    public void debug(String message) {
        // Both branches show the message as the text of the progress dialog held in target.
        switch (this.mode) {
            case 2:
                ((ProgressDialog) this.target).setMessage(message);
                return;
            default:
                ((ProgressDialog) this.target).setMessage(message);
                return;
        }
    }

    @Override
    public void error(String message) {
        switch (this.mode) {
            // Closes the progress dialog and shows an alert that combines the error message with
            // the label of the OfflineResult in secondList.
            case 2: {
                ((ProgressDialog) this.target).dismiss();
                DynoOverlayActivity activity = (DynoOverlayActivity) this.thirdList;
                new AlertDialog.Builder(activity).setTitle(TuneUtil.getStringOrFallback(activity, 1876)).setMessage(TuneUtil.formatText(activity, 1877, message, ((OfflineResult) this.secondList).label)).setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null).show();
                return;
            }
            case 7: {
                SetupActivity setupActivity = (SetupActivity) this.thirdList;
                // Clears the activity's loader only while it is still this one, so a loader
                // started later is left in place.
                if (setupActivity.iniLoader == (FlagHolder) this.target) {
                    setupActivity.iniLoader = null;
                }
                setupActivity.busy = false;
                // A destroyed activity is spared any UI work; busy is reset beforehand so that it
                // is always cleared.
                if (!setupActivity.destroyed) {
                    setupActivity.logEvent("INI from the ECU failed: " + message);
                    // Only while the connection is still up is extraCount set to 2 and the session
                    // key in firstList added to openSessions.
                    if (((EcuConnection) this.secondList).isConnected()) {
                        setupActivity.extraCount = 2;
                        SetupActivity.openSessions.add((String) this.firstList);
                    }
                    setupActivity.warnings.add(TuneUtil.formatText(setupActivity, 2883, message));
                    setupActivity.render();
                }
                return;
            }
            default: {
                ((ProgressDialog) this.target).dismiss();
                TuneLibraryActivity activity = (TuneLibraryActivity) this.thirdList;
                Toast.makeText(activity, TuneUtil.formatText(activity, 3431, message), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    @Override
    public void onData(float time, ArrayList lines, ArrayList colors) {
        float[] afrValues = (float[]) this.thirdList;
        float[] times = (float[]) this.target;
        TableData tableData = (TableData) this.firstList;
        // The index comes from SyncUtil.binarySearchFloor over the first selectedIndex times and
        // is clamped to 0. No line is added when the index is not below selectedIndex, as happens
        // whenever selectedIndex is 0.
        int index = Math.max(0, SyncUtil.binarySearchFloor(times, tableData.selectedIndex, time));
        if (index >= tableData.selectedIndex) {
            return;
        }
        Locale locale = Locale.US;
        // Produces a line such as "t=12.3s  3500 rpm  AFR 14.7", taking rpm from secondList at the
        // same index; a NaN AFR is shown as a dash.
        lines.add(String.format(locale, "t=%.1fs  %.0f rpm  AFR %s", Float.valueOf(times[index]), Float.valueOf(((float[]) this.secondList)[index]), Float.isNaN(afrValues[index]) ? "—" : String.format(locale, "%.1f", Float.valueOf(afrValues[index]))));
        colors.add(Integer.valueOf(-1));
    }

    @Override
    public void onResult(ApiResult apiResult) {
        // The stored purchase is looked up before the result is checked, so that on success its
        // saved status can be updated to 2.
        Purchase2 storedPurchase = PlayBilling.findPurchase((Context) this.target, (String) this.firstList);
        if (apiResult.isSuccess()) {
            if (storedPurchase != null) {
                PlayBilling.savePurchase((Context) this.target, storedPurchase.withStatus(2, null, null));
            }
            InstallIds.expiresAt = -2305843009213693952L;
            PlayBilling.deliver(new Response(0, ((Purchase2) this.secondList).productId, ((Response) this.thirdList).purchaseToken, TuneUtil.getStringOrFallback((Context) this.target, 2322), false, 1, null, null));
            return;
        }
        // On failure the response code is 4 when the API returned a nonzero code and 2 when it did
        // not, and the API message is passed through.
        PlayBilling.deliver(new Response(apiResult.code != 0 ? 4 : 2, ((Purchase2) this.secondList).productId, ((Response) this.thirdList).purchaseToken, apiResult.message, false, 0, null, null));
    }

    /**
     * The counter and runnable are held in one-element arrays so that several instances can update
     * and read the same values; the runnable runs only when the list in secondList is not empty.
     */
    @Override
    public void onResult(Response response) {
        ((TableHandler) this.target).onResult(response);
        // Runs the completion callback once the last pending response has arrived
        if (--((int[]) this.firstList)[0] == 0 && !((ArrayList) this.secondList).isEmpty()) {
            ((Runnable[]) this.thirdList)[0].run();
        }
    }

    @Override
    public void onResult(String message) {
        DynoOverlayActivity activity = (DynoOverlayActivity) this.thirdList;
        ((ProgressDialog) this.target).dismiss();
        // A blank or whitespace-only message means success: the text then reports the page count
        // of the OfflineResult in firstList, and a different title is chosen than for an error
        // message.
        String formatText = message.trim().isEmpty() ? TuneUtil.formatText(activity, 1871, Integer.valueOf(((OfflineResult) this.firstList).pages.size())) : TuneUtil.formatText(activity, 1872, message);
        new AlertDialog.Builder(activity).setTitle(TuneUtil.getStringOrFallback(activity, message.trim().isEmpty() ? 1873 : 1874)).setMessage(TuneUtil.formatText(activity, 1875, formatText, ((OfflineResult) this.secondList).label)).setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null).show();
    }

    @Override
    public void onResult(OfflineResult ecuTune) {
        ((ProgressDialog) this.target).dismiss();
        TuneLibraryActivity activity = (TuneLibraryActivity) this.thirdList;
        TuneEntry libraryTune = (TuneEntry) this.firstList;
        String tuneName = libraryTune.name;
        OfflineResult savedTune = (OfflineResult) this.secondList;
        int defaultMode = TuneLibraryActivity.DEFAULT_MODE;
        // A saved page counts as changed when the ECU tune lacks a page of that type or the two
        // timestamps differ.
        ArrayList changedPages = new ArrayList();
        ArrayList pages = savedTune.pages;
        int pageCount = pages.size();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            UsbPacket savedPage = (UsbPacket) pages.get(pageIndex);
            UsbPacket ecuPage = ecuTune.findPage(savedPage.type);
            if (ecuPage == null || ecuPage.timestamp != savedPage.timestamp) {
                changedPages.add(Integer.valueOf(savedPage.type));
            }
        }
        // When no page changed, a plain alert is shown and the comparison ends without any
        // per-setting diff.
        if (changedPages.isEmpty()) {
            new AlertDialog.Builder(activity).setTitle(TuneUtil.getStringOrFallback(activity, 3432)).setMessage(TuneUtil.formatText(activity, 3433, tuneName)).setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null).show();
            return;
        }
        String signatureForDisplay = TuneUtil.getSignatureForDisplay(activity);
        // A null signature becomes an empty string before the descriptor and table list are looked
        // up.
        String signature = signatureForDisplay == null ? "" : signatureForDisplay.trim();
        EcuConfig descriptor = SignatureVerifier.findDescriptor(activity, signature);
        ArrayList differences = new ArrayList();
        List tableList = ConfigValues.getTableList(activity, signature);
        // Without a descriptor or table list, the message can only report how many pages changed,
        // not which settings.
        boolean noDescriptor = descriptor == null || tableList == null;
        int changedSettings = 0;
        int skippedSettings = 0;
        if (!noDescriptor) {
            ArrayList fields = (ArrayList) tableList;
            int fieldCount = fields.size();
            for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                PacketField tableField = (PacketField) fields.get(fieldIndex);
                // Reserved fields are skipped without counting; fields whose page has no code
                // count as skipped.
                if (tableField.reservedFlag) {
                    continue;
                }
                int pageCode = EcuConfig.pageCode(descriptor, tableField.unusedInt);
                if (pageCode < 0) {
                    skippedSettings++;
                    continue;
                }
                UsbPacket ecuPage = ecuTune.findPage(pageCode);
                byte[] ecuBytes = ecuPage == null ? null : ecuPage.payload;
                UsbPacket savedPage = savedTune.findPage(pageCode);
                byte[] savedBytes = savedPage == null ? null : savedPage.payload;
                // Fields on pages missing from the saved tune are ignored, while fields on pages
                // missing from the ECU read count as skipped.
                if (savedBytes == null) {
                    continue;
                }
                if (ecuBytes == null) {
                    skippedSettings++;
                    continue;
                }
                try {
                    // Counts a cell once when any of its bytes differ. For example, 16 cells of 2
                    // bytes at offset 100 need both pages to reach byte 132, and 3 differing cells
                    // give "name: 3/16 cells changed".
                    if ("array".equals(tableField.unit)) {
                        int cellCount = ConfigValues.clampedCount(tableField.category);
                        int cellSize = ConfigValues.sizeOfDataType(tableField.encoding);
                        if (cellCount <= 0 || tableField.byteOffset < 0) {
                            skippedSettings++;
                            continue;
                        }
                        int end = (cellCount * cellSize) + tableField.byteOffset;
                        if (end > ecuBytes.length || end > savedBytes.length) {
                            skippedSettings++;
                            continue;
                        }
                        int changedCells = 0;
                        for (int cell = 0; cell < cellCount; cell++) {
                            int cellStart = (cell * cellSize) + tableField.byteOffset;
                            for (int b = 0; b < cellSize; b++) {
                                if (ecuBytes[cellStart + b] != savedBytes[cellStart + b]) {
                                    changedCells++;
                                    break;
                                }
                            }
                        }
                        if (changedCells > 0) {
                            changedSettings++;
                            differences.add(new StringBuilder().append(tableField.name).append(": ").append(changedCells).append("/").append(cellCount).append(" cell").append(changedCells == 1 ? "" : "s").append(" changed").toString());
                        }
                    } else if ("bits".equals(tableField.unit)) {
                        int ecuRaw = tableField.readRaw(ecuBytes);
                        int savedRaw = tableField.readRaw(savedBytes);
                        if (ecuRaw < 0 || savedRaw < 0) {
                            skippedSettings++;
                            continue;
                        }
                        if (ecuRaw != savedRaw) {
                            changedSettings++;
                            String ecuLabel = tableField.enumLabel(ecuRaw);
                            if (ecuLabel == null) {
                                ecuLabel = String.valueOf(ecuRaw);
                            }
                            String savedLabel = tableField.enumLabel(savedRaw);
                            if (savedLabel == null) {
                                savedLabel = String.valueOf(savedRaw);
                            }
                            differences.add(new StringBuilder().append(tableField.name).append(": ").append(ecuLabel).append(" → ").append(savedLabel).toString());
                        }
                    } else if (tableField.byteOffset < 0 || tableField.byteOffset + ConfigValues.sizeOfDataType(tableField.encoding) > ecuBytes.length || tableField.byteOffset + ConfigValues.sizeOfDataType(tableField.encoding) > savedBytes.length) {
                        skippedSettings++;
                    } else {
                        long ecuValue = ConfigValues.readPackedValue(ecuBytes, tableField.byteOffset, tableField.encoding);
                        long savedValue = ConfigValues.readPackedValue(savedBytes, tableField.byteOffset, tableField.encoding);
                        if (ecuValue != savedValue) {
                            changedSettings++;
                            // Values shaped by a formula or marked dynamic are shown as raw
                            // integers, because only fixed-scale fields are decoded for display.
                            if (!tableField.dynamic && tableField.scaleFormula == null && tableField.offsetFormulaText == null) {
                                differences.add(tableField.name + ": " + DashForgeUtils.formatAdaptive(tableField.decode(ecuValue), tableField.scale) + " → " + DashForgeUtils.formatAdaptive(tableField.decode(savedValue), tableField.scale));
                            } else {
                                differences.add(tableField.name + ": raw " + ecuValue + " → " + savedValue);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // An exception on one field counts it as skipped and the loop moves on to the
                    // next field.
                    skippedSettings++;
                }
            }
        }
        // A null result means writing is allowed; any other value is the reason the write is
        // blocked.
        String writeBlocker = TuneTransfer.validateBeforeWrite(activity, savedTune, TuneMode.TUNE);
        boolean canWrite = writeBlocker == null;
        StringBuilder message = new StringBuilder();
        message.append(TuneUtil.formatText(activity, 3434, tuneName));
        if (!differences.isEmpty()) {
            // At most 40 difference lines are listed, and the rest are summarized from
            // changedSettings. For example, 55 changes give 40 lines plus a note for the remaining
            // 15.
            int min = Math.min(differences.size(), 40);
            for (int index = 0; index < min; index++) {
                message.append("• ").append((String) differences.get(index)).append('\n');
            }
            if (changedSettings > min) {
                message.append(TuneUtil.formatText(activity, 3435, Integer.valueOf(changedSettings - min)));
            }
        } else if (noDescriptor) {
            message.append(TuneUtil.formatText(activity, 3436, Integer.valueOf(changedPages.size()), Integer.valueOf(pages.size())));
        }
        if (skippedSettings > 0) {
            message.append(TuneUtil.formatPlural(activity, 3437, skippedSettings, Integer.valueOf(skippedSettings)));
        }
        message.append(TuneUtil.formatPlural(activity, 3438, pages.size(), Integer.valueOf(changedPages.size()), Integer.valueOf(pages.size())));
        AlertDialog.Builder title = new AlertDialog.Builder(activity).setTitle(TuneUtil.formatText(activity, 3439, tuneName));
        if (canWrite) {
            // Both write buttons receive the activity, both tunes and the list of changed pages,
            // so they act on the pages found to differ here.
            title.setMessage(message.append(TuneUtil.getStringOrFallback(activity, 3440)).toString()).setPositiveButton(TuneUtil.getStringOrFallback(activity, 3441), new DialogClickHandler3(activity, libraryTune, savedTune, ecuTune, changedPages, 4)).setNeutralButton(TuneUtil.getStringOrFallback(activity, 3442), new TuneConfirmListener(activity, libraryTune, savedTune, ecuTune, changedPages)).setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null);
        } else {
            boolean unverified;
            // Two blocker texts map to the same shared explanation; any other blocker is shown
            // word for word, and only an OK button is offered.
            if ("Read-only until this ECU is verified (Tuning ▸ Set up & verify this ECU) — nothing written.".equals(writeBlocker)) {
                unverified = true;
            } else {
                HashMap pendingPages = BurnHelper.pendingPagesByKey;
                unverified = TuneUtil.getStringOrFallback(activity, 3483).equals(writeBlocker);
            }
            title.setMessage(message.append(TuneUtil.formatText(activity, 3443, unverified ? TuneUtil.getStringOrFallback(activity, 3444) : writeBlocker)).toString()).setPositiveButton(TuneUtil.getStringOrFallback(activity, 3445), null);
        }
        title.show();
    }
}
