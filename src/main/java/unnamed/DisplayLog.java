/*
 * Keeps one setup session's diagnostic files in its own folder and writes log lines, test results
 * and reports there. log, postOnce, recordResult and writeDefinitionReport build text and hand the
 * writing to DiagnosticLog.post as tasks, while writeFile and appendFile write directly and
 * swallow errors. Log lines have MAC and private LAN addresses masked first. current names the
 * session whose folder pruneSessions keeps, and two sets guarded by the instance lock track
 * one-time posts and tests with a result.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import cc.mibevo.dashforge.SetupActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A setup session log: timestamped lines and reports written to files in a session folder
 * under the app's "setup" directory.
 */
public final class DisplayLog {
    /**
     * pruneSessions never deletes the folder of this session; when it is null, no folder is
     * protected.
     */
    public static DisplayLog current;

    public static final HashSet<String> knownTags = new HashSet<>(
            Arrays.asList("LINK", "USB", "BT", "MS1", "VERIFY",
                    "ONBOARD", "SETUP", "DEV", "MEM", "CRASH"));

    // MAC addresses and private LAN addresses are masked before a line is written.
    public static final Pattern macPattern = Pattern.compile("\\b([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})\\b");
    /**
     * Matches 10.x.x.x, 192.168.x.x and 172.16–31.x.x; redact turns each match into LAN-IP.
     */
    public static final Pattern lanPattern = Pattern.compile(
            "\\b(10\\.\\d{1,3}|192\\.168|172\\.(1[6-9]|2\\d|3[01]))\\.\\d{1,3}\\.\\d{1,3}\\b");

    public int eventCount;
    public CallbackHub logListener;
    /**
     * Keys postOnce has already posted; read and changed only under this instance's lock.
     */
    public final HashSet<String> dispatchedKeys = new HashSet<>();
    /**
     * Tests that have a result; recordResult adds to it and reportUnrun reads it, both under the
     * same lock.
     */
    public final HashSet<String> runTests = new HashSet<>();
    public final File dir;
    public final long startMillis;

    public DisplayLog(File dir) {
        this.dir = dir;
        System.currentTimeMillis();
        // Uses elapsed realtime, so the seconds offset in log lines doesn't jump if the wall clock
        // changes.
        startMillis = SystemClock.elapsedRealtime();
    }

    /** Replaces the named file in the session folder with the given text. */
    public static void writeFile(DisplayLog log, String file, String s) {
        try {
            // Opening with append false truncates any earlier content.
            Writer w = new FileWriter(new File(log.dir, file), false);
            w.write(s);
            w.close();
        } catch (Throwable ex) { /* diagnostic only */ }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteRecursive(File f) {
        File[] kids = f.listFiles();
        // Children go first because a folder must be empty to be deleted; listFiles returns null
        // for a plain file, which ends the recursion.
        if (kids != null) for (File c : kids) deleteRecursive(c);
        f.delete();
    }

    /**
     * Deletes old session folders: all but the newest three, and finished ones older than a day.
     * The folder of the current session is kept.
     */
    public static void pruneSessions(SetupActivity activity) {
        File[] files = setupDir(activity).listFiles();
        if (files != null) {
            ArrayList<File> sessions = new ArrayList<>();
            for (File file : files) {
                // Only names of 8 digits, an underscore and 6 digits count as sessions, so other
                // entries in the setup folder are left alone.
                if (file.isDirectory() && file.getName().matches("\\d{8}_\\d{6}")) {
                    sessions.add(file);
                }
            }
            // With fixed-width digit names, name order is numeric order, so indices below size - 3
            // are all but the last three.
            Collections.sort(sessions);
            long now = System.currentTimeMillis();
            for (int i = 0; i < sessions.size(); i++) {
                File session = sessions.get(i);
                DisplayLog active = current;
                if (active == null || !session.equals(active.dir)) {
                    File done = new File(session, "done.txt");
                    // Example: with 5 sessions, indices 0 and 1 are deleted; 2 to 4 go only if
                    // done.txt exists and was last changed more than 86,400,000 ms ago.
                    if (i < sessions.size() - 3 || done.exists() && now - done.lastModified() > 86400000L) {
                        deleteRecursive(session);
                    }
                }
            }
        }
    }

    public static String redact(String line) {
        if (line == null) return "";
        Matcher m = macPattern.matcher(line);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String mac = m.group();
            // Keeps the last two octets: substring(12) of the 17-character match, so
            // AA-BB-CC-DD-EE-FF becomes xx:xx:xx:xx:EE:FF.
            m.appendReplacement(sb, "xx:xx:xx:xx:" + mac.substring(12).replace('-', ':'));
        }
        m.appendTail(sb);
        // LAN addresses are replaced after MAC masking, on the already masked text.
        return lanPattern.matcher(sb.toString()).replaceAll("LAN-IP");
    }

    public static File setupDir(Context c) {
        File d = new File(c.getFilesDir(), "setup");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public final void append(String file, String s) { appendFile(file, s); }

    public final void appendFile(String file, String s) {
        try {
            // Append mode creates the file if it is missing.
            Writer w = new FileWriter(new File(dir, file), true);
            w.write(s);
            w.close();
        } catch (Throwable ex) { /* diagnostic only */ }
    }

    /** Posts the text once per key; later calls with the same key do nothing. */
    public final void postOnce(Context context, String key, String text) {
        synchronized (this) {
            // add returns false for a key already present, so the check and the marking happen
            // together under the lock; the post itself runs outside it.
            if (!dispatchedKeys.add(key)) {
                return;
            }
        }
        Context appContext = context.getApplicationContext();
        DiagnosticLog.post(new TaskRunnable(25, this, appContext, text, false));
    }

    /** Describes the connected ECU and its definition, then hands the report on to be written. */
    public final void writeDefinitionReport(Context context, String signature) {
        StringBuilder builder = new StringBuilder();
        builder.append("signature: ");
        builder.append(signature);
        builder.append("\nrelease: ");
        builder.append(TuneUtil.pendingName == null ? "(not read)" : TuneUtil.pendingName);
        builder.append("\nfamily: ");
        // The first matching check picks the family; ecuType 1, 2 and 3 get their own labels and
        // any other value falls to the last one.
        builder.append(TuneUtil.hasConfigNotRusefi() ? "Speeduino (little-endian)"
                : TuneUtil.hasConfig && TuneUtil.isTypeThree() ? "rusEFI (little-endian)"
                : TuneUtil.ecuType == 1 ? "MS2/Extra" : TuneUtil.ecuType == 2 ? "MS1"
                : TuneUtil.ecuType == 3 ? "rusEFI" : "MS3");
        builder.append(TuneUtil.hasFlag ? " \u00b7 user definition" : "");
        builder.append("\nrealtime block: ");
        builder.append(TuneUtil.getMaxSize());
        builder.append(" bytes \u00b7 read chunk ");
        builder.append(TuneUtil.getLimit());
        builder.append(" \u00b7 write chunk ");
        builder.append(TuneUtil.maxCellCount());
        builder.append('\n');
        // With no definition only "definition: none" is added, and the report is still posted with
        // a null name.
        LabeledValue lookup = SignatureVerifier.resolveDescriptor(context, signature);
        if (lookup.database != null) {
            builder.append("definition: ");
            builder.append(lookup.database.profileName);
            builder.append(SyncUtil.isUserPrefixed(lookup.database.profileName) ? " (from the user's INI)" : " (built in)");
            builder.append("\npages: ");
            builder.append(lookup.database.pageCount);
            builder.append(" \u00b7 sizes ");
            builder.append(Arrays.toString(lookup.database.pageSizes));
            builder.append("\nverified: ");
            ChecklistState status = VerifyRecords.buildStatus(context, signature);
            builder.append(status.countSatisfied() + "/3 passed");
            builder.append(status.acknowledged ? " (definition/converter changed since)" : "");
            builder.append('\n');
            String[] keys = VerifyRecords.probeKinds;
            // Lists the first three probe kinds, matching the "/3" in the count above.
            for (int i = 0; i < 3; i++) {
                String key = keys[i];
                EventRecord entry = status.itemStates.get(key);
                builder.append("  ");
                builder.append(VerifyRecords.probeTitle(key));
                builder.append(": ");
                builder.append(entry.type);
                builder.append(" \u00b7 ");
                builder.append(entry.action);
                builder.append('\n');
            }
        } else {
            builder.append("definition: none\n");
        }
        EcuConfig definition = lookup.database;
        String name = definition != null ? definition.profileName : null;
        DiagnosticLog.post(new DefinitionReportTask(this, builder, name, context));
    }

    public final void log(String line) {
        long ms = SystemClock.elapsedRealtime() - startMillis;
        // Each line holds the local month, day and time, the seconds since the session began to
        // one decimal, then the redacted text; 12.3 s gives "  +  12.3s  ".
        String s = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date())
                + String.format(Locale.US, "  +%6.1fs  ", ms / 1000.0) + redact(line) + "\n";
        DiagnosticLog.post(new LogFileWriter(this, s, 0));
    }

    /** Records every listed test that has no result yet as not run. */
    public final void reportUnrun(ArrayList list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String test = (String) list.get(i);
            boolean reported;
            synchronized (this) {
                // Read under the lock that recordResult holds while adding.
                reported = runTests.contains(test);
            }
            if (!reported) {
                // Goes through recordResult, so the test is then marked as having a result.
                recordResult(test, "not run: the display speed test wasn't run (Set up this ECU \u25b8 Test display speed)");
            }
        }
    }

    public final synchronized void recordResult(String test, String text) {
        // The test is marked before posting, so a later reportUnrun won't add a second, not-run
        // entry.
        runTests.add(test);
        String s = test + ": " + text;
        DiagnosticLog.post(new LogFileWriter(this, s, 1));
    }
}
