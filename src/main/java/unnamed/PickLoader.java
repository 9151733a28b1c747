package unnamed;

import cc.mibevo.dashforge.SetupActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// Reads the picked files on a background thread — expanding archives, classifying each entry by
// its bytes, then compiling and validating the settings — and hands the result back to the UI
// thread. All byte-level work is in ByteText.
public final class PickLoader implements Runnable {
    public final SetupActivity activity;
    public final ListReader source;
    public final DisplayLog logger;
    public final ArrayList seeds;    // names an inc may be filed under
    public final String primaryName;         // expected ini name
    public final String secondaryName;       // expected msq name
    public final LinkedHashMap targets; // incs keyed by name, handed to the compile
    public final byte[] defaultBytes;
    public final String tag, key;
    public final boolean installEnabled, allowUpgrade;

    public PickLoader(SetupActivity activity, ListReader source, DisplayLog logger, ArrayList seeds,
               String primaryName, String secondaryName, LinkedHashMap targets, byte[] defaultBytes,
               String tag, boolean installEnabled, boolean allowUpgrade, String key) {
        this.activity = activity; this.source = source; this.logger = logger;
        this.seeds = seeds; this.primaryName = primaryName; this.secondaryName = secondaryName;
        this.targets = targets;
        this.defaultBytes = defaultBytes; this.tag = tag; this.key = key;
        this.installEnabled = installEnabled; this.allowUpgrade = allowUpgrade;
    }

    @Override
    public void run() {
        final SetupActivity activity = this.activity;
        StageResult result = new StageResult();
        // This is the result's own map, so every put here lands in the result handed to the UI
        // thread.
        final LinkedHashMap companions = (LinkedHashMap) result.extras;   // incs of the pick being compiled, keyed by name
        final ArrayList report = result.steps;       // user-facing outcome of each entry

        try {
            // Phase 1 — expand. Every picked file is unwrapped into entries, each classified by
            // its content.
            ArrayList entries = new ArrayList();
            for (Iterator i = source.read().iterator(); i.hasNext(); ) {
                Object[] arg = (Object[]) i.next();
                final ArrayList notes = new ArrayList();
                String archiveName = (String) arg[0];
                byte[] archiveBytes = (byte[]) arg[1];

                final int archiveType = ByteText.detectKind(archiveBytes);
                // anything but an archive is refused above 4 MiB
                if (archiveType != 4 && archiveBytes.length > 4194304) {
                    report.add(TuneUtil.formatText(activity, 2885, archiveName, ByteText.formatSize(archiveBytes.length)));
                    if (logger != null) DiagnosticLog.post(
                            new BackgroundTask2(logger, archiveName, null, "too big", ByteText.formatSize(archiveBytes.length), 9));
                    continue;
                }
                ArrayList<BinaryMessage> found = ByteText.extractEntries(activity, archiveName, archiveBytes, archiveType, notes);

                // Only archives get a summary line, which also carries the unpack notes when there
                // are any.
                if (archiveType == 4) {
                    String unpacked = notes.isEmpty() ? "" : TuneUtil.formatText(activity, 2888, SetupActivity.joinNames(notes));
                    if (found.isEmpty()) {
                        report.add(TuneUtil.formatText(activity, 2886, archiveName, unpacked));
                    } else {
                        report.add(TuneUtil.formatText(activity, 2887, archiveName, SetupActivity.describeFiles(activity, found), unpacked));
                    }
                }
                entries.addAll(found);
                for (Iterator j = found.iterator(); j.hasNext(); ) {
                    BinaryMessage e = (BinaryMessage) j.next();
                    // Each entry of kind 0 gets its own line in the report.
                    if (e.size == 0) report.add(TuneUtil.formatText(activity, 2889, e.label));
                }
                // leave a trace of what came in
                DiagnosticLog.log("SETUP", "picked " + archiveName + " (" + archiveBytes.length + " bytes) → " + SetupActivity.fileTypeName(archiveType));
                if (logger != null) {
                    for (BinaryMessage e : found) {
                        String addr = (e.description.isEmpty()) ? e.label : e.label + " (in " + e.description + ")";
                        DiagnosticLog.post(
                                new BackgroundTask2(logger, addr, e.bytes, SetupActivity.fileTypeName(e.size), "", 9));
                    }
                }
            }

            // A copy, so names read from the ini below never change the seeds list.
            ArrayList names = new ArrayList(seeds);

            // Phase 2 — sort in one pass: the last ini and the last msq win, and each one they
            // replace is reported.
            BinaryMessage primary = null, secondary = null;
            for (Iterator i = entries.iterator(); i.hasNext(); ) {
                BinaryMessage e = (BinaryMessage) i.next();
                if (e.size == 2) {
                    if (primary != null) report.add(TuneUtil.formatText(activity, 2890,
                            primary.label, e.label));
                    primary = e;
                } else if (e.size == 1) {
                    if (secondary != null) report.add(TuneUtil.formatText(activity, 2890,
                            secondary.label, e.label));
                    secondary = e;
                }
            }

            // A file whose name differs from the expected one is reported, and still used.
            if (primary != null && primaryName != null && !primaryName.equals(primary.label)) {
                report.add(TuneUtil.formatText(activity, 2891, primary.label, primaryName));
            }
            if (secondary != null && secondaryName != null && !secondaryName.equals(secondary.label)) {
                report.add(TuneUtil.formatText(activity, 2891, secondary.label, secondaryName));
            }

            // The names the settings refer to; when none were handed in, they are read from the ini.
            if (primary != null && names.isEmpty()) {
                try {
                    // a failure here only costs the names, never the pick

                    names.addAll(JsonParser.includedNames(
                            ByteText.latin1String(primary.bytes.length, primary.bytes)));
                } catch (Throwable ignored) { }
            }

            // Phase 3 — file the incs under the names the settings use for them.
            final LinkedHashMap context = targets;   // this cycle's plus the new just compiled
            for (Iterator i = entries.iterator(); i.hasNext(); ) {
                BinaryMessage e = (BinaryMessage) i.next();
                if (e.size != 3) continue;
                // Read as Latin-1 so each byte maps to one char; getBytes("ISO-8859-1") when
                // keeping gives the same bytes back.
                String name = ByteText.latin1String(e.bytes.length, e.bytes);
                String key = ByteText.normalizeName(e.label);
                String match = null;
                for (int j = 0, n = names.size(); j < n; j++) {
                    String known = (String) names.get(j);
                    // Names are compared in normalized form but filed under the name as listed.
                    // Setting j to n stops at the first match.
                    if (ByteText.normalizeName(known).equals(key)) { match = known; j = n; }
                }
                if (match != null) {
                    companions.put(match, name);
                    context.put(match, name);
                } else if (names.isEmpty()) {
                    // there are no names to file it under
                    report.add(TuneUtil.formatText(activity, 2892, e.label));
                } else {
                    // Only one unmatched inc is held; a later one overwrites an earlier one.
                    result.unmatchedInc = e.label;
                    result.unmatchedIncBytes = e.bytes;
                }
            }

            // Phase 4 — compile the settings. Without an ini, the default one is compiled when
            // incs were filed.
            byte[] toCompile = (primary != null) ? primary.bytes
                    : (companions.isEmpty() ? null : defaultBytes);
            String compiledAs = (primary != null) ? primary.label : primaryName;
            if (toCompile != null) {
                // Remember what this compile was given.
                result.iniBytes = toCompile;
                result.summary = compiledAs;
                SettingsSummary def = ByteText.compileDefinition(activity, toCompile, compiledAs, tag, context);
                result.definition = def;
                // A non-null def.name is shown in place of the summary and blocks both install and
                // keeping the ini.
                if (def.name == null && installEnabled) {
                    try {
                        ByteText.installDefinition(activity, tag, def, compiledAs, toCompile, allowUpgrade, context);
                        result.passed = true;
                    } catch (Throwable ue) {
                        result.tip = TuneUtil.formatText(activity, 2893, DiagnosticLog.userMessageFor(ue));
                        DiagnosticLog.log("SETUP", "install failed: " + ue);
                    }
                }
                // Keep an ini that compiled, and every inc.
                if (def.name == null) ByteText.keepPick(activity, tag, "ini", compiledAs, toCompile);
                for (Iterator i = companions.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry e = (Map.Entry) i.next();
                    ByteText.keepPick(activity, tag, "inc:" + (String) e.getKey(), (String) e.getKey(), ((String) e.getValue()).getBytes("ISO-8859-1"));
                }
                if (logger != null) {
                    String sCompile = (def.name != null) ? def.name
                            : (def.summarize() + (result.passed ? " · installed" : (installEnabled ? "" : " · set aside")));
                    DiagnosticLog.post(new BackgroundTask2(logger, compiledAs, toCompile, "INI",
                                                             sCompile, 9));
                }
                if (logger != null && def.config != null) {
                    String summary = SetupActivity.joinNames((ArrayList) def.config.tertiary);
                    DiagnosticLog.post(new TaskRunnable(24, logger, "compile_notes.txt", summary, false));
                }
            }
            if (secondary != null) {
                result.msqBytes = secondary.bytes;
                result.hint = secondary.label;
                CrankingSettingsHolder config =
                		ByteText.checkTune(activity, secondary.label, tag, key, secondary.bytes);
                result.msqCheck = config;
                // Keep the msq when it checked out.
                if (config.primary == null)
                    ByteText.keepPick(activity, tag, "msq", secondary.label, secondary.bytes);
                if (logger != null)
                    DiagnosticLog.post(new BackgroundTask2(logger, secondary.label, secondary.bytes,
                            "MSQ", (String) config.primary != null ? (String) config.primary
                                    : ((SettingsProfile) config.tertiary).constants.size() + " settings" + ((String) config.secondary != null ? " · " + (String) config.secondary : ""), 9));
            }
        } catch (Throwable t) {
            // A failure stops the remaining phases, but whatever the result already holds is still
            // posted below.
            report.add(TuneUtil.formatText(activity, 2894, DiagnosticLog.userMessageFor(t)));
            DiagnosticLog.log("SETUP", "reading the pick failed: " + t);
        }
        // Always reached, so the UI thread gets a result even after a failure.
        activity.runOnUiThread(new DispatchTask2(7, this, result));
    }
}
