package cc.mibevo.dashforge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AnalysisReport;
import unnamed.Bibliography;
import unnamed.EcuConfig;
import unnamed.Expression;
import unnamed.LinkedRule;
import unnamed.OfflineResult;
import unnamed.PacketField;
import unnamed.RecordIndex;
import unnamed.SeriesState;
import unnamed.SettingsProfile;
import unnamed.TuneHealthProbe;
import unnamed.TuneRules;
import unnamed.TuneUtil;
import unnamed.UsbPacket;
import unnamed.ValueSource;

/** Tables, tunes and auto-tune, and the rules they rest on: tune files, interpolation, expressions, the tune-health probe. */
@RunWith(RobolectricTestRunner.class)
public class TuneTest {

    /** An earlier test's link would otherwise deliver its frames into the next test's set-up. */
    @After
    public void unplug() {
        SetupTest.stopLinkAndStandIn();
    }

    private static PacketField field(String name, int page, int offset, String shape) {
        PacketField f = new PacketField();
        f.name = name;
        f.unusedInt = page;
        f.byteOffset = offset;
        f.encoding = 0;
        f.scale = 1.0;
        f.unit = shape == null ? "scalar" : "array";
        f.category = shape == null ? "" : shape;
        return f;
    }

    private static EcuConfig ecu(int... sizes) {
        EcuConfig c = new EcuConfig();
        c.pageCount = sizes.length;
        c.pageSizes = sizes;
        c.pageIdentifiers = new String[sizes.length];
        for (int i = 0; i < sizes.length; i++) c.pageIdentifiers[i] = "\\x00\\x0" + (i + 1);
        return c;
    }

    private static byte[] data(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) (i * 7 + 3);
        return b;
    }

    private static LinkedRule veTable() {
        LinkedRule t = new LinkedRule();
        t.title = "VE table 1";
        t.zChannel = "veTable1";
        t.xChannel = "rpmBins1";
        t.yChannel = "loadBins1";
        return t;
    }

    private static List settings() {
        return new ArrayList(Arrays.asList(field("rpmBins1", 1, 0, "4"), field("loadBins1", 1, 4, "4"),
                field("veTable1", 1, 8, "4x4"), field("reqFuel", 1, 30, null)));
    }

    private static AnalysisReport probe(EcuConfig ecu, List settings, HashMap pageData, ArrayList missing) {
        HashMap sizes = new HashMap();
        ArrayList wanted = new ArrayList();
        for (int page = 1; page <= ecu.pageCount; page++) {
            sizes.put(page, EcuConfig.pageSize(ecu, page));
            wanted.add(page);
        }
        return TuneHealthProbe.buildReport("TEST", ecu, settings, Arrays.asList(veTable()), sizes, wanted, pageData,
                missing, null, null);
    }

    private static android.widget.EditText editText(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** A start capture as CaptureRecorder writes it: its header line, then the frames. */
    private static File startCapture(String name, double crank, double afrMin) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        StringBuilder sb = new StringBuilder(String.format(java.util.Locale.US,
                "# start epoch=1 coolant=68 crank=%.2f caught=1 afrMin=%.1f afrMax=14.9 flare=1450 binTemp=68 crankVal=%.1f aseVal=30.0 aseBin=68\n",
                crank, afrMin, 80 + crank * 20));
        sb.append("t,rpm,afr,afrtgt,coolant,map,tps,pw,enrich,engine,batt,adv,dwell\n");
        for (int i = 0; i < 20; i++) {
            sb.append(String.format(java.util.Locale.US, "%.2f,%d,%.1f,13.5,68,40,0,3.00,130,1,13.8,10.0,3.00\n",
                    i * 0.25, i < 5 ? 200 : 1100, 13.0 + i * 0.05));
        }
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Compare shows two start captures side by side, with the cranking time's change. */
    @Test
    public void compareShowsTwoStartsAndTheCrankingChange() throws Exception {
        File a = startCapture("start_a_n1.csv", 1.20, 12.4), b = startCapture("start_b_n2.csv", 0.95, 12.9);
        CompareActivity compare = Robolectric.buildActivity(CompareActivity.class, new Intent()
                .putExtra("a", a.getAbsolutePath()).putExtra("b", b.getAbsolutePath())).setup().get();
        SetupTest.idle(1);
        String shown = SetupTest.texts(compare.getWindow().getDecorView());
        assertTrue(shown, shown.contains("1.20") && shown.contains("0.95") && shown.contains("(B -0.25s)"));
        assertTrue(shown, shown.contains("12.4") && shown.contains("12.9"));
    }

    /** The table viewer's Blend: the selected cells take the bilinear blend of the selection's corners. */
    @Test
    public void tableViewerBlendsTheSelectionFromItsCorners() {
        TableViewerActivity viewer = Robolectric.buildActivity(TableViewerActivity.class).setup().get();
        viewer.cellValues = new float[4][6];
        viewer.tableValues = new double[4][6];
        viewer.cellEdited = new boolean[4][6];
        viewer.cellValues[0][1] = 10;
        viewer.cellValues[0][5] = 50;
        viewer.cellValues[2][1] = 30;
        viewer.cellValues[2][5] = 10;
        viewer.tableView.selectionRowStart = 0;
        viewer.tableView.selectionRowEnd = 2;
        viewer.tableView.selectionColStart = 1;
        viewer.tableView.selectionColEnd = 5;
        new unnamed.TableViewerActionListener(viewer, 4).onClick(viewer.tableView);
        assertEquals(10, viewer.cellValues[0][1], 1e-4);
        assertEquals(30, viewer.cellValues[0][3], 1e-4);
        assertEquals(25, viewer.cellValues[1][3], 1e-4);
        assertEquals(15, viewer.cellValues[2][4], 1e-4);
        assertEquals(10, viewer.cellValues[2][5], 1e-4);
        assertEquals(0, viewer.cellValues[3][3], 1e-4);
        assertTrue(viewer.cellEdited[1][3] && !viewer.cellEdited[3][3]);
    }

    /**
     * The table viewer on the ECU stand-in, with a hand-built definition of its own: the
     * axes and cells are read from the ECU's pages through TableReadCallback; writing edited cells back
     * needs the paid tuning feature, so unpaid the write is refused (TableBlockCallback) and the block is
     * read again from the ECU, which still holds its own values.
     */
    @Test
    public void tableViewerReadsTheEcusTableAndAnUnpaidWriteIsRefusedAndReread() throws Exception {
        AppStart.plugInStandIns();
        Robolectric.buildActivity(DashActivity.class).setup();
        SetupTest.idle(3);
        TableViewerActivity viewer = Robolectric.buildActivity(TableViewerActivity.class).setup().get();
        EcuConfig cfg = ecu(1024, 1024);
        cfg.pageIdentifiers = new String[] {"\\x00\\x04", "\\x00\\x05"};
        viewer.ecuProfile = viewer.session = cfg;
        for (PacketField f : new PacketField[] {field("rpmBins1", 2, 0, "16"), field("loadBins1", 2, 16, "16"), field("veTable1", 1, 0, "16x16")}) {
            viewer.tablesByName.put(f.name, f);
        }
        viewer.openTable(veTable());
        for (int i = 0; i < 50 && viewer.cellValues == null; i++) SetupTest.idle(1);
        // page 4 holds the VE table (40 + 2 row + column), page 5 the spark table whose rows serve as axes
        assertEquals(16, viewer.rowCount);
        assertEquals(40 + 2 * 3 + 5, viewer.cellValues[3][5], 1e-6);
        assertEquals(25, viewer.columnAxis[15], 1e-6);
        assertEquals(10, viewer.rowAxis[0], 1e-6);

        viewer.tableView.selectionRowStart = viewer.tableView.selectionRowEnd = 3;
        viewer.tableView.selectionColStart = viewer.tableView.selectionColEnd = 5;
        int row = viewer.tableView.mapRow(3);
        viewer.tuneSelectedCells((x, y, base) -> 99);
        assertEquals(99, viewer.cellValues[row][5], 1e-6);
        SetupTest.idle(2);
        String refused = unnamed.DashForgeUtils.getWriteBlockText(viewer, unnamed.CarVerificationStatus.NOT_ENTITLED, unnamed.TuneMode.TUNE);
        assertTrue(viewer.statusText.getText().toString(), viewer.statusText.getText().toString().contains(refused));
        assertEquals(40 + 2 * row + 5, viewer.cellValues[row][5], 1e-6);
        assertFalse(viewer.cellEdited[row][5] || viewer.isTuningPending());
    }

    /** The optimizer fits the recorded starts and advises on the cranking fuel. */
    @Test
    public void optimizerReadsTheRecordedStarts() throws Exception {
        File dir = unnamed.FileScanHelper.getStartsFolder(RuntimeEnvironment.getApplication());
        dir.mkdirs();
        for (int n = 1; n <= 3; n++) {
            Files.move(startCapture("s" + n, 1.0 + n * 0.1, 12.5).toPath(), new File(dir, "start_20260101_10000" + n + "_n" + n + ".csv").toPath());
        }
        OptimizerActivity optimizer = Robolectric.buildActivity(OptimizerActivity.class).setup().get();
        SetupTest.idle(2);
        String shown = SetupTest.texts(optimizer.getWindow().getDecorView());
        // longer cranking with more fuel: the advice is to take cranking fuel away at that temperature
        assertFalse(shown, shown.contains(TuneUtil.get(optimizer, 3315)));
        assertTrue(shown, shown.contains("68°F|") && shown.contains("Cranking PW % at 68°F by"));
    }

    /** VE auto-tune's Settings, AFR targets and corrections: the dwell typed is kept, and OK leaves auto-tune switched on. */
    @Test
    public void afrSettingsKeepTheTypedDwellAndLeaveAutoTuneOn() throws Exception {
        VeAutoTuneActivity vat = Robolectric.buildActivity(VeAutoTuneActivity.class).setup().get();
        unnamed.AutoTuneState on = unnamed.TuneController.loadState(vat);
        on.enabled = true;
        unnamed.TuneController.saveState(vat, on);
        SetupTest.find(vat.getWindow().getDecorView(), vat.getString(R.string.vat_menu)).performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        android.app.AlertDialog afr = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        View label = SetupTest.find(afr.getWindow().getDecorView(), TuneUtil.getStringOrFallback(vat, 534));
        ViewGroup panel = (ViewGroup) label.getParent();
        ((android.widget.EditText) panel.getChildAt(panel.indexOfChild(label) + 1)).setText("2.5");
        afr.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        SetupTest.idle(1);
        assertEquals(2.5, unnamed.TuneController.loadState(vat).dwell, 1e-9);
        assertTrue(unnamed.TuneController.loadState(vat).enabled);
    }

    /** Auto-tune is a paid feature; unpaid, its screen stays locked and closes. */
    @Test
    public void autoTuneStaysLockedUnpaid() throws Exception {
        AppStart.plugInStandIns();
        AutoTuneActivity autoTune = Robolectric.buildActivity(AutoTuneActivity.class).setup().get();
        SetupTest.idle(1);
        assertTrue(autoTune.isFinishing());
    }

    /** The library, reached from the linked dashboard, after saving the ECU's tune as "mytune". */
    private static TuneLibraryActivity saveTune() throws Exception {
        AppStart.plugInStandIns();
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        SetupTest.idle(3);
        TuneLibraryActivity library = Robolectric.buildActivity(TuneLibraryActivity.class,
                new Intent(dash, TuneLibraryActivity.class)).setup().get();
        SetupTest.idle(1);
        SetupTest.find(library.getWindow().getDecorView(), TuneUtil.get(library, 3382)).performClick();
        SetupTest.idle(1);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        editText(dialog.getWindow().getDecorView()).setText("mytune");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // the 19 pages of the stand-in are read over the link (a few seconds)
        waitFor(() -> SetupTest.texts(library.getWindow().getDecorView()).contains("mytune"));
        return library;
    }

    /** Runs the main looper, a second at a time, until done (at most 20 s of real time). */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < until && !done.getAsBoolean()) SetupTest.idle(1);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The library saves the connected ECU's tune under the name typed, and shares the saved file. */
    @Test
    public void tuneLibrarySavesAndSharesTheEcusTune() throws Exception {
        TuneLibraryActivity library = saveTune();
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Saved mytune (19 pages) to "));

        // the row's actions: Share (item 3) hands the saved file to a chooser
        // (the row of mytune: the dashboard's daily backup may be listed too)
        SetupTest.find(library.getWindow().getDecorView(), Arrays.stream(SetupTest.texts(library.listContainer).split("\\|"))
                .filter(row -> row.startsWith("mytune")).findFirst().get()).performClick();
        SetupTest.idle(1);
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent chooser = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/octet-stream", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("mytune"));
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] shared = unnamed.FileUtil2.readAllBytes(library.getContentResolver().openInputStream(uri), Long.MAX_VALUE);
        OfflineResult tune = OfflineResult.parse(new String(shared, StandardCharsets.UTF_8), false);
        assertEquals("StandIn ECU 1.0", tune.signature);
        assertEquals(19, tune.pages.size());
        assertEquals(40, tune.findPage(4).payload[0]);
    }

    /**
     * A saved tune loads back to the ECU. Load asks the ECU's engine speed first, through a
     * hidden channel name (SyncStateStore.java:94) that reads NaN and stops it; past that, the library
     * compares the ECU with the tune, and unpaid refuses the write. Behind that gate (TuneTransfer.restore,
     * which TuneTask2 runs for the changed pages) the page goes to the ECU and is burned.
     */
    @Test
    public void aSavedTuneLoadsBackToTheEcu() throws Exception {
        TuneLibraryActivity library = saveTune();
        // the ECU's VE cell changes after the save; written and read over the app's link, as the link of an
        // earlier test may still feed the app from that test's stand-in
        byte[][] page4 = new byte[1][];
        unnamed.EcuConnection.current.send(unnamed.EcuConnection.writeRequest(new byte[] {99}, 4, 0), null, new unnamed.BaseListener2() {
            public void onData(byte[] data) { page4[0] = data; }
            public void onError(String message) { }
        });
        waitFor(() -> page4[0] != null);
        unnamed.TuneEntry entry = unnamed.TuneStore.listTunes(library, null).stream().filter(e -> e.name.equals("mytune")).findFirst().get();
        OfflineResult saved = unnamed.TuneStore.readTune(library, entry);
        new unnamed.TuneLibraryAction(library, entry, saved, 0).run();
        java.util.function.Supplier<String> shown = () -> String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        waitFor(() -> shown.get().contains("veTable1"));
        assertTrue(shown.get(), shown.get().contains("• veTable1: 1/256 cell changed\n1 of 19 pages") && shown.get().contains(
                unnamed.DashForgeUtils.getWriteBlockText(library, unnamed.CarVerificationStatus.NOT_ENTITLED, unnamed.TuneMode.TUNE)));

        OfflineResult plan = new OfflineResult();
        plan.signature = saved.signature;
        plan.pages.add(saved.findPage(4));
        unnamed.TuneTransfer.sendPages(library, unnamed.EcuConnection.current, plan, 0, true, unnamed.TuneMode.TUNE, new StringBuilder(),
                new unnamed.PurchaseCallback(library, new android.app.ProgressDialog(library), true, plan, "", null));
        waitFor(() -> shown.get().equals(TuneUtil.formatPlural(library, 3453, 1, 1)));
        page4[0] = null;
        unnamed.MemoryBlockReader.readBlock(4, 0, 1, data -> page4[0] = data);
        waitFor(() -> page4[0] != null);
        assertEquals(40, page4[0][0]);
    }

    /** The viewer, opened from the linked dashboard, with VE Table 1 tapped and read. */
    private static TableViewerActivity viewerOnVeTable() throws Exception {
        AppStart.plugInStandIns();
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        SetupTest.idle(3);
        TableViewerActivity viewer = Robolectric.buildActivity(TableViewerActivity.class, new Intent(dash, TableViewerActivity.class)).setup().get();
        SetupTest.idle(1);
        SetupTest.find(viewer.getWindow().getDecorView(), "VE Table 1").performClick();
        waitFor(() -> viewer.cellValues != null);
        return viewer;
    }

    /** The viewer lists the definition's tables; VE Table 1 shows the ECU's page 4 on its axes, top row at the highest MAP; a curve named by its id opens with the ECU's values. */
    @Test
    public void tableViewerShowsTheEcusVeTable() throws Exception {
        TableViewerActivity viewer = viewerOnVeTable();
        for (int r = 0; r < 16; r++) {
            assertEquals(400 * r, viewer.columnAxis[r], 1e-3);
            for (int c = 0; c < 16; c++) assertEquals(40 + r * 2 + c, viewer.cellValues[r][c], 1e-6);
        }
        assertEquals(30, viewer.rowAxis[0], 1e-3);
        assertEquals(100, viewer.rowAxis[15], 1e-3);
        assertEquals(70, viewer.tableView.values[viewer.tableView.mapRow(0)][0], 1e-6);
        // a curve named by its id in the "open" extra, as the menu's Startup/Idle rows name it
        TableViewerActivity curve = Robolectric.buildActivity(TableViewerActivity.class, new Intent(viewer, TableViewerActivity.class).putExtra("open", "crankPctCurve")).setup().get();
        waitFor(() -> curve.editValues != null);
        for (int i = 0; i < 10; i++) assertEquals(350 - 25 * i, curve.editValues[i], 1e-6);
        assertEquals(-40, curve.baseValues[0], 1e-3);
    }

    /** The dashboard menu's Fuel group lists VE Table 1 (the definition's menu names the table by its id), and its row opens it in the viewer. */
    @Test
    public void fuelMenuOpensTheVeTable() throws Exception {
        AppStart.plugInStandIns();
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        SetupTest.idle(3);
        dash.menu.open();
        dash.menu.showLevel(1000);
        unnamed.MenuController.findButtonByLabel(dash.menu.itemContainer, "VE Table 1").performClick();
        TableViewerActivity viewer = Robolectric.buildActivity(TableViewerActivity.class, shadowOf(dash).getNextStartedActivity()).setup().get();
        waitFor(() -> viewer.cellValues != null);
        assertEquals("veTable1", viewer.tableName);
    }

    /** Behind the x-axis header's gate (paid), with the planner and plan made as it makes them: once the axis and VE Table 1 are read, the axis dialog opens. */
    @Test
    public void axisHeaderDialogOpensOnceTheAxisAndItsTableAreRead() throws Exception {
        TableViewerActivity viewer = viewerOnVeTable();
        RecordIndex planner = viewer.writePlanner = new RecordIndex(unnamed.ConfigValues.getTableList(viewer, viewer.project),
                viewer.tableEntries, viewer.curveEntries, null, new java.util.HashSet<>(), false, false);
        SeriesState plan = new SeriesState();
        plan.series.add(plan.primaryAxis = planner.find("frpm_table1"));
        TuneUtil.addCell(plan, planner.find("veTable1"), true, true, 16, 16, "VE Table 1", null, null);
        ArrayList toRead = new ArrayList(Arrays.asList(plan.primaryAxis, planner.find("veTable1")));
        unnamed.TornRespace.readChunksAt(viewer.session, toRead, 0, new ArrayList(), new unnamed.TuneDialogCallback(viewer,
                viewer.generation, viewer.tableEntry, true, "rpm", plan, unnamed.ValueCache.activeFor(viewer.project), toRead));
        String title = TuneUtil.formatText(viewer, 3671, "VE Table 1", TuneUtil.formatText(viewer, 3672, "rpm"), 16);
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    /** The tune-health probe reads the definition's pages from the ECU and finds its tables and settings clean. */
    @Test
    public void tableProbeFindsTheEcusTablesClean() throws Exception {
        AppStart.plugInStandIns();
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        SetupTest.idle(3);
        TableProbeActivity probe = Robolectric.buildActivity(TableProbeActivity.class, new Intent(dash, TableProbeActivity.class)).setup().get();
        SetupTest.find(probe.getWindow().getDecorView(), TuneUtil.get(probe, 3855)).performClick();
        waitFor(() -> !probe.query.isEmpty());
        assertEquals(TuneUtil.formatText(probe, 3861, 3, 38, ""), probe.statusView.getText().toString());
        assertTrue(probe.query, probe.query.contains("Pages: 5/5 read"));
    }

    /** The calculators show the live frame's values step by step, and a tap freezes them. */
    @Test
    public void calcsShowTheLiveFrameAndFreeze() throws Exception {
        AppStart.plugInStandIns();
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        SetupTest.idle(3);
        CalcsActivity calcs = Robolectric.buildActivity(CalcsActivity.class, new Intent(dash, CalcsActivity.class)).setup().get();
        SetupTest.idle(2);
        String shown = SetupTest.texts(calcs.getWindow().getDecorView());
        assertTrue(shown, shown.contains(TuneUtil.get(calcs, 1348)));
        // VE and MAP from the frame, as the ECU's pulse width and advance
        assertTrue(shown, shown.matches("(?s).*\\|VE\\|\\d+\\.\\d %\\|.*\\|MAP\\|\\d+\\.\\d %\\|.*") && shown.contains("°|"));
        assertTrue(shown, shown.matches("(?s).*ECU pulse width\\|\\d+\\.\\d\\d ms\\|.*"));
        calcs.statusView.performClick();
        assertTrue(calcs.frozen && calcs.statusView.getText().toString().startsWith("Frozen ("));
    }

    @Test
    public void aFullyReadTuneReportsItsTableAndSettingsClean() {
        HashMap pages = new HashMap();
        pages.put(1, data(64));
        AnalysisReport report = probe(ecu(64), settings(), pages, new ArrayList());
        assertTrue(report.label, report.isClean());
        assertEquals(1, report.tableCount);
        // The 2-D values array is checked with its table, so the settings are the axes and the scalar.
        assertEquals(3, report.settingCount);
    }

    @Test
    public void aPageReadShortMarksTheTableIncompleteAndTheSettingPastItsEnd() {
        HashMap pages = new HashMap();
        pages.put(1, data(20));
        AnalysisReport report = probe(ecu(64), settings(), pages, new ArrayList(Arrays.asList(1)));
        assertFalse(report.isClean());
        assertEquals(1, report.incompleteTables);
        assertTrue(report.sourcePath, report.sourcePath.startsWith("VE table 1") && report.sourcePath.contains("size mismatch"));
        assertEquals(1, report.undecodableSettings.size());
        assertTrue((String) report.undecodableSettings.get(0), ((String) report.undecodableSettings.get(0)).contains("reqFuel"));
    }

    @Test
    public void aTableWhoseAxisIsNotDefinedIsReportedByName() {
        HashMap pages = new HashMap();
        pages.put(1, data(64));
        List settings = settings();
        settings.remove(1);
        AnalysisReport report = probe(ecu(64), settings, pages, new ArrayList());
        assertEquals(1, report.incompleteTables);
        assertTrue(report.sourcePath, report.sourcePath.contains("y-axis 'loadBins1' not in descriptor"));
    }

    @Test
    public void anUnreadPageLeavesItsSettingsUnreadAndThePageMissing() {
        HashMap pages = new HashMap();
        pages.put(1, data(64));
        List settings = settings();
        settings.add(field("idleRpm", 2, 0, null));
        AnalysisReport report = probe(ecu(64, 32), settings, pages, new ArrayList(Arrays.asList(2)));
        assertFalse(report.isClean());
        assertEquals(1, report.unreadSettings);
        assertEquals(Arrays.asList(2), report.missingPages);
        assertTrue(report.describeIssues(), report.describeIssues().contains("1 page(s) missing"));
    }

    @Test
    public void aSavedTuneReadsBackAndCorruptPagesAreListed() {
        OfflineResult tune = new OfflineResult();
        tune.id = "t1";
        tune.created = 1234567L;
        tune.label = "street\nsetup";
        tune.signature = "StandIn ECU 1.0";
        tune.edited = true;
        UsbPacket page = new UsbPacket();
        page.type = 0x1a;
        page.payload = data(300);
        page.timestamp = OfflineResult.checksum(page.payload);
        tune.pages.add(page);
        String text = tune.serialize();

        OfflineResult back = OfflineResult.parse(text, false);
        assertEquals("t1", back.id);
        assertEquals(1234567L, back.created);
        assertEquals("street setup", back.label);
        assertEquals("StandIn ECU 1.0", back.signature);
        assertTrue(back.edited);
        assertArrayEquals(page.payload, back.findPage(0x1a).payload);
        assertTrue(back.failedPages.isEmpty());
        assertTrue(OfflineResult.parse(text, true).pages.isEmpty());

        String b64 = Base64.encodeToString(page.payload, Base64.NO_WRAP);
        OfflineResult bad = OfflineResult.parse("id=x\npage=1a,999," + b64 + "\npage=2,5\n", false);
        assertEquals(1, bad.pages.size());
        assertEquals(Arrays.asList(0x1a, -1), bad.failedPages);
    }

    @Test
    public void anMsqTheAppWritesReadsBackAsASupportedTune() {
        EcuConfig cfg = ecu(64);
        PacketField afr = field("afrTarget", 1, 2, null);
        afr.scale = 0.1;
        byte[] page = new byte[64];
        page[2] = (byte) 147;
        HashMap pages = new HashMap();
        pages.put(1, page);
        Bibliography bib = new Bibliography();
        bib.first = "StandIn ECU 1.0";
        bib.second = "fw 1";
        bib.third = "me & you";
        bib.fourth = "";
        bib.fifth = new LinkedHashMap();
        bib.sixth = new LinkedHashMap();
        String xml = (String) TuneUtil.buildMsqXml(pages, new ArrayList(Arrays.asList(afr)), cfg, new HashMap(), new HashMap(), bib).first;

        SettingsProfile msq = SettingsProfile.parse(xml);
        assertEquals("StandIn ECU 1.0", msq.signature);
        assertEquals("me & you", msq.author);
        assertEquals("14.7", msq.constants.get("afrTarget"));
        assertFalse(TuneRules.isUnsupported(msq.formatVersion, msq.formatName));
        assertTrue(TuneRules.isUnsupported("6.0", "msq"));
        assertTrue(TuneRules.isUnsupported("", "msq"));
        assertTrue(TuneRules.isUnsupported("5.0", "tune"));
    }

    @Test
    public void curveInterpolationClampsAtTheEnds() {
        double[] xs = {0, 10, 20};
        double[] ys = {100, 200, 400};
        assertEquals(100, TuneUtil.interpolate(xs, ys, -5), 1e-9);
        assertEquals(125, TuneUtil.interpolate(xs, ys, 2.5), 1e-9);
        assertEquals(300, TuneUtil.interpolate(xs, ys, 15), 1e-9);
        assertEquals(400, TuneUtil.interpolate(xs, ys, 99), 1e-9);
    }

    /** VeAnalyze's suggestion from a datalog: time-weighted AFR:target per nearest cell, capped, gated by hits and mask. */
    @Test
    public void veAnalysisWeighsCapsAndGatesTheCells() {
        StringBuilder log = new StringBuilder("Time\trpm\tfuelload\tafr\tafrTarget\n");
        double[] t = {0};
        java.util.function.BiConsumer<Double, double[]> row = (dt, v) -> {
            t[0] += dt;
            log.append(String.format(java.util.Locale.US, "%.2f\t%.0f\t%.0f\t%.3f\t14.7\n", t[0], v[0], v[1], v[2] * 14.7));
        };
        for (int i = 0; i < 4; i++) row.accept(0.1, new double[] {2040, 52, 1.1});  // nearest cell rpm 2000, load 50
        for (int i = 0; i < 4; i++) row.accept(0.1, new double[] {3000, 80, 1.3});  // +30 %, capped at +15 %
        row.accept(2.0, new double[] {4000, 100, 1.2});                             // after a gap: weight 0.5
        for (int i = 0; i < 4; i++) row.accept(0.1, new double[] {4000, 100, 1.0}); // weight 0.1 each
        for (int i = 0; i < 2; i++) row.accept(0.1, new double[] {5000, 100, 1.2}); // under minHits
        for (int i = 0; i < 4; i++) row.accept(0.1, new double[] {6000, 100, 1.2}); // masked cell
        row.accept(0.1, new double[] {300, 50, 1.2});                               // under 400 rpm
        row.accept(0.1, new double[] {2000, 50, 1.6});                              // AFR 23.5, outside 9..21
        float[] rpms = new float[16], loads = new float[16];
        float[][] base = new float[16][16];
        for (int i = 0; i < 16; i++) {
            rpms[i] = 500 * (i + 1);
            loads[i] = 10 * (i + 1);
            Arrays.fill(base[i], 50);
        }
        boolean[][] mask = new boolean[16][16];
        mask[9][11] = true;
        unnamed.FuelTrimTable r = unnamed.FuelTrimTable.build(LogsTest.parse(log.toString()), rpms, loads, base, 15, 3, mask);
        assertEquals(55, r.corrected[4][3], 1e-3);
        assertEquals(10, r.changePct[4][3], 1e-3);
        assertEquals(57.5, r.corrected[7][5], 1e-3);
        assertEquals(50 * (0.5 * 1.2 + 0.4) / 0.9, r.corrected[9][7], 1e-3);
        assertEquals(50, r.corrected[9][9], 0);
        assertEquals(50, r.corrected[9][11], 0);
        assertEquals(3, r.adjustedCells);
        assertEquals(19, r.sampleCount);
        assertEquals(2, r.rejectedCount);
        assertEquals("2 outside the AFR window, under 400 rpm or enriching", r.skipNote);
    }

    private static unnamed.VeTableLearner learner(double rpm, double load, double lambda, double coolant, double target) {
        PacketField ve = field("veTable1", 1, 0, "4x4");
        ve.scale = 0.5;
        double[][] values = new double[4][4];
        for (double[] v : values) Arrays.fill(v, 50);
        unnamed.ExhaustDelayModel delay = new unnamed.ExhaustDelayModel();
        delay.overrideDelayMs = 100;
        unnamed.VeTableLearner l = new unnamed.VeTableLearner(new float[] {1000, 2000, 3000, 4000}, new float[] {20, 40, 60, 80},
                values, new unnamed.LearnerConfig(), delay, new unnamed.DoubleMapper(ve, 0), Double.NaN, Double.NaN, new float[] {Float.NaN, Float.NaN});
        for (int i = 0; i < 100; i++) {
            unnamed.UpdateSettings u = new unnamed.UpdateSettings();
            u.time = i * 0.1;
            u.rpm = rpm;
            u.load = load;
            u.tps = 20;
            u.coolant = coolant;
            u.widebandLambda = lambda;
            u.targetAfr = target;
            l.update(u);
        }
        return l;
    }

    private static String pending(unnamed.VeTableLearner l) {
        StringBuilder sb = new StringBuilder();
        for (Object o : l.pendingUpdates()) {
            double[] c = (double[]) o;
            sb.append(String.format(java.util.Locale.US, "%.0f,%.0f=%.1f ", c[0], c[1], c[2]));
        }
        return sb.toString().trim();
    }

    /** The live VE learner: measured lambda over its target, shared by the four cells around the sample, within the limits. */
    @Test
    public void veLearnerSharesTheCorrectionAndKeepsItsLimits() {
        // between breakpoints each of the four cells takes a quarter of every sample
        unnamed.VeTableLearner between = learner(2500, 50, 1.10, 85, 1.0);
        assertEquals("1,1=55.0 2,1=55.0 1,2=55.0 2,2=55.0", pending(between));
        assertEquals(0.25 * between.stateCount(SkipReason.USED), between.cells[1][1].weight, 1e-9);
        assertEquals(1.10, between.cells[2][2].mean, 1e-9);
        // on a breakpoint one cell takes it all; +30 % stops at maxChangePct (20 %)
        assertEquals("0,0=60.0", pending(learner(1000, 20, 1.30, 85, 1.0)));
        // the top corner is a warm cell: its VE may rise by 20 % but fall by at most warmNegPct (5 %)
        assertEquals("3,3=55.0", pending(learner(4000, 80, 1.10, 85, 1.0)));
        assertEquals("3,3=47.5", pending(learner(4000, 80, 0.90, 85, 1.0)));
        // a cold engine, or no target, teaches nothing
        unnamed.VeTableLearner cold = learner(2500, 50, 1.10, 60, 1.0);
        assertEquals("", pending(cold));
        assertTrue(cold.stateCount(SkipReason.COLD) > 90);
        assertTrue(learner(2500, 50, 1.10, 85, Double.NaN).stateCount(SkipReason.NO_TARGET) > 90);
    }

    @Test
    public void expressionsFollowPrecedenceAndReadChannels() {
        ValueSource channels = new ValueSource() {
            public double getDouble(String key) { return "rpm".equals(key) ? 3000 : Double.NaN; }
            public double[] getDoubles(String key) { return null; }
            public String[] getStrings(String path) { return null; }
        };
        assertEquals(7, Expression.parse("1 + 2 * 3").evalNumber(channels), 1e-9);
        assertEquals(9, Expression.parse("(1 + 2) * 3").evalNumber(channels), 1e-9);
        assertEquals(31, Expression.parse("{ 0x1F }").evalNumber(channels), 1e-9);
        assertEquals(0.0025, Expression.parse("2.5e-3").evalNumber(channels), 1e-12);
        assertEquals(1, Expression.parse("rpm > 2500 && rpm < 4000").evalNumber(channels), 1e-9);
        assertEquals(2, Expression.parse("rpm < 1000 ? 1 : rpm < 5000 ? 2 : 3").evalNumber(channels), 1e-9);
        assertEquals(-3000, Expression.parse("--rpm * -1").evalNumber(channels), 1e-9);
        assertTrue(Double.isNaN(Expression.parse("boost + 1").evalNumber(channels)));
        assertEquals(null, Expression.parse("1 +"));
        assertEquals(null, Expression.parse("(1 + 2"));
        assertEquals(null, Expression.parse("1 2"));
    }
}
