package cc.mibevo.dashforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cc.mibevo.dashforge.stubs.EcuStandIn;

import unnamed.ByteConsumer;
import unnamed.ByteText;
import unnamed.CrankDelayTask;
import unnamed.CrankingSettingsHolder;
import unnamed.DashPrefs;
import unnamed.EcuConfig;
import unnamed.EcuConnection;
import unnamed.EgoStatusCallback;
import unnamed.IndexedBlob;
import unnamed.JsonParser;
import unnamed.PacketField;
import unnamed.PageWriteVerifier;
import unnamed.ReadCallback3;
import unnamed.RecordFactory;
import unnamed.ResultHandler;
import unnamed.SettingsSummary;
import unnamed.SyncUtil;
import unnamed.TableHandler;
import unnamed.TableSetting;
import unnamed.TaggedPair;
import unnamed.TpsCalCallback;
import unnamed.TuneMode;
import unnamed.TuneUtil;
import unnamed.UnitConverter;
import unnamed.VehicleParams;
import unnamed.WarningRule;
import unnamed.WriteVerifyCallback;

/** The setup wizard, settings screens, ECU settings and calibrations, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /** A small definition for the ECU stand-in: its signature, pages and realtime frame. */
    static final String INI = String.join("\n",
            "[MegaTune]",
            "   signature = \"StandIn ECU 1.0\"",
            "   queryCommand = \"Q\"",
            "[Constants]",
            "   endianness = little",
            "   pageSize = 1024, 1024",
            "   pageIdentifier = \"\\$tsCanId\\x04\", \"\\$tsCanId\\x1d\"",
            "   pageReadCommand = \"r%2i%2o%2c\", \"r%2i%2o%2c\"",
            "   burnCommand = \"b%2i\", \"b%2i\"",
            "#define modes = \"Off\", \"Narrow\", \"Wide\"",
            "page = 1",
            "   veTable = array, U08, 0, [16x16], \"%\", 1.0, 0, 0, 255, 0",
            "page = 2",
            "   tpsMin = scalar, S16, 0, \"ADC\", 1, 0, 0, 1023, 0",
            "   tpsMax = scalar, S16, lastOffset, \"ADC\", 1, 0, 0, 1023, 0",
            "#if WIDEBAND",
            "   egoType = bits, U08, 4, [0:1], $modes",
            "#else",
            "   egoType = bits, U08, 5, [2:3], \"Off\", \"Narrow\"",
            "#endif",
            "   cltMax = scalar, S16, 6, \"degC\", 0.1, 0, -40, 150, 1",
            "   name = string, ASCII, 8, 16",
            "[OutputChannels]",
            "   ochGetCommand = \"A\"",
            "   ochBlockSize = 512",
            "   rpm = scalar, U16, 6, \"RPM\", 1, 0",
            "   tps = scalar, U16, 24, \"%\", 0.1, 0",
            "   tpsHalf = { tps / 2 }, \"%\"",
            "[TableEditor]",
            "   table = veTbl, veMap, \"VE Table\", 1",
            "      xBins = rpmBins, rpm",
            "      yBins = mapBins, map",
            "[Datalog]",
            "   entry = rpm, \"RPM\", int, \"%d\"",
            "");

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper in small steps, leaving the stand-in's thread real time to answer. */
    static void idle(long seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @After
    public void unplug() {
        stopLinkAndStandIn();
    }

    /**
     * The link and the stand-in stop, so that neither answers in the next test: a stand-in whose link has ended spins on
     * its broken pipe, and its retry pauses (SystemClock.sleep) run the looper's clock on, so a later link times out.
     */
    static void stopLinkAndStandIn() {
        if (EcuStandIn.latest != null) EcuStandIn.latest.stop();
        if (unnamed.EcuLink.instance != null) unnamed.EcuLink.instance.stopLink();
    }

    /** The dashboard connects to the stand-in ECU over the Bluetooth adapter, as the app starts. */
    private static DashActivity startDashboard() throws Exception {
        AppStart.plugInStandIns();
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        DashboardTest.runUntil(() -> EcuConnection.isLinkUp() && TuneUtil.getSignatureFromPrefs(app()) != null, 600, 50);
        idle(3);
        return dash;
    }

    /** The wizard finds the connected ECU, then compiles and installs the INI the user picks for it. */
    @Test
    public void setupWizardInstallsTheIniPickedForTheConnectedEcu() throws Exception {
        EcuStandIn.presentAsUnlisted();
        DashActivity dash = startDashboard();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, new Intent(dash, SetupActivity.class)).setup().get();
        idle(2);
        String shown = texts(setup.getWindow().getDecorView());
        assertTrue(shown, shown.contains("\u2460 " + TuneUtil.get(setup, 2800) + " \u2713"));
        assertTrue(shown, shown.contains(TuneUtil.format(setup, 2848, EcuStandIn.UNLISTED_SIGNATURE)));

        File picked = new File(app().getCacheDir(), "standin.ini");
        Files.write(picked.toPath(), INI.replace(EcuStandIn.SIGNATURE, EcuStandIn.UNLISTED_SIGNATURE).getBytes(StandardCharsets.ISO_8859_1));
        setup.onActivityResult(5701, -1, new Intent().setData(Uri.fromFile(picked)));
        idle(3);

        JSONArray descriptors = SyncUtil.loadUserIndex(app()).getJSONArray("descriptors");
        assertEquals(1, descriptors.length());
        JSONObject descriptor = descriptors.getJSONObject(0);
        assertEquals(EcuStandIn.UNLISTED_SIGNATURE, descriptor.getJSONArray("signatures").getString(0));
        File cons = new File(SyncUtil.fwDir(app()), descriptor.getString("base") + ".cons.json");
        assertTrue(new String(Files.readAllBytes(cons.toPath()), StandardCharsets.UTF_8).contains("\"tpsMin\""));
    }

    /**
     * What MemoryBlockReader.writeBlocks does once checkAccess lets a one-block write through (unpaid, the
     * tuning and output-test features never let it): the write, then its read-back checked by
     * PageWriteVerifier, whose result goes to then.
     */
    static void writeBehindGate(android.content.Context ctx, EcuConfig cfg, TuneMode mode, int pg, int code, int offset, byte[] data, ReadCallback3 then) {
        IndexedBlob block = new IndexedBlob(offset, data);
        boolean[] acked = {false};
        String[] why = {null};
        RecordFactory records = new RecordFactory();
        records.items = new java.util.ArrayList<>();
        EcuConnection.current.send(EcuConnection.writeRequest(data, code, offset), mode, new TaggedPair(24, acked, why));
        EcuConnection.current.send(EcuConnection.readRequest(code, offset, data.length), null, new PageWriteVerifier(acked, records,
                new java.util.ArrayList<>(Collections.singletonList(block)), ctx, block, 0, why, code, then, cfg, mode, pg, null));
    }

    /** TableSetting.writeCellAsync past its gate: the cell written as above, its read-back handed on by ResultHandler. */
    static void writeCellBehindGate(android.content.Context ctx, TableSetting s, int cell, byte[] data, ByteConsumer then) {
        writeBehindGate(ctx, s.table, s.mode, s.setting.unusedInt, s.index, s.setting.byteOffset + s.byteSize() * cell, data, new ResultHandler(0, s, then, false));
    }

    /** A big-endian word of the stand-in ECU's RAM page. */
    static int word(int page, int offset) {
        synchronized (EcuStandIn.latest) {
            byte[] p = EcuStandIn.latest.ram.get(page);
            return (short) ((p[offset] << 8) | (p[offset + 1] & 0xff));
        }
    }

    /** Cranking: the curves and the cranking rpm are read from the ECU; a bin stepped up is written back and read again. */
    @Test
    public void crankingCurvesAreReadAndASteppedBinIsWrittenBack() throws Exception {
        DashActivity dash = startDashboard();
        CrankActivity crank = Robolectric.buildActivity(CrankActivity.class, new Intent(dash, CrankActivity.class)).setup().get();
        DashboardTest.runUntil(() -> crank.firstValues[9] == 125 && crank.rpmThreshold == 300, 400, 50);
        assertEquals(-40, crank.coolantBins[0], 1e-9);
        assertEquals(275, crank.firstValues[3], 1e-9);
        assertEquals(45, crank.secondValues[3], 1e-9);
        assertEquals(10.8, crank.thirdValues[3], 1e-9);

        crank.binRows[3].performClick();
        ((ViewGroup) crank.firstValueView.getParent()).getChildAt(2).performClick(); // +
        assertEquals(276, crank.firstValue);
        // unpaid, saveToChiptune's writeCellAsync is refused; behind the gate the cell is written as it writes it
        byte[] bytes = crank.firstInput.setting.toBytes(crank.firstInput.setting.toRaw(crank.firstValue));
        writeCellBehindGate(crank, crank.firstInput, 3, bytes, new CrankingSettingsHolder(bytes, new CrankDelayTask(crank, false,
                crank.pulseSliderPos, crank.pulseSliderPos, crank.stepSize, null), crank, 4));
        DashboardTest.runUntil(() -> crank.firstValues[3] == 276, 400, 50);
        assertEquals(276, word(9, 26));
        assertEquals(250, word(9, 28));
    }

    /**
     * TPS: the stored closed and open counts are read from the ECU; a new open count is written and checked;
     * the live count is shown and Store closed throttle stores it.
     */
    @Test
    public void tpsCountsAreReadAndANewOpenCountIsWrittenBack() throws Exception {
        DashActivity dash = startDashboard();
        TpsCalActivity tps = Robolectric.buildActivity(TpsCalActivity.class, new Intent(dash, TpsCalActivity.class)).setup().get();
        DashboardTest.runUntil(() -> tps.upperLimit == 912, 400, 50);
        assertEquals(TuneUtil.formatText(tps, 1179, "92", "912"), tps.statusText.getText().toString());
        // applyValue's write is refused unpaid; behind the gate TpsCalCallback checks the read-back
        TableSetting max = tps.tpsMaxSetting;
        writeCellBehindGate(tps, max, 0, max.setting.toBytes(900), new TpsCalCallback(tps, tps, max, 900, true, tps.lowerLimit, "WOT"));
        DashboardTest.runUntil(() -> tps.upperLimit == 900, 400, 50);
        assertEquals(900, word(9, 84));
        assertEquals(TuneUtil.formatText(tps, 1208, 900, 92, 808), tps.resultView.getText().toString());
        // once a frame on the new open count is in, the live count lies between the stored counts as the throttle does
        DashboardTest.runUntil(() -> Math.abs(92 + 8.08 * tps.currentTpsPercent - tps.currentTps) < 1, 400, 50);
        int count = tps.currentTps;
        assertEquals(TuneUtil.formatText(tps, 1178, count, String.format(java.util.Locale.US, "%.1f", tps.currentTpsPercent)), tps.readingView.getText().toString());
        String closed = TuneUtil.getStringOrFallback(tps, 1181);
        find(tps.getWindow().getDecorView(), closed).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(TuneUtil.formatText(tps, 1186, closed, count), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // its write is refused unpaid; behind the gate the count lands in tpsMin
        TableSetting min = tps.tpsMinSetting;
        writeCellBehindGate(tps, min, 0, min.setting.toBytes(count), new TpsCalCallback(tps, tps, min, count, false, tps.lowerLimit, closed));
        DashboardTest.runUntil(() -> tps.lowerLimit == count, 400, 50);
        assertEquals(count, word(9, 82));
    }

    /** EGO: algorithm and sensor type are read from their shared byte; No correction is written and the type's bits kept. */
    @Test
    public void egoAlgorithmIsReadAndNoCorrectionWrittenKeepingTheSensorType() throws Exception {
        DashActivity dash = startDashboard();
        EgoActivity ego = Robolectric.buildActivity(EgoActivity.class, new Intent(dash, EgoActivity.class)).setup().get();
        DashboardTest.runUntil(() -> ego.selectedIndex == 0 && ego.typeIndex == 2, 400, 50);
        assertEquals("EGO sensor type: Single wideband", ego.typeLabel.getText().toString());
        ego.primaryButton.performClick();
        idle(1);
        // unpaid the setting can't be written, and the screen says so
        assertEquals(ego.algorithmSetting.formatValue(ego), ego.statusLabel.getText().toString());
        // behind the gate: EgoStatusCallback's write of the option into the byte as read, then its check
        TableSetting alg = ego.algorithmSetting;
        writeCellBehindGate(ego, alg, 0, alg.writeValue(ego.noCorrectionIndex, new byte[] {0x20}), new EgoStatusCallback(ego, ego.noCorrectionIndex, 1));
        DashboardTest.runUntil(() -> ego.selectedIndex == 3, 400, 50);
        assertEquals(0x23, word(9, 86) >> 8);
        assertEquals(TuneUtil.getStringOrFallback(ego, 3365), ego.statusLabel.getText().toString());
    }

    /** Settings viewer: a group's values are read from the ECU; a value written is read back and shown. */
    @Test
    public void settingsGroupIsReadAndAWrittenValueIsShown() throws Exception {
        DashActivity dash = startDashboard();
        SettingsViewerActivity viewer = Robolectric.buildActivity(SettingsViewerActivity.class, new Intent(dash, SettingsViewerActivity.class)).setup().get();
        find(viewer.listLayout, "Cranking / Priming").performClick();
        DashboardTest.runUntil(() -> texts(viewer.listLayout).contains("Cranking RPM|300|"), 400, 50);
        // unpaid, writeValue stops at BurnHelper.isBurnAllowed; behind the gate its write and WriteVerifyCallback
        PacketField rpm = viewer.fieldsByName.get("crank_rpm");
        byte[] bytes = rpm.toBytes(rpm.encode(350.0));
        writeBehindGate(viewer, viewer.database, TuneMode.TUNE, rpm.unusedInt, 9, rpm.byteOffset, bytes,
                new WriteVerifyCallback(viewer, false, rpm, viewer.generation, "Cranking RPM", rpm.byteOffset, bytes, "350", "350"));
        DashboardTest.runUntil(() -> texts(viewer.listLayout).contains("Cranking RPM|350|"), 400, 50);
        assertEquals(350, word(9, 80));
        assertTrue(viewer.summaryView.getText().toString(), viewer.summaryView.getText().toString().startsWith("Cranking RPM \u2192 350"));
    }

    /**
     * Output tests: once the warning is confirmed the test switches are read from the ECU; the fuel pump switched on
     * lands in its bit; with injectors and coils on beside it, leaving the screen switches every one of them off.
     */
    @Test
    public void outputTestReadsTheSwitchesAndTheFuelPumpIsSwitchedOn() throws Exception {
        DashActivity dash = startDashboard();
        ActivityController<OutputTestActivity> screen =
                Robolectric.buildActivity(OutputTestActivity.class, new Intent(dash, OutputTestActivity.class)).setup();
        OutputTestActivity out = screen.get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DashboardTest.runUntil(() -> out.outputList.getChildCount() == 5, 400, 50);
        assertEquals("testop_inj: Off|testop_coil: Off|testop_fp: Off|testop_pwm: Off|testmodelock: Off|", texts(out.outputList));
        // switching needs the output-test feature; behind the gate the write of toggleOutput and its TableHandler
        PacketField fp = out.outputs.get(2);
        byte[] bytes = fp.toBytes(1 << fp.bitShift);
        writeBehindGate(out, out.page, TuneMode.DIAGNOSTIC, fp.unusedInt, 10, fp.byteOffset, bytes, new TableHandler(out, 10, fp, "testop_fp", bytes));
        DashboardTest.runUntil(() -> texts(out.outputList).contains("testop_fp: On"), 400, 50);
        assertEquals(4, word(10, 33) >> 8);
        // injectors and coils on as well (the same byte), recorded as toggleOutput records them; then the screen is left
        PacketField inj = out.outputs.get(0);
        byte[] all = inj.toBytes(7);
        writeBehindGate(out, out.page, TuneMode.DIAGNOSTIC, inj.unusedInt, 10, inj.byteOffset, all, new TableHandler(out, 10, inj, "testop_inj", all));
        DashboardTest.runUntil(() -> texts(out.outputList).startsWith("testop_inj: On|testop_coil: On|testop_fp: On|"), 400, 50);
        Collections.addAll(out.activeOutputs, "testop_inj", "testop_coil", "testop_fp");
        int runs = OutputTestActivity.runCount;
        screen.pause().stop().destroy();
        DashboardTest.runUntil(() -> OutputTestActivity.runCount == runs, 400, 50);
        assertEquals(0, word(10, 33) >> 8);
    }

    /** Starts: once linked, the dashboard reads the ECU's cranking curves that captured starts are stamped with. */
    @Test
    public void dashboardReadsTheCrankingCurvesForStarts() throws Exception {
        DashPrefs.setActiveCurves(null, null, null, null, null, null, null);
        startDashboard();
        DashboardTest.runUntil(DashPrefs::hasCurve, 400, 50);
        assertEquals(-40, DashPrefs.curveBase[0], 1e-9);
        assertEquals(350, DashPrefs.curveRow0[0], 1e-9);
    }

    /** Settings: Units' "All metric" turns every unit metric, and the readouts follow. */
    @Test
    public void unitsScreenSwitchesAllReadoutsToMetric() throws Exception {
        UnitConverter.invalidateCache();
        UnitsActivity units = Robolectric.buildActivity(UnitsActivity.class).setup().get();
        View root = units.getWindow().getDecorView();
        String shown = texts(root);
        // each category's heading stands above its own units
        assertTrue(shown, shown.contains(TuneUtil.get(units, 882).toUpperCase() + "|" + TuneUtil.get(units, 145) + "|\u00b0F|\u00b0C|"));
        assertTrue(shown, shown.contains(TuneUtil.get(units, 883).toUpperCase() + "|" + TuneUtil.get(units, 145) + "|mph|km/h|"));
        assertEquals("212\u00b0F", UnitConverter.formatValue(units, "gauge.coolant", 100.0, 0));
        find(root, TuneUtil.get(units, 143)).performClick();
        idle(1);
        assertEquals("100\u00b0C", UnitConverter.formatValue(units, "gauge.coolant", 100.0, 0));
        assertEquals("36 km/h", UnitConverter.formatValue(units, "readout.speed", 10.0, 0));
        for (Object u : UnitConverter.unitList) {
            assertTrue(UnitConverter.isMetric(units, ((unnamed.UnitDef) u).key));
        }
    }

    /** VSS calibration reads the live speed from the ECU, and a correction entered by hand is saved. */
    @Test
    public void vssCalibrationShowsLiveSpeedAndSavesTheCorrection() throws Exception {
        DashActivity dash = startDashboard();
        VssCalActivity vss = Robolectric.buildActivity(VssCalActivity.class, new Intent(dash, VssCalActivity.class)).setup().get();
        idle(2);
        assertFalse(vss.isFinishing());
        assertTrue(vss.speedView.getText().toString(), vss.speedView.getText().toString().startsWith("VSS: "));
        View root = vss.getWindow().getDecorView();
        find(root, TuneUtil.getStringOrFallback(vss, 1212)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText edit = (EditText) shadowOf(dialog).getView();
        edit.setText("1.050");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        find(root, TuneUtil.getStringOrFallback(vss, 1215)).performClick();
        VehicleParams saved = new VehicleParams();
        saved.load(app());
        assertEquals(1.05, saved.vssCal, 1e-9);
    }

    /** Settings: a colour, a warning and a notification set on their screens reach the dashboard. */
    @Test
    public void coloursWarningsAndNotificationsSetOnTheirScreensReachTheDashboard() throws Exception {
        AppStart.plugInStandIns();
        ColorsActivity colours = Robolectric.buildActivity(ColorsActivity.class).setup().get();
        find(colours.getWindow().getDecorView(), TuneUtil.formatText(colours, 1022,
                TuneUtil.getStringOrFallback(colours, ColorsActivity.colorLabelIds[0]))).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(2)).getChildAt(2).performClick(); // red swatch
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);

        // a warning on the ECU's rpm channel, picked from the list, while it is below 10000
        WarningsActivity warnings = Robolectric.buildActivity(WarningsActivity.class).setup().get();
        find(warnings.getWindow().getDecorView(), warnings.getString(R.string.warnings_add)).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View form = shadowOf(dialog).getView();
        find(form, warnings.getString(R.string.warnings_channel)).performClick();
        find(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().getDecorView(), "rpm (RPM)").performClick();
        find(form, warnings.getString(R.string.warnings_above)).performClick();
        find(form, "Warning").performClick(); // severity: warning to critical
        EditText[] fields = edits(form);
        fields[0].setText("Revs");
        fields[2].setText("10000");
        fields[3].setText("0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals(2, ((WarningRule) WarningRule.loadAll(warnings).get(0)).severity);

        // a notification tile with rpm's live value
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        find(notifications.getWindow().getDecorView(), notifications.getString(R.string.notifications_add)).performClick();
        find(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().getDecorView(), "rpm (RPM)").performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String[] modes = notifications.getResources().getStringArray(R.array.notifications_modes);
        find(dialog.getWindow().getDecorView(), modes[0]).performClick();
        find(dialog.getWindow().getDecorView(), modes[1]).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);

        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        idle(3);
        assertEquals(0xFFE53935, dash.themeColors.bgDay);
        assertTrue(dash.warningOverlay.visible);
        assertEquals("REVS", dash.warningOverlay.title.getText().toString());
        TextView tile = ((unnamed.ViewState) ((java.util.List) dash.statusPanel.rows).get(0)).label;
        assertTrue(tile.getText().toString(), tile.isShown() && tile.getText().toString().matches("rpm: \\d+ RPM"));
    }

    private static EditText[] edits(View v) {
        java.util.ArrayList<EditText> out = new java.util.ArrayList<>();
        for (View c : v.getTouchables()) if (c instanceof EditText) out.add((EditText) c);
        return out.toArray(new EditText[0]);
    }

    /** Gears: a ratio learned from live rpm and speed, or entered as rpm at 60 mph, matches its gear within 14%. */
    @Test
    public void gearRatiosLearnedOrEnteredMatchTheirGear() throws Exception {
        UnitConverter.invalidateCache();
        DashActivity dash = startDashboard();
        GearCalActivity gears = Robolectric.buildActivity(GearCalActivity.class, new Intent(dash, GearCalActivity.class)).setup().get();
        for (int i = 0; i < 20 && Double.isNaN(DashPrefs.safeRatio(gears.rpm, gears.currentSpeed())); i++) idle(1);
        double rpm = gears.rpm, speed = gears.currentSpeed();
        ViewGroup gear2 = (ViewGroup) gears.gearListLayout.getChildAt(1), gear3 = (ViewGroup) gears.gearListLayout.getChildAt(2);
        find(gear3, TuneUtil.get(gears, 1154)).performClick();
        float learned = DashPrefs.getGearRatio(app(), 3);
        assertEquals(rpm / speed, learned, 1e-3);

        find(gear2, TuneUtil.get(gears, 1155)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("6000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals(TuneUtil.formatText(gears, 1160, 2, 6000.0, "60 mph"), ((TextView) gear2.getChildAt(0)).getText().toString());

        float[] ratios = {0, 0, DashPrefs.getGearRatio(app(), 2), learned, 0, 0};
        assertEquals(3, DashPrefs.matchGearIndex(rpm, speed, 5, ratios));
        assertEquals(2, DashPrefs.matchGearIndex(6000, 26.8224, 5, ratios));      // 6000 rpm at 60 mph
        assertEquals(0, DashPrefs.matchGearIndex(2500, 50, 5, ratios));            // no gear within 14%: neutral
        assertEquals(-1, DashPrefs.matchGearIndex(3000, 1.0, 5, ratios));          // too slow to tell
    }

    /** Starts: each captured start is listed with its coolant and crank time, or the note that it didn't catch. */
    @Test
    public void startsListsEachCaptureWithItsCrankTimeOrThatItDidNotCatch() throws Exception {
        UnitConverter.invalidateCache();
        File dir = unnamed.FileScanHelper.getStartsFolder(app());
        dir.mkdirs();
        Files.write(new File(dir, "start_1.csv").toPath(), "# start epoch=1 coolant=68 crank=1.20 caught=1\nt,rpm\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "start_2.csv").toPath(), "# start epoch=2 coolant=20 crank=3.00 caught=0\nt,rpm\n".getBytes(StandardCharsets.UTF_8));
        StartsActivity starts = Robolectric.buildActivity(StartsActivity.class).setup().get();
        for (int i = 0; i < 20 && starts.shownCount < 2; i++) idle(1);
        String shown = texts(starts.getWindow().getDecorView());
        String noCatch = TuneUtil.getStringOrFallback(starts, 3353).trim();
        assertFalse(noCatch.isEmpty());
        assertTrue(shown, shown.contains("|start_1  \u2022  Coolant: 68\u00b0F Cranking: 1.20|"));
        assertTrue(shown, shown.contains("|start_2  \u2022  Coolant: 20\u00b0F " + noCatch + "|"));
    }

    /** Unit conversion: each type converts to its metric and imperial unit and back. */
    @Test
    public void unitConversionsAndTheirInverses() {
        assertEquals(212.0, UnitConverter.convertUnit(UnitConverter.UNIT_TEMPERATURE, false, 100.0), 1e-9);
        assertEquals(14.50377, UnitConverter.convertUnit(UnitConverter.UNIT_PRESSURE, false, 100.0), 1e-6);
        assertEquals(36.0, UnitConverter.convertUnit(UnitConverter.UNIT_SPEED, true, 10.0), 1e-9);
        assertEquals(22.369363, UnitConverter.convertUnit(UnitConverter.UNIT_SPEED, false, 10.0), 1e-6);
        assertEquals(23.52145, UnitConverter.convertUnit(UnitConverter.UNIT_FUEL_ECONOMY, true, 10.0), 1e-6);
        assertEquals(0.0, UnitConverter.convertUnit(UnitConverter.UNIT_FUEL_ECONOMY, true, 0.0), 0.0);
        for (int type = 0; type <= 7; type++) {
            for (boolean metric : new boolean[] {false, true}) {
                double shown = UnitConverter.convertUnit(type, metric, 42.0);
                assertEquals("type " + type, 42.0, UnitConverter.convertBack(type, metric, shown), 1e-9);
            }
        }
        assertTrue(Double.isNaN(UnitConverter.convertUnit(UnitConverter.UNIT_SPEED, true, Double.NaN)));
        assertEquals(212.0, TuneUtil.convertUnits(1, 100.0, 0), 1e-9);
        assertEquals(100.0, TuneUtil.convertUnits(3, 212.0, 0), 1e-9);
        assertEquals(18.0, TuneUtil.convertUnits(2, 10.0, 0), 1e-9);
        assertEquals(100.0, TuneUtil.convertUnits(6, TuneUtil.convertUnits(5, 100.0, 0), 0), 1e-9);
        assertEquals(7.5, TuneUtil.convertUnits(7, 2.5, 3.0), 1e-9);
        assertTrue(Double.isNaN(TuneUtil.convertUnits(7, 2.5, 0)));
    }

    /** The INI compiler: header, constants (offsets, lastOffset, #if branches, defined lists), channels and tables. */
    @Test
    public void iniCompilesToTheDefinitionFiles() throws Exception {
        CrankingSettingsHolder out = JsonParser.parseIni(INI, "Stand-in ECU.ini", Collections.emptyMap());
        assertEquals("Stand_in_ECU", out.primary);
        LinkedHashMap files = (LinkedHashMap) out.secondary;
        JSONObject hdr = new JSONObject((String) files.get("hdr.json"));
        assertEquals("StandIn ECU 1.0", hdr.getJSONArray("signatures").getString(0));
        assertEquals("little", hdr.getString("endian"));
        assertEquals(2, hdr.getInt("nPages"));
        assertEquals("$tsCanId\\x1d", hdr.getJSONArray("pageIdentifier").getString(1));
        JSONArray cons = new JSONObject((String) files.get("cons.json")).getJSONArray("cons");
        assertEquals(5, cons.length());
        JSONObject tpsMax = cons.getJSONObject(2);
        assertEquals("tpsMax", tpsMax.getString("n"));
        assertEquals(2, tpsMax.getInt("pg"));
        assertEquals(2, tpsMax.getInt("o"));
        JSONObject ego = cons.getJSONObject(3);
        assertEquals(5, ego.getInt("o"));
        assertEquals(2, ego.getJSONArray("l").length());
        JSONObject clt = cons.getJSONObject(4);
        assertEquals(1, clt.getInt("u"));
        assertEquals(1, clt.getInt("um"));
        assertEquals(0.1, clt.getDouble("s"), 1e-12);
        assertEquals(1, ((java.util.List) out.tertiary).size());
        JSONArray channels = new JSONObject((String) files.get("och.json")).getJSONArray("channels");
        assertEquals(3, channels.length());
        assertEquals(24, channels.getJSONObject(1).getInt("off"));
        assertEquals("tps / 2", channels.getJSONObject(2).getString("expr"));
        JSONObject table = new JSONObject((String) files.get("tables.json")).getJSONArray("tables").getJSONObject(0);
        assertEquals("VE Table", table.getString("t"));
        assertEquals("rpmBins", table.getString("x"));

        // With WIDEBAND set, the other branch and the defined list are taken.
        JSONObject wide = new JSONObject((String) ((LinkedHashMap) JsonParser.parseIni("#set WIDEBAND\n" + INI, "w.ini",
                Collections.emptyMap()).secondary).get("cons.json")).getJSONArray("cons").getJSONObject(3);
        assertEquals(4, wide.getInt("o"));
        assertEquals(3, wide.getJSONArray("l").length());
    }

    /** After a taken #if, a false #elif leaves the #else out too: only one branch is compiled. */
    @Test
    public void iniTakesOneBranchOfAnElifChain() throws Exception {
        String ini = ("#set WIDEBAND\n" + INI).replace("#else", "#elif NARROWBAND\n#else");
        JSONArray cons = new JSONObject((String) ((LinkedHashMap) JsonParser.parseIni(ini, "w.ini",
                Collections.emptyMap()).secondary).get("cons.json")).getJSONArray("cons");
        assertEquals(5, cons.length());
        assertEquals(4, cons.getJSONObject(3).getInt("o"));
    }

    /** The install check: a usable INI passes; a foreign signature or a big-endian non-MS one is refused. */
    @Test
    public void compiledDefinitionIsCheckedBeforeInstall() {
        byte[] ini = INI.getBytes(StandardCharsets.ISO_8859_1);
        SettingsSummary ok = ByteText.compileDefinition(app(), ini, "standin.ini", "StandIn ECU 1.0", Collections.emptyMap());
        assertNull(ok.name);
        assertEquals(5, ok.settingCount);
        assertNotNull(ByteText.compileDefinition(app(), ini, "standin.ini", "Other ECU 2.0", Collections.emptyMap()).name);
        byte[] big = INI.replace("endianness = little", "endianness = big").getBytes(StandardCharsets.ISO_8859_1);
        assertNotNull(ByteText.compileDefinition(app(), big, "standin.ini", "", Collections.emptyMap()).name);
        byte[] none = "[Constants]\n".getBytes(StandardCharsets.ISO_8859_1);
        assertNotNull(ByteText.compileDefinition(app(), none, "empty.ini", "", Collections.emptyMap()).name);
    }
}
