/*
 * Gathers several callback and builder roles into one class: the kind value picks each method's
 * branch, and state lives in three untyped slots. Its main logic finds the tune's cranking,
 * afterstart and optional priming curves under one of three table layouts. It then reads them
 * through a chain of holders (default kind, then kind 7, then kind 6). Each holder passes a
 * curve's axis and values forward until all of them are stored together. Other kinds relay
 * progress, errors and results to several screens, read picked files, build billing and transport
 * requests, and schedule deferred uploads with JobScheduler. Slot contents differ per kind, so
 * each holder must be built with the constructor and slot order its callback casts to.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.CrankActivity;
import cc.mibevo.dashforge.DynoActivity;
import cc.mibevo.dashforge.DynoOverlayActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.TuneLibraryActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.Adler32;

/**
 * One object serves as whichever listener or builder its kind calls for. A method casts the slots
 * to the types its own branch expects, so a holder passed to the wrong callback fails with a
 * ClassCastException.
 */
public final class CrankingSettingsHolder implements ByteConsumer, StatusListener, DataUpdateListener, ResultListener2, ValueListener, ScopedProviderDelegate, ListReader, ResultCallback3 {


    /**
     * Set once in a constructor and only read afterwards. Methods that switch on it send any value
     * not named in a case to their default branch. The methods without a switch ignore it.
     */
    public final int kind;

    // Temperature axis of the layout built from ten indexed scalars.
    public static final double[] TEMPERATURE_BREAKPOINTS = {-40, -20, 0, 20, 40, 60, 80, 100, 130, 160};

    /**
     * What each slot holds depends on kind. For a holder returned by resolveCrankingSettings,
     * primary is the cranking curve, secondary the afterstart curve and tertiary the priming curve
     * or null.
     */
    public Object tertiary;
    public Object primary;
    public Object secondary;

    /**
     * Kind 25, as onPurchase expects: the backend context, the payload encoding and the transport
     * whose event store and clocks it uses.
     */
    public CrankingSettingsHolder(TransportContext jobScheduler, NamedEncoding configV2, MultiTask eventStoreV2, CctTransport transportFactory) {
        this.kind = 25;
        this.primary = jobScheduler;
        this.secondary = configV2;
        this.tertiary = transportFactory;
    }

    // Wraps one 1-D table and its axis; a matching table-viewer entry
    // supplies the label and axis label when there is one.
    public static CurveSpec buildTable(Activity activity, TableSetting values, TableSetting tempAxis, String fallbackLabel) {
        // The curve's field list holds only the values table's own setting.
        ArrayList<PacketField> fields = new ArrayList<>();
        fields.add(values.setting);
        PacketField field = values.setting;

        Profile match = null;
        try {
            // Table-viewer entries for the saved tune signature. Any exception here is swallowed,
            // so a failed lookup just keeps the fallback label.
            List<Profile> cells = WarmupTableSource.loadCells(activity, TuneUtil.getSignatureFromPrefs(activity));
            if (cells != null) {
                Iterator<Profile> it = cells.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Profile cell = it.next();
                    // Entries match on the setting name, and the first match wins.
                    if (field.name.equals(cell.key)) {
                        match = cell;
                        break;
                    }
                }
            }
        } catch (Throwable unused) {
        }
        // Blank or whitespace-only labels keep the fallback. A label of "  Crank %  " becomes
        // "Crank %".
        if (match != null && match.label != null && !match.label.trim().isEmpty()) {
            fallbackLabel = match.label.trim();
        }

        // The true flag marks the curve as read directly, which sends fillTable to scanTable
        // rather than a raw memory block read.
        CurveSpec table = new CurveSpec(fallbackLabel, values, fields, true, tempAxis, null);
        // Without a matching entry the axis label stays null.
        table.axisLabel = (match != null ? match.axisLabel : null);
        return table;
    }

    // The cranking, afterstart and optional priming curves of the tune, or
    // null. Three table layouts are tried in turn.
    public static CrankingSettingsHolder resolveCrankingSettings(Activity activity) {
        // Any Throwable in the lookup is logged under the CRANK tag and turned into a null result.
        try {
            // Without a live family, give up when the saved tune's family
            // differs from the last one used.
            String liveFamily = !EcuConnection.isReady() ? null : FileScanHelper.currentFamilyKey();
            // The family check runs only without a ready ECU connection. A live connection skips
            // it.
            if (liveFamily == null) {
                // "ms3" is assumed when no family has been saved yet.
                String lastFamily = DashPrefs.dashPrefs(activity).getString("lastStartsFamily", "ms3");
                String buildFamily = FileScanHelper.familyOf(SignatureVerifier.resolveDescriptor(activity, TuneUtil.getSignatureFromPrefs(activity)).database);
                // A build family that can't be determined doesn't block the lookup.
                if (buildFamily != null && !buildFamily.equals(lastFamily)) {
                    return null;
                }
            }

            TableSetting temperature = TableSetting.forSetting(activity, "temp_table_p5");

            // Cranking % and afterstart %, all sharing one temperature axis.
            TableSetting crankPct = TableSetting.forSetting(activity, "crankPctTable");
            TableSetting asePct = TableSetting.forSetting(activity, "asePctTable");
            // The first layout needs all three tables and equal lengths. A 10-entry temperature
            // table needs 10 cranking and 10 afterstart entries, or the next layout is tried.
            if (temperature != null && crankPct != null && asePct != null && crankPct.elementCount() == temperature.elementCount() && asePct.elementCount() == temperature.elementCount()) {
                // The priming table is optional. A missing table or a length mismatch leaves the
                // third slot null instead of rejecting the layout.
                TableSetting pwTable = TableSetting.forSetting(activity, "primePWTable");
                // Kind 0 is handled by no case, so any switch method reached with this holder
                // takes its default branch.
                return new CrankingSettingsHolder(
                        buildTable(activity, crankPct, temperature, "Cranking PW %"),
                        buildTable(activity, asePct, temperature, "Afterstart %"),
                        pwTable != null && pwTable.elementCount() == temperature.elementCount() ? buildTable(activity, pwTable, temperature, "Priming pulse") : null,
                        0);
            }

            // Cranking, afterstart and priming tables, each with its own bins.
            TableSetting crankBins = TableSetting.forSetting(activity, "crankingEnrichBins");
            TableSetting crankValues = TableSetting.forSetting(activity, "crankingEnrichValues");
            TableSetting aseBins = TableSetting.forSetting(activity, "aseBins");
            TableSetting aseValues = TableSetting.forSetting(activity, "asePct");
            // Each values table must match its own bins in length. The cranking pair and the
            // afterstart pair may differ in size from each other.
            if (crankBins != null && crankValues != null && aseBins != null && aseValues != null && crankBins.elementCount() == crankValues.elementCount() && aseBins.elementCount() == aseValues.elementCount()) {
                TableSetting primeBins = TableSetting.forSetting(activity, "primeBins");
                TableSetting primePulse = TableSetting.forSetting(activity, "primePulse");
                return new CrankingSettingsHolder(
                        buildTable(activity, crankValues, crankBins, "Cranking enrichment"),
                        buildTable(activity, aseValues, aseBins, "Afterstart enrichment"),
                        primeBins != null && primePulse != null && primeBins.elementCount() == primePulse.elementCount() ? buildTable(activity, primePulse, primeBins, "Priming pulse") : null,
                        0);
            }

            // Ten indexed scalars per curve.
            CurveSpec crankingPw = loadIndexedTable(activity, "CrankPWT", "Cranking pulse width");
            CurveSpec afterstart = loadIndexedTable(activity, "ASETable", "Afterstart enrichment");
            if (crankingPw != null && afterstart != null) {
                // Only the cranking curve gets "ms" units; the afterstart curve keeps whatever
                // CurveSpec gave it.
                crankingPw.units = "ms";
                // This layout offers no priming curve.
                return new CrankingSettingsHolder(crankingPw, afterstart, null, 0);
            }
            return null;
        } catch (Throwable fault) {
            Utils.logWithError("cranking settings not resolved: ", "CRANK", fault);
            return null;
        }
    }

    // Reads a curve's values, from the table directly or as one block from
    // ECU memory, and hands them to the callback.
    public static void fillTable(CurveSpec curve, IdentityHashMap values, CrankingSettingsHolder callback, boolean secondAxis) {
        int count;
        boolean lazy = curve.direct;
        TableSetting setting = curve.setting;
        // Direct curves take their length from the table's element count. Indexed curves take it
        // from the number of scalar settings, which is ten for loadIndexedTable.
        if (lazy) {
            count = setting.elementCount();
        } else {
            count = curve.settings.size();
        }
        // The request carries the callback, the length, the curve, the axis flag and the shared
        // values map to whichever reader handles it.
        PreferredMode request = new PreferredMode(0);
        request.callback = callback;
        request.count = count;
        request.curve = curve;
        request.secondAxis = secondAxis;
        request.values = values;
        if (!curve.direct) {
            // loadIndexedTable guarantees the scalars sit back to back, so one read starting at
            // the first scalar's offset covers them all. Ten 2-byte scalars make one 20-byte read.
            MemoryBlockReader.readBlock(setting.index, setting.setting.byteOffset, count * setting.byteSize(), new ByteDelegate(request, 0));
        } else {
            // A direct table is scanned through its own setting, which reports back via the
            // request.
            setting.scanTable(request);
        }
    }

    // A curve made of ten scalars named prefix1..prefix10; they must be
    // single values on one page, back to back, with one encoding.
    public static CurveSpec loadIndexedTable(Activity activity, String prefix, String label) {
        ArrayList<PacketField> settings = new ArrayList<>();
        TableSetting first = null;
        // Looks up prefix1 through prefix10 in order. The breakpoint count decides the upper
        // bound.
        for (int i = 1; i <= TEMPERATURE_BREAKPOINTS.length; i++) {
            TableSetting table = TableSetting.forSetting(activity, prefix + i);
            // A missing scalar rejects the whole curve, not just that point.
            if (table == null) {
                return null;
            }
            PacketField setting = table.setting;
            // Each named setting must hold one element, since each stands for one breakpoint.
            if (table.elementCount() != 1) {
                return null;
            }
            if (first == null) {
                first = table;
            } else {
                PacketField head = first.setting;
                // Every scalar's unusedInt must equal the first scalar's, which puts them all on
                // the same page.
                if (setting.unusedInt != head.unusedInt) {
                    return null;
                }
                // The i-th scalar must sit (i - 1) element sizes after the first. With the first
                // at offset 100 and a size of 2 bytes, prefix3 must be at 104, and it must use the
                // same encoding.
                if (setting.byteOffset != head.byteOffset + (first.byteSize() * (i - 1)) || setting.encoding != head.encoding) {
                    return null;
                }
            }
            settings.add(setting);
        }
        // Not direct, no axis table, and the fixed breakpoints serve as the axis, so fillTable
        // reads it as one memory block.
        return new CurveSpec(label, first, settings, false, null, TEMPERATURE_BREAKPOINTS);
    }


    @Override
    public void onResult(String str) {
        // Slots: primary is the switch option, secondary the tune file name, tertiary the
        // auto-tune screen. Kind is not checked.
        SwitchOption switchObj = (SwitchOption) this.primary;
        VeAutoTuneActivity activity = (VeAutoTuneActivity) this.tertiary;
        // A non-null string is shown together with the switch label.
        if (str != null) {
            activity.showMessage(TuneUtil.formatText(activity, 230, switchObj.label, str));
        } else {
            String tuneFileName = (String) this.secondary;
            String key = switchObj.key;
            // On a null result, whether the tune file's stored switch JSON now contains the key
            // chooses between two messages.
            boolean existing = LapStorage.loadSwitchJson(activity, tuneFileName).has(key);
            if (!existing) {
                activity.showMessage(TuneUtil.formatText(activity, 231, switchObj.label));
            } else {
                activity.showMessage(TuneUtil.formatText(activity, 232, switchObj.label));
            }
        }
        // The item list and buttons are refreshed after either outcome.
        activity.refreshTuneItems();
        activity.rebuildTuneButtons();
    }

    @Override
    public void accept(byte[] bArr) {
        switch (this.kind) {
            // Kind 4 compares the received bytes with those kept in primary. Only an exact match
            // runs the follow-up Runnable in secondary.
            case 4:
                CrankActivity crankActivity = (CrankActivity) this.tertiary;
                // Null means nothing was received: the status line and a message both report it.
                if (bArr == null) {
                    crankActivity.statusView.setText(TuneUtil.getStringOrFallback(crankActivity, 3292));
                    crankActivity.showMessage(TuneUtil.getStringOrFallback(crankActivity, 3116));
                    return;
                } else if (!Arrays.equals(bArr, (byte[]) this.primary)) {
                    // On a mismatch only the status line changes, and it gets a distinct colour.
                    // The follow-up is not run.
                    crankActivity.statusView.setTextColor(-34190);
                    crankActivity.statusView.setText(TuneUtil.getStringOrFallback(crankActivity, 3293));
                    return;
                } else {
                    ((Runnable) this.secondary).run();
                    return;
                }
            default:
                // In the default branch, primary holds a Runnable that runs only when no bytes
                // came back.
                if (bArr == null) {
                    ((Runnable) this.primary).run();
                    return;
                } else {
                    ((CrankActivity) this.tertiary).taskQueue.enqueue(new TaggedCallback(7, this, bArr, false));
                    return;
                }
        }
    }

    @Override
    public void onDataUpdated(ArrayList names, ArrayList values, String message, boolean ok) {
        switch (this.kind) {
            // Kind 16: primary is a status TextView, secondary the activity for the toast,
            // tertiary an optional next listener.
            case 16:
                TextView status = (TextView) this.primary;
                // Colour and toast text both follow the ok flag.
                status.setTextColor(ok ? -8336444 : -19712);
                status.setText(message);
                Activity activity = (Activity) this.secondary;
                Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, ok ? 2712 : 2713), Toast.LENGTH_SHORT).show();
                // The update is passed on unchanged when another listener is chained.
                if (this.tertiary != null) {
                    ((DataUpdateListener) this.tertiary).onDataUpdated(names, values, message, ok);
                    return;
                }
                return;
            default:
                // The values are copied before the pages are appended, so the caller's list isn't
                // changed. The listener receives values followed by the page numbers.
                ArrayList<Object> allValues = new ArrayList<>(values);
                ArrayList<Integer> pages = (ArrayList<Integer>) this.primary;
                allValues.addAll(pages);
                Context context = (Context) this.secondary;
                TableSetting[] tables = TuneController.loadTables(context);
                // True when the first loaded table lives on one of the pages. A null table array
                // makes it false.
                boolean isEach = tables != null && pages.contains(Integer.valueOf(tables[0].setting.unusedInt));
                DataUpdateListener listener = (DataUpdateListener) this.tertiary;
                // Three message forms: more than one page; otherwise a set that includes the first
                // table's page; otherwise the rest. Pages [3, 5] take the first form whatever the
                // tables say.
                if (pages.size() > 1) {
                    message = TuneUtil.formatText(context, 2719, message);
                } else if (isEach) {
                    message = TuneUtil.formatText(context, 2720, message);
                } else {
                    message = TuneUtil.formatText(context, 2721, message);
                }
                // The default branch always forwards with ok set to false, whatever it was given.
                listener.onDataUpdated(names, allValues, message, false);
                return;
        }
    }

    @Override
    public void debug(String str) {
        switch (this.kind) {
            // Kinds 10 and the default show the progress text as received. Kind 11 wraps it in a
            // formatted string from the dyno overlay screen.
            case 10:
                ((ProgressDialog) this.primary).setMessage(str);
                return;
            case 11:
                ((ProgressDialog) this.primary).setMessage(TuneUtil.formatText((DynoOverlayActivity) this.tertiary, 1869, str));
                return;
            default:
                ((ProgressDialog) this.primary).setMessage(str);
                return;
        }
    }

    @Override
    public void error(String str) {
        // Every branch closes the progress dialog first and then shows a long toast, worded for
        // the screen the kind belongs to.
        switch (this.kind) {
            case 10:
                ((ProgressDialog) this.primary).dismiss();
                DynoActivity dynoActivity = (DynoActivity) this.tertiary;
                Toast.makeText(dynoActivity, TuneUtil.formatText(dynoActivity, 1933, str), Toast.LENGTH_LONG).show();
                return;
            case 11:
                ((ProgressDialog) this.primary).dismiss();
                DynoOverlayActivity dynoOverlayActivity = (DynoOverlayActivity) this.tertiary;
                Toast.makeText(dynoOverlayActivity, TuneUtil.formatText(dynoOverlayActivity, 1878, str), Toast.LENGTH_LONG).show();
                return;
            default:
                ((ProgressDialog) this.primary).dismiss();
                TuneLibraryActivity activity = (TuneLibraryActivity) this.tertiary;
                Toast.makeText(activity, TuneUtil.formatText(activity, 3396, str), Toast.LENGTH_LONG).show();
                return;
        }
    }

    public TransportContext buildConfig() {
        // Used as a builder: primary holds the backend name, secondary the optional extras,
        // tertiary the priority.
        String missing = "";
        if (((String) this.primary) == null) {
            missing = " backendName";
        }
        if (((Priority) this.tertiary) == null) {
            missing = missing + " priority";
        }
        if (missing.isEmpty()) {
            return new TransportContext((String) this.primary, (byte[]) this.secondary, (Priority) this.tertiary);
        }
        DatabaseMapper.throwIllegalState("Missing required properties:" + missing);
        return null;
    }

    @Override
    public Object get() {
        // Each call resolves its suppliers again and builds a new object.
        switch (this.kind) {
            case 21:
                // Kind 21 builds the kind-13 holder scheduleUpload expects: context in primary,
                // dispatcher in secondary, scheduler config in tertiary.
                Context context = (Context) ((ValueSupplier) this.primary).get();
                Dispatcher dispatcherV2 = (Dispatcher) ((ValueSupplier) this.secondary).get();
                SchedulerConfig configV2 = (SchedulerConfig) ((MultiTask) this.tertiary).get();
                return new CrankingSettingsHolder(context, dispatcherV2, configV2, 13);
            default:
                // The default branch builds a transport from two new MultiTask objects and three
                // resolved suppliers.
                MultiTask eventStoreV2 = new MultiTask(22);
                MultiTask uploaderV2 = new MultiTask(20);
                TaskDependencies clock = (TaskDependencies) ((ChartTouchListener) this.primary).get();
                TuneSession uploader = (TuneSession) ((TuneStatusPanel) this.secondary).get();
                BaselineTable config = (BaselineTable) ((BaselineTable) this.tertiary).get();
                return new CctTransport(eventStoreV2, uploaderV2, clock, uploader, config);
        }
    }

    public BillingRequest buildProductQuery() {
        // Slots: primary is the account id, secondary the product list, tertiary the upgrade
        // record.
        ArrayList<ValueTag> productDetailsParamsList = (ArrayList) this.secondary;
        // A null or empty product list is rejected first, then any null element.
        if (productDetailsParamsList == null || productDetailsParamsList.isEmpty()) {
            DatabaseMapper.throwIllegalArgument("Details of the products must be provided.");
            return null;
        }
        if (((ArrayList) this.secondary) != null) {
            Iterator it = ((ArrayList) this.secondary).iterator();
            while (it.hasNext()) {
                if (((ValueTag) it.next()) == null) {
                    DatabaseMapper.throwIllegalArgument("ProductDetailsParams cannot be null.");
                    return null;
                }
            }
        }
        BillingRequest billingFlowParamsV2 = new BillingRequest(0);
        // The flag follows the first product only: it is true when that product's JSON has a
        // non-empty packageName.
        billingFlowParamsV2.hasPackageName = !((ValueTag) ((ArrayList) this.secondary).get(0)).tag.tag.optString("packageName").isEmpty();
        billingFlowParamsV2.accountId = (String) this.primary;
        RecordFactory upgrade = (RecordFactory) this.tertiary;
        // TextUtils.isEmpty(null) is true, so hasOldPurchase rests only on upgrade.items, and
        // hasExternalId evaluates to false.
        boolean hasOldPurchase = !TextUtils.isEmpty((String) upgrade.items) || !TextUtils.isEmpty(null);
        boolean hasExternalId = true ^ TextUtils.isEmpty(null);
        ExpressionParser oldPurchase = null;
        if (hasOldPurchase && hasExternalId) {
            DatabaseMapper.throwIllegalArgument("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        } else if (upgrade.enabled || hasOldPurchase || hasExternalId) {
            oldPurchase = new ExpressionParser();
            oldPurchase.source = (String) upgrade.items;
            oldPurchase.position = upgrade.count;
        } else {
            DatabaseMapper.throwIllegalArgument("Old SKU purchase information(token/id) or original external transaction id must be provided.");
        }
        billingFlowParamsV2.oldPurchase = oldPurchase;
        billingFlowParamsV2.extras = new ArrayList<>();
        ArrayList<ValueTag> arrayList = (ArrayList) this.secondary;
        // The product list is copied into an ImmutableList, so later changes to the slot list
        // don't reach the request.
        billingFlowParamsV2.productList = arrayList != null ? ImmutableList.copyOf(arrayList) : ImmutableList.EMPTY_LIST;
        return billingFlowParamsV2;
    }

    @Override
    public void onResult(OfflineResult tuneFilesV2) {
        boolean z = true;
        switch (this.kind) {
            // Kind 10: the run in secondary is tied to the new tune's id and saved before the
            // dialog closes. The toast reports the page count.
            case 10:
                DynoRun runV2 = (DynoRun) this.secondary;
                runV2.tuneId = tuneFilesV2.id;
                DynoActivity dynoActivity = (DynoActivity) this.tertiary;
                LapStorage.saveDynoRun(dynoActivity, runV2);
                ((ProgressDialog) this.primary).dismiss();
                Toast.makeText(dynoActivity, TuneUtil.formatText(dynoActivity, 1932, Integer.valueOf(tuneFilesV2.pages.size())), Toast.LENGTH_LONG).show();
                return;
            // Kind 11 hands the result on through a kind-25 runnable. The checksum request gets a
            // flag telling whether an ECU connection is currently open.
            case 11:
                ((ProgressDialog) this.primary).dismiss();
                DynoOverlayActivity dynoOverlayActivity = (DynoOverlayActivity) this.tertiary;
                TaskRunnable2 taskRunnable2 = new TaskRunnable2(25, this, tuneFilesV2, false);
                if (EcuConnection.current == null || !EcuConnection.current.isOpen()) {
                    z = false;
                }
                TuneTransfer.requestChecksum(z, new TaggedCallback(12, dynoOverlayActivity, taskRunnable2, false));
                return;
            default:
                ((ProgressDialog) this.primary).dismiss();
                TuneLibraryActivity activity = (TuneLibraryActivity) this.tertiary;
                String tuneName = TuneStore.uniqueName(activity, (String) this.secondary);
                tuneFilesV2.label = tuneName;
                String error = TuneStore.writeTune(activity, tuneFilesV2, tuneName);
                // A write error is shown with the name and page count. The list refreshes either
                // way.
                if (error != null) {
                    Toast.makeText(activity, TuneUtil.formatText(activity, 3394, tuneName, Integer.valueOf(tuneFilesV2.pages.size()), error), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 3395), Toast.LENGTH_LONG).show();
                }
                activity.refreshTuneList();
                return;
        }
    }

    public CurveSpec selectTable(int index) {
        // Index 0 gives the cranking curve and any other index the afterstart curve. The priming
        // curve can't be reached here.
        return index == 0 ? (CurveSpec) this.primary : (CurveSpec) this.secondary;
    }

    /** The table behind selectTable(index); only a table read directly can be opened by name. */
    public OptimizerTable tableFor(int index) {
        CurveSpec curve = selectTable(index);
        // Indexed curves have no single table, so they give a null name; the label is always
        // passed.
        return new OptimizerTable(curve.direct ? curve.setting.setting.name : null, curve.label);
    }

    public void encodeTo(Summary summary, ByteArrayOutputStream out) throws IOException {
        // Slots: primary maps classes to encoders, secondary is a second class map, tertiary a
        // fallback source. The writer gets all three.
        ProtoWriter writer = new ProtoWriter(out, (HashMap) this.primary, (HashMap) this.secondary, (DataSource) this.tertiary);
        // Only an encoder registered for Summary itself is used. Without one an AppException names
        // the class.
        ThrowingBiConsumer encoder = (DataSource) ((HashMap) this.primary).get(Summary.class);
        if (encoder != null) {
            encoder.accept(summary, writer);
            return;
        }
        throw new AppException("No encoder for " + String.valueOf(Summary.class));
    }

    // Chained callback: the afterstart curve is read first, then the
    // optional priming curve, and the collected curves are stored.
    public void applyCurves(double[] arrayOfTemperatures, double[] enrichment) {
        switch (this.kind) {
            // Kind 6 finishes the chain. This holder holds afterstart values and axis, tertiary
            // the kind-7 holder with cranking axis and values, and further up the first holder
            // with callbacks and curves.
            case 6:
                double[] temperatures = null;
                // The priming values are resampled onto the cranking axis, so a 10-point cranking
                // axis always gives 10 entries whatever the priming length. Each entry takes the
                // priming value at the index SyncUtil.nearestIndexD finds, clamped at 0.
                if (enrichment != null && arrayOfTemperatures != null) {
                    temperatures = new double[((double[]) ((CrankingSettingsHolder) this.tertiary).primary).length];
                    for (int i = 0; i < temperatures.length; i++) {
                        temperatures[i] = enrichment[Math.max(0, SyncUtil.nearestIndexD(arrayOfTemperatures, ((double[]) ((CrankingSettingsHolder) this.tertiary).primary)[i]))];
                    }
                }
                CrankingSettingsHolder nextCallback = (CrankingSettingsHolder) this.tertiary;
                // Argument order: cranking axis, cranking values, afterstart values, resampled
                // priming (null when absent), afterstart axis, the curves holder, then the current
                // tune signature.
                DashPrefs.setActiveCurves(
                        (double[]) nextCallback.primary,
                        (double[]) nextCallback.secondary,
                        (double[]) this.primary,
                        temperatures,
                        (double[]) this.secondary,
                        (CrankingSettingsHolder) ((CrankingSettingsHolder) nextCallback.tertiary).tertiary,
                        TuneUtil.signature);
                ((DashActivityCallbacks) ((CrankingSettingsHolder) ((CrankingSettingsHolder) this.tertiary).tertiary).primary).onCrankTablesRead(true);
                return;
            case 7:
                // Kind 7 receives the afterstart read. Its tertiary is the first holder, whose
                // secondary is the shared values map and whose tertiary holds the curves.
                CrankingSettingsHolder callbackHolder = (CrankingSettingsHolder) this.tertiary;
                if (enrichment == null) {
                    ((DashActivityCallbacks) callbackHolder.primary).onCrankTablesRead(false);
                    return;
                } else {
                    // The five-argument constructor stores this in tertiary, the afterstart values
                    // in primary and the axis in secondary.
                    CrankingSettingsHolder nextCallback2 = new CrankingSettingsHolder(6, this, enrichment, arrayOfTemperatures, false);
                    CurveSpec mainCurve = (CurveSpec) ((CrankingSettingsHolder) callbackHolder.tertiary).tertiary;
                    // No priming curve: finish without one.
                    if (mainCurve == null) {
                        nextCallback2.applyCurves(null, null);
                        return;
                    } else {
                        // The priming read asks for the second axis and reuses the same values
                        // map.
                        fillTable(mainCurve, (IdentityHashMap) callbackHolder.secondary, nextCallback2, true);
                        return;
                    }
                }
            default:
                // The default branch receives the cranking read. Null values stop the chain with a
                // failure report.
                if (enrichment == null) {
                    ((DashActivityCallbacks) this.primary).onCrankTablesRead(false);
                    return;
                } else {
                    // The next holder keeps the cranking axis in primary and values in secondary,
                    // then the afterstart curve is read.
                    fillTable((CurveSpec) ((CrankingSettingsHolder) this.tertiary).secondary, (IdentityHashMap) this.secondary, new CrankingSettingsHolder(7, this, arrayOfTemperatures, enrichment, false), false);
                    return;
                }
        }
    }


    public void scheduleUpload(TransportContext backendWithPriority, int attemptNumber, boolean force) {
        // Kind 13 slots: primary is the context, secondary the dispatcher with the database,
        // tertiary the scheduler config.
        SchedulerConfig configV2 = (SchedulerConfig) this.tertiary;
        Object context = this.primary;
        Context context2 = (Context) context;
        ComponentName componentName = new ComponentName(context2, (Class<?>) JobInfoSchedulerService.class);
        JobScheduler jobScheduler = (JobScheduler) context2.getSystemService("jobscheduler");
        // The job id is an Adler32 checksum of package name, backend name, priority as 4 bytes and
        // any extras. The same context therefore always maps to the same job id.
        Adler32 adler32 = new Adler32();
        adler32.update(context2.getPackageName().getBytes(Charset.forName("UTF-8")));
        String backendName = backendWithPriority.backendName;
        adler32.update(backendName.getBytes(Charset.forName("UTF-8")));
        adler32.update(ByteBuffer.allocate(4).putInt(PriorityMapper.toInt(backendWithPriority.priority)).array());
        if (backendWithPriority.extras != null) {
            adler32.update(backendWithPriority.extras);
        }
        int value = (int) adler32.getValue();
        // Unless forced, a pending job with the same id and an equal or higher attempt number
        // already covers this upload. A pending job for attempt 1 does not stop attempt 2.
        if (!force) {
            Iterator it = jobScheduler.getAllPendingJobs().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                JobInfo jobInfo = (JobInfo) it.next();
                if (jobInfo.getExtras().getInt("attemptNumber") >= attemptNumber && jobInfo.getId() == value) {
                    FileScanHelper.logDebug("JobInfoScheduler", "Upload for context %s is already scheduled. Returning...", backendWithPriority);
                    return;
                }
            }
        }
        Priority priority = backendWithPriority.priority;
        // When the backend may next be called; a missing row counts as 0. The cursor is closed in
        // finally even if reading fails.
        Cursor cursor = ((Dispatcher) this.secondary).getDatabase().rawQuery("SELECT next_request_ms FROM transport_contexts WHERE backend_name = ? and priority = ?", new String[]{backendName, String.valueOf(PriorityMapper.toInt(priority))});
        Long l;
        try {
            if (cursor.moveToNext()) {
                l = Long.valueOf(cursor.getLong(0));
            } else {
                l = 0L;
            }
        } finally {
            cursor.close();
        }
        long longValue = l.longValue();
        JobInfo.Builder builder = new JobInfo.Builder(value, componentName);
        // The minimum delay comes from the config, using priority, that timestamp and the attempt
        // number.
        long nextDelay = configV2.nextDelay(priority, longValue, attemptNumber);
        builder.setMinimumLatency(nextDelay);
        Set<JobConstraint> flags = ((ConfigValue) configV2.values.get(priority)).flags;
        if (flags.contains(JobConstraint.NETWORK_UNMETERED)) {
            // JobInfo network type 2 requires an unmetered network and 1 any network. Every job
            // needs some network.
            builder.setRequiredNetworkType(2);
        } else {
            builder.setRequiredNetworkType(1);
        }
        if (flags.contains(JobConstraint.DEVICE_CHARGING)) {
            builder.setRequiresCharging(true);
        }
        if (flags.contains(JobConstraint.DEVICE_IDLE)) {
            builder.setRequiresDeviceIdle(true);
        }
        // The service needs these extras to rebuild the context. Extras are stored Base64-encoded
        // with default flags, because the bundle holds only strings and numbers.
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putInt("attemptNumber", attemptNumber);
        persistableBundle.putString("backendName", backendName);
        persistableBundle.putInt("priority", PriorityMapper.toInt(priority));
        if (backendWithPriority.extras != null) {
            persistableBundle.putString("extras", Base64.encodeToString(backendWithPriority.extras, 0));
        }
        builder.setExtras(persistableBundle);
        Object[] objArr = {backendWithPriority, Integer.valueOf(value), Long.valueOf(configV2.nextDelay(priority, longValue, attemptNumber)), l, Integer.valueOf(attemptNumber)};
        String tag = FileScanHelper.logTag("JobInfoScheduler");
        // Level 3 is Log.DEBUG. The message is built only when that level is enabled for the tag.
        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, String.format("Scheduling upload for context %s with jobId=%d in %dms(Backend next call timestamp %d). Attempt %d", objArr));
        }
        // JobScheduler replaces any pending job with the same id, which is how forced or
        // higher-attempt calls take over.
        jobScheduler.schedule(builder.build());
    }

    // NaN and positive readings are reported; otherwise the follow-up runs.
    @Override 
    public void onValue(double readingDb) {
        // Slots: primary is the activity, secondary the error target, tertiary the follow-up.
        ResultHandler callback = (ResultHandler) this.secondary;
        Activity contextV2 = (Activity) this.primary;
        // A finishing activity gets no message and no follow-up.
        if (contextV2.isFinishing()) {
            return;
        }
        if (Double.isNaN(readingDb)) {
            callback.showError(TuneUtil.getStringOrFallback(contextV2, 3743));
        } else if (readingDb > 0.0d) {
            callback.showError(TuneUtil.formatText(contextV2, 3744, Double.valueOf(readingDb)));
        } else {
            ((Runnable) this.tertiary).run();
        }
    }


    @Override
    public void deliver(ArrayList labels) {
        // Slots: primary is the patch record, secondary the viewer screen used for clearing,
        // tertiary the action listener whose screen shows dialogs.
        TableViewerActionListener holder = (TableViewerActionListener) this.tertiary;
        TuneStatusPanel confirmed = (TuneStatusPanel) this.primary;
        // No labels count as MIXED. Otherwise the record's after and before arrays are classified
        // against the labels.
        PatchState state = labels == null ? PatchState.MIXED : TuneUtil.classifyChange(TornRespace.getAfterArrays(confirmed), TornRespace.getBeforeArrays(confirmed), labels);

        if (state == PatchState.MIXED) {
            TableViewerActivity activity = holder.activity;
            // The dialog appears only for an empty record, or when the record loaded now is this
            // same object (an identity comparison).
            if (TornRespace.isEmptyRecord(confirmed) || TornRespace.loadMatchingRecord(activity, activity.taskQueue) == confirmed) {
                activity.showErrorDialog(confirmed, null);
            }
        } else {
            TableViewerActivity burnedv2 = (TableViewerActivity) this.secondary;
            // Any non-mixed state clears the torn marker. The log names the state RAM settled on.
            TornRespace.clearTornMarker(burnedv2, confirmed);
            DiagnosticLog.log("RESPACE", "torn marker settled: RAM is all " + String.valueOf(state));
        }
    }

    // Reads each picked file into a name/data pair; files that can't be
    // opened are skipped, one over 40 MiB fails the read.
    @Override 
    public List read() throws IOException {
        // Slots: primary holds the URIs, secondary the display names at the same indexes, tertiary
        // the setup screen whose resolver opens them.
        ArrayList<String> names = (ArrayList) this.secondary;
        ArrayList<Uri> uris = (ArrayList) ((ArrayList) this.primary);
        ArrayList<Object[]> results = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            InputStream inputStream = ((SetupActivity) this.tertiary).getContentResolver().openInputStream(uris.get(i));
            // Only a null stream is skipped, and that file gets no entry in the results.
            if (inputStream != null) {
                try {
                    ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
                    byte[] bArr = new byte[16384];
                    while (true) {
                        int bytesRead = inputStream.read(bArr);
                        // read returns -1 at end of stream; a 16 KiB buffer never gets 0.
                        if (bytesRead <= 0) {
                            break;
                        }
                        bufferStream.write(bArr, 0, bytesRead);
                        // 41943040 bytes is 40 MiB. The check runs after each chunk, so a file of
                        // exactly 40 MiB passes and one byte more fails. The finally block still
                        // closes the stream.
                        if (bufferStream.size() > 41943040) {
                            throw new IOException(names.get(i) + " is too big");
                        }
                    }
                    // Each entry is a two-element array: name, then the file's bytes.
                    results.add(new Object[]{names.get(i), bufferStream.toByteArray()});
                } finally {
                    inputStream.close();
                }
            }
        }
        return results;
    }

    public void onPurchase(EventRecord2 event) {
        DatabaseMapper configV2 = new DatabaseMapper(5);
        CctTransport factory = (CctTransport) this.tertiary;
        // Kind 25 slots as set by the first constructor: backend context, payload encoding and
        // transport.
        TransportContext backendWithPriority = (TransportContext) this.primary;
        NamedEncoding configV22 = (NamedEncoding) this.secondary;

        TaskDependencies scheduler = factory.eventStore;
        Priority priority = event.priority;

        // The context keeps the backend name and extras but takes its priority from the event. A
        // null priority is rejected before anything is built.
        CrankingSettingsHolder builder = TransportContext.builder();
        builder.setBackendName(backendWithPriority.backendName);
        if (priority != null) {
            builder.tertiary = priority;
            builder.secondary = backendWithPriority.extras;
            TransportContext build = builder.buildConfig();

            Bibliography builder2 = new Bibliography(0);
            builder2.autoMetadata = new HashMap();
            // Event and uptime times come from the transport's two clocks when the event is built.
            builder2.eventMillis = factory.clock.now();
            builder2.uptimeMillis = factory.uptimeClock.now();
            builder2.transportName = "PLAY_BILLING_LIBRARY";
            builder2.encodedPayload = new EncodedPayload(configV22, event.payload.bytes());
            builder2.code = null;

            EventInternal build2 = builder2.build();
            // The event is handed to the event store's executor, which runs the scheduling task
            // off this thread.
            scheduler.executor.execute(new EventScheduler(scheduler, build, configV2, build2));
        } else {
            DatabaseMapper.throwNullPointer("Null priority");
        }
    }

    public void setBackendName(String str) {
        // A null name is rejected, and buildConfig needs a non-null primary.
        if (str != null) {
            this.primary = str;
        } else {
            DatabaseMapper.throwNullPointer("Null backendName");
        }
    }

    /**
     * Note the slot order: the first object goes to tertiary, the second to primary, the third to
     * secondary. The boolean is not stored. The applyCurves chain relies on this order.
     */
    public CrankingSettingsHolder(int i, Object obj, Object obj2, Object obj3, boolean z) {
        this.kind = i;
        this.tertiary = obj;
        this.primary = obj2;
        this.secondary = obj3;
    }

    /**
     * Stores the three objects in slot order primary, secondary, tertiary.
     */
    public CrankingSettingsHolder(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.primary = obj;
        this.secondary = obj2;
        this.tertiary = obj3;
    }

    /**
     * All slots start null; buildConfig and setBackendName fill the builder's slots.
     */
    public CrankingSettingsHolder(int i) {
        this.kind = i;
    }

    /**
     * Kind 11, as onResult and error expect. The dyno run is not kept, and secondary holds the
     * tune result.
     */
    public CrankingSettingsHolder(DynoOverlayActivity dynoOverlayActivity, ProgressDialog progressDialog, DynoRun dynoRun, OfflineResult tuneFile) {
        this.kind = 11;
        this.tertiary = dynoOverlayActivity;
        this.primary = progressDialog;
        this.secondary = tuneFile;
    }
}
