/*
 * Robolectric tests for writing and reading logs and for the screens around them: the viewer and
 * its chart, channel selection, channel slots, cloud sync, file intake, folder grants and the
 * capture content provider. setUp takes the application and calls AppStart.plugInStandIns before
 * each test. driveLog writes a real log through EcuLink's LogWriter, and the viewer, channel and
 * cloud tests open that file. await alternates real sleeps with main-looper time so that
 * background work and the callbacks it posts both move on. parse feeds text to LogFile.parse2, so
 * the reading rules can be checked without files.
 */
package cc.mibevo.dashforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DashPrefs;
import unnamed.EcuLink;
import unnamed.LogFile;
import unnamed.LogWriter;

/** The logs group: viewer, channel picks, cloud files, file import, folder pick, capture provider. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    /**
     * Set afresh in setUp for each test.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStart.plugInStandIns();
    }

    /** Idles the main looper until the condition holds, for at most a few seconds. */
    static void await(BooleanSupplier done) throws Exception {
        // Up to 60 rounds of 50 ms real sleep and 100 ms looper time (about 3 s real and 6 s
        // looper), checking the condition before each round and ending early once it holds.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checks again after the loop, so a condition that is still false fails here with a clear
        // message rather than later.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** On the host no MediaStore answers, as on a phone without one: inserts give no entry. */
    public static class NoMediaStore extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        /**
         * A null Uri from insert is the answer that gives no media entry.
         */
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** A log as the app writes one while driving: EcuLink's LogWriter, rows from realtime frames. */
    File driveLog(int rows) throws Exception {
        // Registered on each call, so every test that writes a log meets the same provider.
        Robolectric.setupContentProvider(NoMediaStore.class, "media");
        EcuLink link = EcuLink.getInstance();
        // Only the rows written here: a link left up by an earlier test would add live rows.
        link.stopLink();
        LogWriter w = link.datalog;
        // start returns true when the log opens; the third argument is the preamble line, null
        // here.
        assertTrue(w.start(app, new File(app.getExternalFilesDir(null), "logs"), null));
        // The name of the log just opened, taken before any row is written.
        String name = LogWriter.currentLogName;
        for (int i = 0; i < rows; i++) {
            // Moves the looper 100 ms before each row, so rows are spaced on the main clock and
            // anything posted by the previous row runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A zero-filled 256-byte frame with a third argument that rises 10.0, 11.0, and so on,
            // so that rows differ.
            link.writeDatalogRow(new byte[256], false, 10.0 + i, 5.0);
        }
        // The directory is read before stop, and the file must exist once stop returns.
        String dir = w.logDir;
        w.stop();
        File f = new File(dir, name);
        assertTrue(f + " written", f.isFile());
        return f;
    }

    @Test
    public void logViewerOpensAndGraphsADrivenLog() throws Exception {
        File log = driveLog(5);
        Intent intent = new Intent(app, LogViewerActivity.class).putExtra("open", log.getAbsolutePath());
        LogViewerActivity a = Robolectric.buildActivity(LogViewerActivity.class, intent).setup().get();
        await(() -> a.logStore != null && a.chartView != null);
        // Five rows were driven, so five rows are read.
        assertEquals(5, a.logStore.rowCount);
    }

    @Test
    public void aShorterComparisonLogShrinksTheChartTimeLimit() throws Exception {
        File log = driveLog(5);
        Intent intent = new Intent(app, LogViewerActivity.class).putExtra("open", log.getAbsolutePath());
        LogViewerActivity a = Robolectric.buildActivity(LogViewerActivity.class, intent).setup().get();
        await(() -> a.logStore != null && a.chartView != null);
        // A 60 s comparison log sets the span to 60.
        a.chartView.setData(parse("Time\trpm\n0\t800\n60\t900\n"));
        assertEquals(60f, a.chartView.maxSpan, 0);
        // Comparing with a 2 s log instead: the chart stops at 2 s, not at the first comparison's 60 s.
        a.chartView.setData(parse("Time\trpm\n0\t800\n2\t900\n"));
        // Asking for 0 to 60 is clamped to the new 2 s span, so viewMax ends at 2, not at the 60
        // left from the first comparison.
        a.chartView.setViewRange(0f, 60f);
        assertEquals(2f, a.chartView.viewMax, 0);
    }

    @Test
    public void logChannelsSavesTheSelectionTheNextLogWrites() throws Exception {
        LogChannelsActivity a = Robolectric.buildActivity(LogChannelsActivity.class).setup().get();
        // The screen starts with several channels and a non-empty default selection.
        assertTrue(a.channels.size() > 1 && !a.selectedKeys.isEmpty());
        // Clears the visible channels and then picks rpm alone, so the saved set is exactly {rpm}.
        LogChannelsActivity.setVisibleSelected(a, false);
        a.selectedKeys.add("rpm");
        LogChannelsActivity.saveAndFinish(a);
        assertEquals(java.util.Collections.singleton("rpm"), DashPrefs.dashPrefs(app).getStringSet("logSel", null));
        File log = driveLog(1);
        String names = Files.readAllLines(log.toPath()).get(1);
        // Time leads the names and rpm follows it, with map absent.
        assertTrue(names, names.startsWith("Time\trpm\t") && !names.contains("\tmap\t"));
    }

    @Test
    public void channelAssignPicksAChannelForASlot() throws Exception {
        ChannelAssignActivity a = Robolectric.buildActivity(ChannelAssignActivity.class).setup().get();
        // A slot still on its default has a label ending in (default).
        android.widget.Button slot = findButton(a.getWindow().getDecorView(), "(default)");
        assertNotNull("a slot button", slot);
        String before = slot.getText().toString();
        slot.performClick();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Picks the last entry of the list dialog.
        int last = d.getListView().getAdapter().getCount() - 1;
        shadowOf(d).clickOnItem(last);
        // Runs the click's posted work before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        String after = slot.getText().toString();
        // The label must change and must no longer end in (default).
        assertTrue(after, !before.equals(after) && !after.endsWith("(default)"));
        // The pick is kept for the dash: a new screen shows it.
        ChannelAssignActivity again = Robolectric.buildActivity(ChannelAssignActivity.class).setup().get();
        // A new screen shows the picked label, so the choice was stored rather than held only in
        // the first activity.
        assertNotNull(findButton(again.getWindow().getDecorView(), after));
    }

    /**
     * Like HudStoreTest's button helper but matching the label's ending; searches depth-first and
     * returns null when none matches.
     */
    static android.widget.Button findButton(android.view.View v, String ending) {
        if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().endsWith(ending)) return (android.widget.Button) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.Button b = findButton(g.getChildAt(i), ending);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void cloudFilesUploadsListsAndDownloadsALog() throws Exception {
        File log = driveLog(3);
        java.util.ArrayList<unnamed.ExportTarget> items = new java.util.ArrayList<>();
        // addLogs collects one export item for the driven log.
        unnamed.FileImporter.addLogs(app, items);
        assertEquals(1, items.size());
        unnamed.SyncStateStore store = unnamed.SyncStateStore.load(app);
        unnamed.TransferSummary report = new unnamed.TransferSummary();
        // Syncs that item, staging through sync.part in the cache, with null as the second
        // argument; the report then counts one upload.
        unnamed.SyncUtil.syncItem(app, items.get(0), null, store, new File(app.getCacheDir(), "sync.part"), report);
        assertEquals(1, report.uploaded);
        CloudFilesActivity a = Robolectric.buildActivity(CloudFilesActivity.class).setup().get();
        await(() -> a.remoteFiles != null);
        assertEquals(1, a.remoteFiles.size());
        unnamed.LogFileEntry entry = (unnamed.LogFileEntry) a.remoteFiles.get(0);
        // The remote copy is stored gzipped, under the log's name plus .gz.
        assertEquals(log.getName() + ".gz", entry.name);
        // Deleting the local log shows that the later listing comes from the download.
        assertTrue(log.delete());
        CloudFilesActivity.fetchFile(a, entry, false);
        // The fetch runs in the background; loading turns false when it ends.
        await(() -> !a.loading);
        // The downloaded file is listed under the original name, without .gz.
        assertTrue(LogFile.listLogs(app).stream().anyMatch(e -> e.name.equals(log.getName())));
    }

    @Test
    public void fileInKeepsASentIniForSetup() throws Exception {
        File ini = new File(android.os.Environment.getExternalStorageDirectory(), "Download/ecu.ini");
        ini.getParentFile().mkdirs();
        // One Constants entry, written as ISO-8859-1 bytes under the Download folder of external
        // storage.
        Files.write(ini.toPath(), "[Constants]\n   reqFuel = scalar, U16, 0, \"ms\", 0.1, 0, 0, 25.5, 1\n".getBytes(StandardCharsets.ISO_8859_1));
        // A SEND intent carrying the file URI, the way another app shares a file.
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, FileInActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(ini));
        Robolectric.buildActivity(FileInActivity.class, send).setup();
        // The pending directory for the _unassigned key, where the taken-in file should appear.
        File pending = unnamed.ByteText.pendingDir(app, "_unassigned");
        // The summary of what came in; its import button takes the file in.
        await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Done once a .bin file appears there; list() gives null while the directory does not
        // exist.
        await(() -> pending.list() != null && java.util.Arrays.stream(pending.list()).anyMatch(n -> n.endsWith(".bin")));
    }

    @Test
    public void folderKeepsThePickedTree() throws Exception {
        // The key names the grant under which the picked tree is stored.
        Intent start = new Intent(app, FolderActivity.class).putExtra("key", "logs");
        FolderActivity a = Robolectric.buildActivity(FolderActivity.class, start).setup().get();
        // The activity opens the system tree picker at once.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Documents");
        // Returns the tree with read and write grant flags, as the picker would.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The tree URI is saved as a string under the key in storage_grants.
        assertEquals(tree.toString(), app.getSharedPreferences("storage_grants", 0).getString("logs", null));
        assertTrue(a.isFinishing());
    }

    @Test
    public void homePickWithoutDashForgeFolderKeepsThePreviousHome() throws Exception {
        // The earlier home is a tree whose path ends in DashForge.
        Uri home = android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Documents/DashForge");
        app.getSharedPreferences("storage_grants", 0).edit().putString("home", home.toString()).commit();
        Intent start = new Intent(app, FolderActivity.class).putExtra("key", "home");
        FolderActivity a = Robolectric.buildActivity(FolderActivity.class, start).setup().get();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Download");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // Download holds no DashForge folder: the pick is refused and home stays as it was
        assertEquals(home.toString(), app.getSharedPreferences("storage_grants", 0).getString("home", null));
        // The activity closes even when the pick is refused.
        assertTrue(a.isFinishing());
    }

    @Test
    public void captureProviderServesAFileToAnotherApp() throws Exception {
        // A file in the logs folder under the external files dir, one of the roots the provider
        // serves.
        File f = new File(app.getExternalFilesDir(null), "logs/lap.csv");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "Time,rpm\n0,900\n".getBytes(StandardCharsets.UTF_8));
        // buildContentUri takes a root name and a file name.
        Uri uri = CaptureProvider.buildContentUri("logs", "lap.csv");
        android.content.ContentResolver r = app.getContentResolver();
        // The type follows the .csv extension.
        assertEquals("text/csv", r.getType(uri));
        try (java.io.InputStream in = r.openInputStream(uri)) {
            assertEquals("Time,rpm\n0,900\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Column 0 is the display name and column 1 the size in bytes, which must match the file's
        // length.
        try (android.database.Cursor c = r.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("lap.csv", c.getString(0));
            assertEquals(f.length(), c.getLong(1));
        }
        // A file outside the app's shared storage is refused, by path or by climbing out.
        File secret = new File(app.getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), new byte[] {1});
        // A URI built from an absolute path outside the roots gives an empty cursor rather than an
        // error.
        assertEquals(0, r.query(CaptureProvider.buildAbsoluteUri(secret), null, null, null, null).getCount());
        try {
            // The path from the external files dir to the internal file must climb out with ..
            // segments, and the provider must refuse it with FileNotFoundException.
            r.openInputStream(Uri.parse("content://cc.mibevo.dashforge.files/"
                    + app.getExternalFilesDir(null).toPath().relativize(secret.toPath())));
            org.junit.Assert.fail("escaped the storage roots");
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    /** LogWriter's header and DatalogWriter's rows read back by LogFile: the columns, units, values,
     *  empty fields for missing values, and the .csv twin. */
    @Test
    public void aWrittenLogReadsBack() throws Exception {
        // A separate writer, not the link's, started with the preamble MS3 test.
        LogWriter w = new LogWriter();
        Robolectric.setupContentProvider(NoMediaStore.class, "media");
        assertTrue(w.start(app, new File(app.getExternalFilesDir(null), "logs"), "MS3 test"));
        String name = LogWriter.currentLogName;
        double[] values = new double[w.channels.length];
        java.util.Arrays.fill(values, 12.5);
        // Rows go straight onto the writer thread's queue: time 0.5, every channel 12.5, then 20.0
        // and 150.0, the first of which reads back as gpsspeed.
        w.writerThread.queue.put(new unnamed.CurveFit(0.5, values, 20.0, 150.0));
        values = values.clone();
        // Second row: time 1.25, with the first channel and both extra values NaN, to test empty
        // fields.
        values[0] = Double.NaN;
        w.writerThread.queue.put(new unnamed.CurveFit(1.25, values, Double.NaN, Double.NaN));
        // The files are read back once stop returns.
        w.stop();
        File msl = new File(w.logDir, name);
        java.util.List<String> lines = Files.readAllLines(msl.toPath());
        assertEquals("MS3 test", lines.get(0));
        String[] names = lines.get(1).split("\t", -1), units = lines.get(2).split("\t", -1);
        assertEquals(names.length, units.length);
        assertEquals("Time", names[0]);
        assertEquals("s", units[0]);
        // Time, then the channels, then seven trailing GPS and lap columns, so channels + 8 names
        // in all.
        assertEquals(w.channels.length + 8, names.length);
        assertEquals("gpsspeed\tgpsage\tlat\tlon\tlongg\tlatg\tlap",
                String.join("\t", java.util.Arrays.copyOfRange(names, names.length - 7, names.length)));
        assertEquals(names.length, lines.get(4).split("\t", -1).length);   // a row without a fix keeps every column

        // Reads the .msl back, with null as the second argument.
        LogFile log = LogFile.parse2(new java.io.FileInputStream(msl), null);
        assertEquals("MS3 test", log.preamble);
        assertEquals(2, log.rowCount);
        float[] time = log.getColumnData("Time"), first = log.getColumnData(names[1]), speed = log.getColumnData("gpsspeed");
        assertEquals(0.5f, time[0], 1e-6);
        assertEquals(1.25f, time[1], 1e-6);
        assertEquals(12.5f, first[0], 1e-6);
        // The NaN written for the first channel reads back as NaN.
        assertTrue(Float.isNaN(first[1]));
        assertEquals(20.0f, speed[0], 1e-6);
        assertTrue(Float.isNaN(speed[1]));
        assertEquals(null, log.getColumnData("lat"));   // never filled: left out
        // The .csv twin has the same name with .csv in place of .msl, and its header joins name
        // and unit, e.g. Time(s).
        java.util.List<String> csv = Files.readAllLines(new File(w.logDir, name.replace(".msl", ".csv")).toPath());
        assertEquals("Time(s)", csv.get(0).split(",")[0]);
        assertEquals(lines.get(3).replace('\t', ','), csv.get(1));
    }

    /** The reader's rules: preamble, quoted comma header, unit row or none, skipped lines, short rows,
     *  the time line kept rising, speed units, and a file with no Time column refused. */
    @Test
    public void logReadingRules() throws Exception {
        // Quoted preamble, quoted comma header and unit row come before the data. The quoted
        // comment, the MARK line and the blank line are skipped, and 1,2000 is a short row. 1.2
        // falls 0.3 s back from 1.5 and is dropped, and 0.2 is a restart far back in time.
        LogFile log = parse("\"My ECU\"\r\n\"Time\",\"rpm\",\"vss\",\"empty\"\r\ns,RPM,km/h,\r\n"
                + "0,1000,36,\r\n\"comment\"\r\nMARK 1\r\n\r\n1,2000\r\n1.5,2100,72,\r\n1.2,9,9,\r\n0.2,3000,0,\r\n");
        assertEquals("My ECU", log.preamble);
        assertEquals(4, log.rowCount);            // the row 0.3 s back in time is dropped
        assertEquals(3, ((String[]) log.columnNames).length);   // "empty" never holds a number
        assertEquals("RPM", ((String[]) log.columnUnits)[1]);
        assertEquals("m/s", ((String[]) log.columnUnits)[2]);
        float[] t = log.getColumnData("Time"), vss = log.getColumnData("vss");
        // 36 km/h / 3.6 = 10 m/s, and the unit is turned into m/s.
        assertEquals(10.0f, vss[0], 1e-4);        // 36 km/h
        assertTrue(Float.isNaN(vss[1]));          // a short row is padded
        // Rows kept are 0, 1 and 1.5, then the restart at 0.2, laid after 1.5 as 1.6; its rpm of
        // 3000 sits in row 3.
        assertEquals(1.6f, t[3], 1e-4);           // a restart far back in time is laid after the last row
        assertEquals(3000f, log.getColumnData("rpm")[3], 0);

        // Tab-separated with no unit row: the line after the header is read as data.
        LogFile noUnits = parse("Time\trpm\n0\t800\n1\t900\n");
        assertEquals(2, noUnits.rowCount);
        assertEquals(800f, noUnits.getColumnData("rpm")[0], 0);
        try {
            // No Time column, so parsing must throw.
            parse("rpm,map\n1,2\n");
            org.junit.Assert.fail("a log without a Time column was read");
        } catch (Exception expected) {
        }
    }

    /**
     * ISO-8859-1 turns each char into one byte; null is passed as the second argument, as in the
     * file tests.
     */
    static LogFile parse(String text) {
        return LogFile.parse2(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), null);
    }
}
