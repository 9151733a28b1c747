/*
 * A single Runnable that carries many unrelated background jobs, with kind choosing the job and
 * the six Object fields reused as differently typed arguments for each one. The jobs include
 * saving a language file, loading two tables for comparison, filtering a search index into
 * buttons, checking an INI extracted from an ECU image, summarising a file import, saving a best
 * lap, burning or verifying pages, billing, appending a file record to a diagnostic bundle,
 * linking a subscription, and replaying an autotune log. Most jobs return their outcome by posting
 * to a handler, a UI thread, or a callback, instead of returning it directly. The constructors
 * differ only in how their arguments map onto the fields, so the constructor a caller picks
 * decides which field holds which value, and run casts each field to match.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.mibevo.dashforge.CompareActivity;
import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.FileInActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.TuneReportTask;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.json.JSONObject;

public final class BackgroundTask2 implements Runnable {
    public final int kind;
    public final Object detail;
    public final Object payload;
    public final Object context;
    public final Object extra;
    public final Object owner;

    /**
     * Used for the best-lap job (kind 5): the tracker goes into owner, the track name into
     * payload, the lap into extra, and the label into detail.
     */
    public BackgroundTask2(LapTimer2 tracker, Context context, String track, SampleBuffer lap, String label) {
        this.kind = 5;
        this.owner = tracker;
        this.context = context;
        this.payload = track;
        this.extra = lap;
        this.detail = label;
    }

    // kind selects which of the bundled background jobs this instance runs
    @Override
    public final void run() {
        int kind = this.kind;
        switch (kind) {
            // Fetches the language file named after the entry title and parses it. The raw text is
            // stored under the lang folder only when parsing succeeds. Text, parse result and
            // saved flag are always posted to LocaleManager.handler, even when nothing was saved.
            case 0: {
                Context context = (Context) this.context;
                LabelInfo entry = (LabelInfo) this.payload;
                String text = LocaleManager.fetchLanguageFile(entry.title + ".dfl");
                Object parsed = text != null ? LocaleManager.parseLanguageFile(text, entry.title) : null;
                boolean saved;
                if (parsed != null) {
                    try {
                        File filesDir = context.getFilesDir();
                        File dir = new File(filesDir, "lang");
                        // A missing folder that cannot be created counts as not saved, without
                        // throwing.
                        if (!dir.isDirectory() && !dir.mkdirs()) {
                            saved = false;
                        } else {
                            SyncUtil.writeBytes(LocaleManager.languageFile(context, entry.title), text.getBytes("UTF-8"));
                            saved = true;
                        }
                    } catch (Throwable e) {
                        DiagnosticLog.log("LANG", "save failed: ".concat(e.getClass().getSimpleName()));
                        saved = false;
                    }
                } else {
                    saved = false;
                }
                LocaleManager.handler.post(new ActionTask(0, this, text, parsed, saved));
                return;
            }
            // Loads the left table from the path in payload and the right table from the path in
            // context.
            case 1: {
                String leftPath = (String) this.payload;
                int mode = CompareActivity.mode;
                TableData left = null;
                if (leftPath != null) {
                    File file = new File(leftPath);
                    LruCache2 config = TableFiles.fileCache;
                    FileReader reader = null;
                    try {
                        reader = new FileReader(file);
                        left = TableFiles.readTable(reader);
                    } catch (Throwable e) {
                        left = null;
                    }
                    // The reader is closed whether or not reading threw, and any error from
                    // closing is ignored.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Throwable e) {}
                    }
                }
                // A null path or an unreadable file gives an empty TableData, so the comparison
                // screen always gets two tables.
                TableData leftData = left == null ? new TableData() : left;
                String rightPath = (String) this.context;
                Object right = null;
                if (rightPath != null) {
                    File file = new File(rightPath);
                    LruCache2 config = TableFiles.fileCache;
                    FileReader reader = null;
                    try {
                        reader = new FileReader(file);
                        right = TableFiles.readTable(reader);
                    } catch (Throwable e) {
                        right = null;
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Throwable e) {}
                    }
                }
                Object rightData = right == null ? new TableData() : right;
                ((CompareActivity) this.owner).runOnUiThread(new TaskRunnable(4, this, leftData, rightData, false));
                return;
            }
            // Rebuilds the search results. The list is cleared first, entries matching the typed
            // text are collected, and one button is added per entry, up to 60.
            case 2: {
                MenuController panel = (MenuController) this.owner;
                DashActivity activity = panel.activity;
                ViewGroup results = (LinearLayout) this.payload;
                results.removeAllViews();
                PairedList index = (PairedList) this.context;
                EditText input = (EditText) this.detail;
                String query = input.getText().toString();
                ArrayList<ActionTarget> matches = new ArrayList<>();
                List<ActionTarget> shown = matches;
                ArrayList<ActionTarget> others = new ArrayList<>();
                // The query is trimmed and normalised with the same normalizeKey used on entry
                // names, so the two compare alike; an empty needle skips matching and leaves no
                // results.
                String needle = SyncUtil.normalizeKey(query.trim());
                if (!needle.isEmpty()) {
                    HashSet<String> aliases = new HashSet<>();
                    ArrayList groups = index.primary;
                    // Keyword groups in index.primary line up by position with alias lists in
                    // index.secondary. A group matches when any keyword starts with the needle, or
                    // contains it once the needle is longer than 2 characters: "ig" matches
                    // "ignition" but not "rig", while "ign" also matches "align".
                    for (int i = 0; i < groups.size(); i++) {
                        for (String keyword : (String[]) groups.get(i)) {
                            if (keyword.startsWith(needle) || needle.length() > 2 && keyword.contains(needle)) {
                                aliases.addAll((Collection) index.secondary.get(i));
                                // A group's aliases are added once on its first matching keyword,
                                // so the remaining keywords in that group are skipped.
                                break;
                            }
                        }
                    }
                    int size = index.size();
                    int i = 0;
                    while (i < size) {
                        ActionTarget entry = (ActionTarget) index.get(i);
                        i++;
                        String key = SyncUtil.normalizeKey(SyncUtil.cleanName(entry.name));
                        String title = SyncUtil.normalizeKey(entry.path);
                        // An entry hits if its name or description contains the needle, or its
                        // path does once the needle has at least 3 characters; the alias loop
                        // below can also set a hit.
                        boolean hit = key.contains(needle)
                                || SyncUtil.normalizeKey(entry.description).contains(needle)
                                || (needle.length() >= 3 && title.contains(needle));
                        for (String alias : aliases) {
                            if (key.startsWith(alias) || title.contains(alias)) {
                                hit = true;
                            }
                        }
                        if (hit) {
                            // Entries whose name starts with the needle come first, and other hits
                            // follow after addAll, each group in index order.
                            if (key.startsWith(needle)) {
                                matches.add(entry);
                            } else {
                                others.add(entry);
                            }
                        }
                    }
                    matches.addAll(others);
                    // Only the first 60 hits are shown, through a subList view of the same list.
                    if (matches.size() > 60) {
                        shown = matches.subList(0, 60);
                    }
                }
                // The "no results" label appears only when the user typed non-blank text, so a
                // blank query shows an empty panel.
                if (shown.isEmpty() && input.getText().toString().trim().length() > 0) {
                    results.addView(panel.createLabel(TuneUtil.getStringOrFallback(activity, 2154)));
                }
                for (ActionTarget entry : shown) {
                    Button button = new Button(activity);
                    button.setAllCaps(false);
                    button.setGravity(8388627);
                    button.setTextSize(15.0F);
                    button.setTextColor(-1512723);
                    button.setBackgroundColor(-14999514);
                    button.setText(SyncUtil.cleanName(entry.name) + "\n" + entry.path);
                    // Each button's ClickHandler (code 4) carries its own entry, so a click acts
                    // on that entry.
                    button.setOnClickListener(new ClickHandler(4, this, entry));
                    results.addView(button);
                }
                return;
            }
            // Extracts the INI from the image bytes in payload and reads its signature from at
            // most the first 65536 bytes, decoded as ISO-8859-1 so every byte maps to one
            // character. The signature must match the expected one in context.
            case 3: {
                byte[] ini = null;
                String iniName = null;
                String problem;
                try {
                    ini = FatIniExtractor.extractIniFromImage((byte[]) this.payload);
                    int min = Math.min(ini.length, 65536);
                    Charset charset = StandardCharsets.ISO_8859_1;
                    String head = new String(ini, 0, min, charset);
                    Matcher matcher = FatIniExtractor.SIGNATURE_PATTERN.matcher(head);
                    String signature;
                    if (matcher.find()) {
                        signature = matcher.group(1).trim();
                    } else {
                        signature = null;
                    }
                    if (signature == null) {
                        problem = "no signature in the ECU's INI";
                    } else if (!TuneUtil.matchesSignature(signature, (String) this.context)) {
                        problem = "the ECU's INI is for ".concat(signature);
                    } else {
                        String fileName = TuneUtil.findIniName(signature);
                        // The stored name is "rusefi_" plus the known INI name up to its first
                        // '.', with characters outside letters, digits, '_' and '-' replaced by
                        // '_'. If no known name is found, it is "rusefi_ecu.ini"; for example, "my
                        // ecu.v2.ini" becomes "rusefi_my_ecu.ini".
                        iniName = new StringBuilder("rusefi_")
                                .append(fileName == null ? "ecu"
                                : fileName.substring(0, fileName.indexOf(46)).replaceAll("[^A-Za-z0-9_-]", "_"))
                                .append(".ini").toString();
                        problem = null;
                    }
                } catch (Throwable e) {
                    // Any failure, including extraction, becomes the problem text, using its
                    // message or, if there is none, the throwable's own string.
                    if (e.getMessage() == null) {
                        problem = e.toString();
                    } else {
                        problem = e.getMessage();
                    }
                }
                // The success log reads ini.length only when problem is null, which happens only
                // after extraction and the signature checks passed.
                DiagnosticLog.log("SETUP",
                        problem == null ? Utils.appendIntAndBuild(Utils.startBuilder("ECU INI: ", iniName, ", "), ini.length, " bytes")
                        : "ECU INI not usable: ".concat(problem));
                ((Handler) this.extra).post(new ActionTask2(this, problem, iniName, ini, 2));
                return;
            }
            // Closes the progress dialog and ignores errors from doing so. The summary is shown
            // only while the activity is neither finishing nor destroyed, so a closed screen gets
            // no dialog.
            case 4: {
                Dialog progress = ((FileInActivity) ((BackgroundTask4) this.owner).payload).progressDialog;
                if (progress != null) {
                    try {
                        progress.dismiss();
                    } catch (Throwable e) {}
                }
                if (!((FileInActivity) ((BackgroundTask4) this.owner).payload).isFinishing()
                        && !((FileInActivity) ((BackgroundTask4) this.owner).payload).isDestroyed()) {
                    FileInActivity activity = (FileInActivity) ((BackgroundTask4) this.owner).payload;
                    ArrayList imported = (ArrayList) this.payload;
                    ArrayList ignored = (ArrayList) this.context;
                    ArrayList skipped = (ArrayList) this.extra;
                    ArrayList failed = (ArrayList) this.detail;
                    StringBuilder notes = new StringBuilder();
                    // Notes are built in a fixed order, failed then skipped then ignored, with
                    // each block wrapped in blank lines.
                    if (!failed.isEmpty()) {
                        notes.append('\n');
                        notes.append(TuneUtil.formatText(activity, 1586, FileInActivity.joinNames(failed)));
                        notes.append('\n');
                    }
                    if (!skipped.isEmpty()) {
                        notes.append('\n');
                        notes.append(TuneUtil.formatText(activity, 1587, FileInActivity.joinNames(skipped)));
                        notes.append('\n');
                    }
                    if (!ignored.isEmpty()) {
                        notes.append('\n');
                        notes.append(TuneUtil.formatText(activity, 1588, FileInActivity.joinNames(ignored)));
                        notes.append('\n');
                    }
                    // When nothing was imported, the dialog shows only the notes, and its dismiss
                    // handler (code 1) runs when it closes.
                    if (imported.isEmpty()) {
                        new AlertDialog.Builder(activity).setTitle(TuneUtil.getStringOrFallback(activity, 1589))
                                .setMessage(notes.toString().trim())
                                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null)
                                .setOnDismissListener(new DismissHandler(1, activity)).show();
                    } else {
                        boolean noNotes = notes.length() == 0;
                        // A single kind-1 item with no notes gets a three-choice dialog. The
                        // shared handled array lets the dismiss listener see whether a button
                        // already acted.
                        if (noNotes && imported.size() == 1 && ((FileAttachment) imported.get(0)).kind == 1) {
                            FileAttachment item = (FileAttachment) imported.get(0);
                            boolean[] handled = {false};
                            new AlertDialog.Builder(activity)
                                    .setTitle(TuneUtil.formatText(activity, 1592, item.title, activity.targetName()))
                                    .setMessage(TuneUtil.getStringOrFallback(activity, 1593))
                                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 1594),
                                            new FileImportClickListener(activity, handled, item, 1))
                                    .setNeutralButton(TuneUtil.getStringOrFallback(activity, 1595),
                                            new FileImportClickListener(activity, handled, item, 0))
                                    .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                                    .setOnDismissListener(new FinishOnDismissListener(activity, handled, 1))
                                    .show();
                        } else if (noNotes && imported.size() == 1 && ((FileAttachment) imported.get(0)).kind == 101) {
                            // A single kind-101 item with no notes is imported straight from its
                            // uri, without a dialog.
                            ImportHelper.importUri(activity, ((FileAttachment) imported.get(0)).uri, true,
                                    new TaskRunnable3(21, activity));
                        } else {
                            // Otherwise each item is listed as a bullet, its title, and an arrow
                            // pointing the reading direction (left under right-to-left), followed
                            // by its status text.
                            StringBuilder lines = new StringBuilder();
                            int size = imported.size();
                            int i = 0;
                            while (i < size) {
                                FileAttachment item = (FileAttachment) imported.get(i);
                                i++;
                                lines.append("\u2022 ");
                                lines.append(item.title);
                                lines.append(LocaleManager.rtl ? " \u2190 " : " \u2192 ");
                                int status = item.kind;
                                // Maps status to a string id: 1 uses 1581, 2 uses 1580, 3 uses
                                // 1582, 4 uses 1583, 100 uses 1584, and 101 uses 1585. Any other
                                // kind adds nothing after the arrow.
                                lines.append(status != 1
                                        ? status != 2
                                        ? status != 3
                                        ? status != 4
                                        ? status != 100
                                        ? status != 101 ? "" : TuneUtil.getStringOrFallback(activity, 1585)
                                        : TuneUtil.getStringOrFallback(activity, 1584)
                                        : TuneUtil.getStringOrFallback(activity, 1583)
                                        : TuneUtil.getStringOrFallback(activity, 1582)
                                        : TuneUtil.getStringOrFallback(activity, 1580)
                                        : TuneUtil.getStringOrFallback(activity, 1581));
                                lines.append('\n');
                            }
                            // The notes follow the item list in the same message, which is then
                            // trimmed.
                            StringBuilder message = lines.append(notes);
                            boolean[] handled = {false};
                            new AlertDialog.Builder(activity)
                                    .setTitle(TuneUtil.formatText(activity, 1590, activity.targetName()))
                                    .setMessage(message.toString().trim())
                                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 1591),
                                            new DialogButtonListener(activity, handled, imported, 9))
                                    .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                                    .setOnDismissListener(new FinishOnDismissListener(activity, handled, 0))
                                    .show();
                        }
                    }
                }
                return;
            }
            // Saves the lap as the best lap for the track only if it has a positive lastTime and
            // at least 2 samples, and beats the stored best. A stored best of 62000 stops a new
            // lap of 62000 or more; a stored best that is zero or missing never blocks the save.
            case 5: {
                Context context = (Context) this.context;
                String track = (String) this.payload;
                SampleBuffer lap = (SampleBuffer) this.extra;
                if (lap.lastTime > 0L && lap.size >= 2) {
                    SampleBuffer best = LapStorage.loadBestLap(context, track);
                    if (best != null) {
                        long bestTime = best.lastTime;
                        if (bestTime > 0L && bestTime <= lap.lastTime) {
                            return;
                        }
                    }
                    try {
                        File dir = LapStorage.getSubDir(context, "best");
                        String name = track + ".json.gz";
                        // The lap is stored as a gzipped JSON string at best/<track>.json.gz,
                        // replacing the earlier file.
                        InstallIds.writeFile(new File(dir, name), LapStorage.gzipString(new String(LapStorage.toJsonBytes(lap), "UTF-8")));
                    } catch (Throwable e) {
                        // A failed save is logged and returns early, so the handler post below
                        // runs only after a successful write.
                        Utils.logError(e, new StringBuilder("best lap save failed: "), "LAP");
                        return;
                    }
                    ((LapTimer2) this.owner).mainHandler.post(new TaskRunnable3(28, this));
                }
                return;
            }
            // Burns the pages listed in items. Status text goes to the TextView in extra, and a
            // CrankingSettingsHolder (code 16) is the completion callback.
            case 6: {
                Activity activity = (Activity) this.detail;
                EcuConfig link = (EcuConfig) this.payload;
                ArrayList items = (ArrayList) this.context;
                TextView status = (TextView) this.extra;
                BurnHelper.burnPages(activity, link, items, status, (TuneMode) this.owner,
                        new CrankingSettingsHolder(status, activity, null, 16));
                return;
            }
            case 7:
                // Runs StepCallback step 0 once billing is connected; step 1 is passed as the
                // second callback.
                BillingHelper.whenConnected((Activity) this.detail, new StepCallback(this, 0), new StepCallback(this, 1));
                return;
            // Checks run in order: burning must be allowed for TUNE mode, then the record in extra
            // must be valid. Each failed check sends its own message to sink and stops there.
            case 8: {
                ResultHandler sink = (ResultHandler) this.context;
                Activity activity = (Activity) this.detail;
                EcuConfig link = (EcuConfig) this.payload;
                TuneMode feature = TuneMode.TUNE;
                if (!BurnHelper.isBurnAllowed(activity, link, feature)) {
                    sink.showError(BurnHelper.burnStatusText(activity, link, feature));
                } else if (!TornRespace.isRecordValid((TuneStatusPanel) this.extra)) {
                    sink.showError(TuneUtil.getStringOrFallback(activity, 3749));
                } else {
                    TuneStatusPanel image = (TuneStatusPanel) this.extra;
                    List tables = (List) this.owner;
                    long timeout = BurnHelper.lastReadMillis;
                    // Verification starts at chunk 0, and ThresholdTracker gets the value of
                    // BurnHelper.lastReadMillis read at this moment.
                    TornRespace.verifyChunksFrom(activity, link, feature, image, tables, true, 0,
                            new ThresholdTracker(sink, activity, image, link, true, null, timeout));
                }
                return;
            }
            case 9: {
                String note = (String) this.detail;
                DisplayLog bundle = (DisplayLog) this.owner;
                // Builds one line for files.txt: the redacted name, the byte count and SHA-256 (or
                // "?" when there is no data), the text in extra, and the redacted note when one is
                // present.
                StringBuilder builder = new StringBuilder().append(DisplayLog.redact((String) this.payload)).append(" \u00b7 ");
                byte[] data = (byte[]) this.context;
                bundle.append("files.txt",
                        builder.append(data == null ? "?" : data.length + " bytes \u00b7 sha256 " + TuneUtils.sha256Hex(32, data))
                        .append(" \u00b7 ").append((String) this.extra)
                        .append(note != null && !note.isEmpty() ? " \u00b7 " + DisplayLog.redact(note) : "")
                        .append("\n").toString());
                return;
            }
            case 10: {
                // Builds the link request: a trimmed code (empty when null), the install id, a
                // label, and "replace" only when given. JSON errors are ignored, so a failed put
                // leaves that key out.
                JSONObject request = new JSONObject();
                try {
                    String code = (String) this.payload;
                    request.put("code", code == null ? "" : code.trim());
                    request.put("installId", InstallIds.get((Context) this.context));
                    request.put("label", (String) this.extra);
                    String replace = (String) this.detail;
                    if (replace != null) {
                        request.put("replace", replace);
                    }
                } catch (Exception e) {}
                ApiResult response = SubscriptionManager.request((Context) this.context, "POST", "/v1/link", request, false);
                if (response.isSuccess()) {
                    JSONObject subscription = response.body.optJSONObject("subscription");
                    JSONObject device = response.body.optJSONObject("device");
                    // Token and subscription fields are saved under SubscriptionManager.lock.
                    // Missing objects or keys fall back to empty strings or zero, and the device
                    // label falls back to the label that was sent.
                    synchronized (SubscriptionManager.lock) {
                        Context context = (Context) this.context;
                        String token = response.body.optString("token", null);
                        long expires = response.body.optLong("exp", 0L);
                        String status = subscription != null ? subscription.optString("status", "") : "";
                        String source = subscription != null ? subscription.optString("source", "") : "";
                        String plan = subscription != null ? subscription.optString("plan", "") : "";
                        String deviceId;
                        if (device != null) {
                            deviceId = device.optString("id", "");
                        } else {
                            deviceId = "";
                        }
                        String label;
                        if (device != null) {
                            label = device.optString("label", (String) this.extra);
                        } else {
                            label = (String) this.extra;
                        }
                        long periodEnd;
                        if (subscription != null) {
                            periodEnd = subscription.optLong("periodEnd", 0L);
                        } else {
                            periodEnd = 0L;
                        }
                        SubscriptionManager.saveToken(context,
                                new LicenseToken(token, expires, status, source, plan, deviceId, label, periodEnd, "", false));
                        SubscriptionManager.updateFromResponse((Context) this.context, response.body);
                    }
                    ((Context) this.context).getSharedPreferences("track", Context.MODE_PRIVATE).edit().clear().apply();
                    DiagnosticLog.log("TRACK", "linked");
                }
                // The response is posted to the callback on success and on failure.
                SubscriptionManager.postResult((ResponseCallback) this.owner, response);
                return;
            }
            default: {
                // Replays the autotune log unless it was already cancelled. The VerificationCheck
                // collects blocked cells into a synchronized set and messages into a list.
                VeAutoTuneActivity activity = (VeAutoTuneActivity) this.owner;
                AtomicBoolean cancelled = (AtomicBoolean) this.payload;
                ArrayList messages = new ArrayList<>();
                Set cells = Collections.synchronizedSet(new HashSet<>());
                LogSummary result = null;
                try {
                    if (!cancelled.get()) {
                        result = ((TuneController) this.context).replayLog(new VerificationCheck(this, cells, messages, 0), cancelled);
                    }
                } catch (Throwable e) {
                    // A replay error becomes a user message and a log line, and result stays null.
                    messages.add(TuneUtil.formatText(activity, 381, DiagnosticLog.describeError(activity, e)));
                    DiagnosticLog.log("AUTOTUNE", "log mode: " + e);
                }
                if (result != null) {
                    // Blocked cells are copied into a plain HashSet before the report is posted to
                    // the activity's handler.
                    result.blocked = new HashSet(cells);
                }
                activity.uiHandler.post(new TuneReportTask(this, result, messages));
                return;
            }
        }
    }

    /**
     * Sets each field in order from its same-named argument.
     */
    public BackgroundTask2(Object owner, Serializable payload, Serializable context, Object extra, Object detail, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.context = context;
        this.extra = extra;
        this.detail = detail;
    }

    /**
     * Stores the dialog in extra and leaves the other arguments in their named fields.
     */
    public BackgroundTask2(Object owner, Object payload, Object context, Object detail, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.context = context;
        this.detail = detail;
        this.extra = dialog;
    }

    /**
     * Same mapping as the constructor above, with owner as the last Object argument.
     */
    public BackgroundTask2(Object payload, Object context, Object extra, Object detail, Object owner, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.context = context;
        this.extra = extra;
        this.detail = detail;
        this.owner = owner;
    }

    /**
     * Stores the activity in detail, which is where kinds 6, 7 and 8 read it.
     */
    public BackgroundTask2(Activity activity, Object payload, Object context, Object extra, Object owner, int kind) {
        this.kind = kind;
        this.detail = activity;
        this.payload = payload;
        this.context = context;
        this.extra = extra;
        this.owner = owner;
    }
}
