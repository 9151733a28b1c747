package cc.mibevo.dashforge;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import unnamed.ChannelRegistry2;
import unnamed.ConfigValues;
import unnamed.DashForgeUtils;
import unnamed.DeferredTask;
import unnamed.SignatureVerifier;
import unnamed.EcuConfig;
import unnamed.EcuConnection;
import unnamed.ForgeBaseActivity;
import unnamed.MemoryBlockReader;
import unnamed.MultiCallback;
import unnamed.OutputBufferCallback;
import unnamed.OutputClickListener;
import unnamed.OutputTestClickListener;
import unnamed.OutputTestController;
import unnamed.OutputTestTask;
import unnamed.PacketField;
import unnamed.PageReadCallback;
import unnamed.PeriodicTask;
import unnamed.ReconnectStep;
import unnamed.TableHandler;
import unnamed.TuneController2;
import unnamed.TuneMode;
import unnamed.TuneUtil;

/**
 * The ECU's output tests. With the engine stopped, it switches the ECU's test outputs (injectors,
 * coils, fuel pump, PWM outputs) on and off and sets the idle-valve and throttle test positions,
 * by writing the output-test fields of the ECU's definition. The pages holding them are read when
 * the warning is confirmed; each write shows its outcome in the value line. While an output is
 * on, the rpm is watched, and once the engine turns every output is switched off.
 */
public class OutputTestActivity extends ForgeBaseActivity {
    /** The output-test fields: first the five on/off test switches, then the test values. */
    public static final String[] testOutputNames = {"testop_inj", "testop_coil", "testop_fp", "testop_pwm",
            "testmodelock", "testinjcnt", "testinjpwt", "testdwell", "testint", "iacpostest", "iachometest", "etc_testpos"};
    /** Write runs still waiting for the ECU's answers. */
    public static int runCount;
    /** At or above this rpm the engine turns: outputs go off, and switching one asks first. */
    public static final double RPM_LIMIT = 300.0;

    public EcuConfig page;
    public String signature;
    public final HashMap<Integer, byte[]> pageData = new HashMap<>();
    public final ArrayList<Integer> readPages = new ArrayList<>();
    public final LinkedHashMap<Integer, Integer> pageSizes = new LinkedHashMap<>();
    public final ArrayList<PacketField> outputs = new ArrayList<>();
    public final HashSet<String> activeOutputs = new HashSet<>();
    public boolean pageScanPending;
    public PeriodicTask rpmWatchdog;
    public double lastRpm = Double.NaN;
    public TextView valueView;
    public LinearLayout outputList;

    public static boolean isTestKey(String name) {
        if (name == null) return false;
        for (String n : testOutputNames) {
            if (n.equals(name)) return true;
        }
        return false;
    }

    public static boolean isTestField(String name) {
        return isTestKey(name);
    }

    /** An output this screen knows: one of the test fields. */
    public static boolean isKnownOutput(String name) {
        return isTestKey(name);
    }

    /** An output that can be switched on its own: one of the five test switches. */
    public static boolean isTestableOutput(String name) {
        for (int i = 0; i < 5; i++) {
            if (testOutputNames[i].equals(name)) return true;
        }
        return false;
    }

    /** The bytes that switch f off, put back into img too, so the next switch in the same byte keeps it off. */
    private static byte[] switchedOff(PacketField f, byte[] img) {
        long raw = ConfigValues.readPackedValue(img, f.byteOffset, f.encoding) & ~((long) f.mask() << f.bitShift);
        byte[] data = f.toBytes(raw);
        System.arraycopy(data, 0, img, f.byteOffset, data.length);
        return data;
    }

    /**
     * The writes that switch off the test switches a reconnect finds on: from the page images read
     * (currents), skipping pages that weren't read (not in read).
     */
    public static ArrayList<ReconnectStep> collectWrites(HashMap byName, EcuConfig config, HashMap currents, HashSet read) {
        ArrayList<ReconnectStep> steps = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            PacketField f = (PacketField) byName.get(testOutputNames[i]);
            if (f == null || !"bits".equals(f.unit)) continue;
            int code = EcuConfig.pageCode(config, f.unusedInt);
            byte[] img = (byte[]) currents.get(code);
            if (code < 0 || !read.contains(code) || img == null || f.readRaw(img) <= 0) continue;
            steps.add(new ReconnectStep(f.unusedInt, code, f.byteOffset, switchedOff(f, img)));
        }
        return steps;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LinearLayout content = createScrollContent();
        addNote(content, TuneUtil.getStringOrFallback(this, 2676));
        valueView = new TextView(this);
        valueView.setTextSize(14.0f);
        valueView.setTextColor(0xFFE8EAED);
        valueView.setPadding(dp(10.0f), dp(8.0f), dp(10.0f), dp(8.0f));
        content.addView(valueView);
        outputList = new LinearLayout(this);
        outputList.setOrientation(LinearLayout.VERTICAL);
        content.addView(outputList);
        Button advanced = new Button(this);
        advanced.setText(TuneUtil.getStringOrFallback(this, 2677));
        advanced.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(TuneUtil.getStringOrFallback(this, 2677))
                .setPositiveButton(TuneUtil.getStringOrFallback(this, 10), new OutputTestClickListener(this, 1))
                .setNegativeButton(TuneUtil.getStringOrFallback(this, 11), null).show());
        content.addView(advanced);
        rpmWatchdog = new PeriodicTask(500L, 2000L, new MultiCallback(0, this));
        new AlertDialog.Builder(this)
                .setTitle(TuneUtil.getStringOrFallback(this, 2678))
                .setMessage(TuneUtil.getStringOrFallback(this, 2679))
                .setCancelable(false)
                .setPositiveButton(TuneUtil.getStringOrFallback(this, 10), new OutputTestClickListener(this, 0))
                .setNegativeButton(TuneUtil.getStringOrFallback(this, 11), (d, w) -> new OutputTestTask(this, 1).run())
                .show();
    }

    @Override
    public void onDestroy() {
        switchAllOff();
        rpmWatchdog.stop();
        super.onDestroy();
    }

    /** The warning was confirmed: find the output fields of the linked ECU and read their pages. */
    public static void onDialogConfirmed(OutputTestActivity a) {
        a.signature = TuneUtil.getSignatureForDisplay(a);
        a.page = SignatureVerifier.findDescriptor(a, a.signature);
        List fields = ConfigValues.getTableList(a, a.signature);
        a.outputs.clear();
        a.pageSizes.clear();
        if (a.page == null || fields == null || !EcuConnection.isConnected()) {
            a.valueView.setText(TuneUtil.getStringOrFallback(a, 2682));
            return;
        }
        for (String name : testOutputNames) {
            for (Object o : fields) {
                PacketField f = (PacketField) o;
                if (!name.equals(f.name)) continue;
                int code = EcuConfig.pageCode(a.page, f.unusedInt);
                if (code < 0) continue;
                a.outputs.add(f);
                int end = f.byteOffset + ConfigValues.sizeOfDataType(f.encoding);
                Integer known = a.pageSizes.get(code);
                a.pageSizes.put(code, known == null ? end : Math.max(known, end));
            }
        }
        a.pageScanPending = true;
        a.valueView.setText(TuneUtil.getStringOrFallback(a, 2698));
        ArrayList<Integer> pages = new ArrayList<>(a.pageSizes.keySet());
        a.fetchPages(pages, 0, new DeferredTask(2, a, pages, false));
    }

    /** Reads the pages one after another from offset 0; a page that fails keeps its old image. */
    public final void fetchPages(ArrayList pending, int step, Runnable done) {
        if (step >= pending.size()) {
            done.run();
            return;
        }
        int code = (Integer) pending.get(step);
        int size = pageSizes.get(code);
        MemoryBlockReader.readBlock(code, 0, size,
                new OutputBufferCallback(this, new PageReadCallback(this, code, pending, step, done), code, size));
    }

    /** After the page reads: says whether every page came, then shows the outputs. */
    public final void reportResults(boolean failed, boolean pageMissing) {
        valueView.setTextColor(failed || pageMissing ? 0xffff7a72 : 0xFFE8EAED);
        valueView.setText(TuneUtil.getStringOrFallback(this, failed || pageMissing ? 2699 : 2700));
        new OutputTestTask(this, 2).run();
    }

    public final void buildOutputViews() {
        if (outputList == null) return;
        outputList.removeAllViews();
        boolean advanced = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("outTestAdvanced", false);
        for (PacketField f : outputs) {
            boolean bits = "bits".equals(f.unit);
            if (!bits && !advanced && !isTestableOutput(f.name)) continue;
            Button row = new Button(this);
            row.setAllCaps(false);
            row.setText(getOutputLabel(f) + ": " + valueText(f));
            row.setOnClickListener(new OutputClickListener(this, f, bits ? 0 : 1));
            outputList.addView(row);
        }
    }

    public final String getOutputLabel(PacketField f) {
        return f.label != null && !f.label.isEmpty() ? f.label : f.name;
    }

    /** The option a bits field holds in the page image, or -1 when it isn't read yet. */
    public final int getOutputValue(PacketField f) {
        byte[] img = pageData.get(EcuConfig.pageCode(page, f.unusedInt));
        return img == null ? -1 : f.readRaw(img);
    }

    public final String valueText(PacketField f) {
        byte[] img = pageData.get(EcuConfig.pageCode(page, f.unusedInt));
        if (img == null || f.byteOffset + ConfigValues.sizeOfDataType(f.encoding) > img.length) return "\u2014";
        if ("bits".equals(f.unit)) {
            int v = f.readRaw(img);
            String label = f.enumLabel(v);
            return label != null ? label : String.valueOf(v);
        }
        return DashForgeUtils.formatAdaptive(f.decode(ConfigValues.readPackedValue(img, f.byteOffset, f.encoding)), f.scale);
    }

    public final boolean canWrite() {
        return InstallIds.isUnlocked(this, DashFeature.OUTPUT_TESTS);
    }

    public final void checkEntitlement() {
        InstallIds.showUpgrade(this, DashFeature.OUTPUT_TESTS, null);
    }

    public final boolean hasActiveOutput() {
        return !activeOutputs.isEmpty();
    }

    /** The engine is known to stand still or idle below RPM_LIMIT; an unknown rpm is not low. */
    public final boolean isRpmLow() {
        return !Double.isNaN(lastRpm) && lastRpm < RPM_LIMIT;
    }

    /** Sets a bits field to an option; quietly means no toast about it. */
    public final void toggleOutput(PacketField f, int option, boolean quietly) {
        int code = EcuConfig.pageCode(page, f.unusedInt);
        byte[] img = pageData.get(code);
        if (img == null || f.byteOffset + ConfigValues.sizeOfDataType(f.encoding) > img.length) {
            showToast(TuneUtil.getStringOrFallback(this, 3611));
            return;
        }
        long raw = ConfigValues.readPackedValue(img, f.byteOffset, f.encoding);
        long mask = (long) f.mask() << f.bitShift;
        raw = (raw & ~mask) | (((long) option << f.bitShift) & mask);
        if (option != 0) activeOutputs.add(f.name);
        else activeOutputs.remove(f.name);
        onOutputsChanged();
        write(f, code, f.toBytes(raw));
        if (!quietly) showToast(getOutputLabel(f) + ": " + (f.enumLabel(option) != null ? f.enumLabel(option) : option));
    }

    public final void writeValue(PacketField f, double value) {
        if (!f.inRange(value)) {
            showToast(TuneUtil.getStringOrFallback(this, 2688));
            return;
        }
        write(f, EcuConfig.pageCode(page, f.unusedInt), f.toBytes(f.encode(value)));
    }

    private void write(PacketField f, int code, byte[] bytes) {
        valueView.setTextColor(0xFFE8EAED);
        valueView.setText(TuneUtil.formatText(this, 2701, getOutputLabel(f)));
        MemoryBlockReader.writeBytes(this, page, TuneMode.DIAGNOSTIC, f.unusedInt, code, f.byteOffset, bytes,
                new TableHandler(this, code, f, getOutputLabel(f), bytes));
    }

    /** Starts the rpm watch while an output is on and remembers that outputs were left on. */
    private void onOutputsChanged() {
        if (hasActiveOutput()) {
            OutputTestController.rememberLeftOn(this, signature);
            if (!rpmWatchdog.running) rpmWatchdog.start();
        } else {
            OutputTestController.clearLeftOnSignature(this, signature);
            rpmWatchdog.stop();
        }
    }

    /** Switches every test switch that is on back off, as one run of writes. */
    public final void switchAllOff() {
        ArrayList<PacketField> on = new ArrayList<>();
        for (PacketField f : outputs) {
            if (activeOutputs.contains(f.name)) on.add(f);
        }
        if (on.isEmpty() || EcuConnection.current == null) return;
        runCount++;
        int[] pending = {on.size()};
        boolean[] anyError = {false};
        for (PacketField f : on) {
            int code = EcuConfig.pageCode(page, f.unusedInt);
            byte[] img = pageData.get(code);
            if (img == null) {
                pending[0]--;
                continue;
            }
            EcuConnection.current.send(EcuConnection.writeRequest(switchedOff(f, img), code, f.byteOffset), TuneMode.DIAGNOSTIC,
                    new TuneController2(this, pending, false, anyError));
        }
        if (pending[0] == 0) runCount--;
        activeOutputs.clear();
        onOutputsChanged();
    }

    /** The rpm watch: a frame (null when none came) and its age. */
    public static void onRpmSample(OutputTestActivity a, byte[] frame, long ageMs) {
        a.lastRpm = frame == null ? Double.NaN : ChannelRegistry2.getValue("rpm", frame, false);
        if (a.hasActiveOutput() && !Double.isNaN(a.lastRpm) && a.lastRpm >= RPM_LIMIT) {
            a.switchAllOff();
            a.showToast(TuneUtil.getStringOrFallback(a, 2697));
        }
    }

    /** Every write of a run answered; anyError when one was refused. */
    public final void finishWrites(boolean stale, boolean anyError) {
        valueView.setTextColor(anyError ? 0xffff7a72 : 0xFFE8EAED);
        valueView.setText(TuneUtil.getStringOrFallback(this, anyError ? 2706 : 2707));
        if (stale) onDialogConfirmed(this);
    }

    /** The last write of a run failed. */
    public final void onWritesDone(boolean stale) {
        finishWrites(stale, true);
        updateStatus();
    }

    public final void updateStatus() {
        setTitle(TuneUtil.getStringOrFallback(this, 2256) + (runCount > 0 ? " \u2026" : ""));
        buildOutputViews();
    }
}
