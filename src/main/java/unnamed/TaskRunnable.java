/*
 * Runs one of many small jobs picked by taskId. Each job reads its inputs from the untyped fields
 * owner, arg and extra and casts them to the types it expects, so a caller must fill them to match
 * the chosen id or the job fails with a ClassCastException. Jobs that read files, call the network
 * or run the HUD UDP send loop pass their results back through runOnUiThread, a Handler post or a
 * callback object. Jobs that build or change views work directly on the activity given as owner.
 * State is kept in those activities, services and controllers, not in this object.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.CaptureProvider;
import cc.mibevo.dashforge.CloudFilesActivity;
import cc.mibevo.dashforge.CompareActivity;
import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.LogViewerActivity;
import cc.mibevo.dashforge.SettingsViewerActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.StartViewActivity;
import cc.mibevo.dashforge.StartsActivity;

import java.io.File;
import java.io.FileReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    /**
     * Picks the branch in run(): ids 0 to 28 each have a case, and any other value runs the
     * default branch, which fills in the starts list.
     */
    public final int taskId;
    /**
     * The object the job acts on or reports to; its type depends on taskId.
     */
    public final Object owner;
    public final Object arg;
    public final Object extra;

    /**
     * The trailing boolean is neither stored nor read; only the four other values end up in the
     * fields.
     */
    public TaskRunnable(int taskId, Object owner, Object arg, Object extra, boolean ignored) {
        this.taskId = taskId;
        this.owner = owner;
        this.arg = arg;
        this.extra = extra;
    }

    /**
     * Fills the same four fields as the other constructor but takes the id last; arg, extra and
     * owner must still match the case that taskId selects.
     */
    public TaskRunnable(Object arg, Object extra, Object owner, int taskId) {
        this.taskId = taskId;
        this.arg = arg;
        this.extra = extra;
        this.owner = owner;
    }

    /**
     * Runs after a log load finishes: arg holds the parsed LogFile (null on failure), extra an
     * error text, and owner the LogLoadTask that started the load. It replaces the activity's
     * content with a toolbar, a chart and a playback bar, picks the series groups to show, and
     * then applies any window or panel state that was parked before the rebuild.
     */
    private void buildLogViewer() {
        String log = (String) this.extra;
        LogLoadTask postAction = (LogLoadTask) this.owner;
        LogViewerActivity activity = (LogViewerActivity) postAction.activity;
        // Ignore results of a load that has been superseded or outlived the activity
        if (activity.destroyed || postAction.token != activity.loadToken) {
            return;
        }
        // Cleared before the data checks, so a failed or too-short load also leaves viewing mode
        // when it falls back to the list.
        activity.viewingLog = false;

        LogFile data = (LogFile) this.arg;
        if (data == null) {
            // A null result shows a toast with the error text, with a leading space when there is
            // one, and returns to the log list.
            Toast.makeText(activity, TuneUtil.formatText(activity, 1779, log != null ? " ".concat(String.valueOf(log)) : ""), Toast.LENGTH_LONG).show();
            activity.showLogList();
            return;
        }

        int rowCount = data.rowCount;
        // A log with 0 or 1 rows is refused the same way; the row count is passed both as the
        // plural selector and as the format argument.
        if (rowCount < 2) {
            Toast.makeText(activity, TuneUtil.formatPlural(activity, 1780, rowCount, rowCount), Toast.LENGTH_LONG).show();
            activity.showLogList();
            return;
        }

        LogEntry entry = (LogEntry) postAction.entry;
        // From here on the activity holds this log and entry, and the tag selection is cleared so
        // none carries over from a previous log.
        activity.logStore = data;
        activity.selectedLog = entry;
        activity.selectedTag = null;

        String logName = entry.name;
        // Counts rpm samples that are not NaN, only for the diagnostic line below; a log with no
        // rpm column logs rpmNonNaN=0.
        float[] rpmData = data.getColumnData("rpm");
        int validRpmCount = 0;
        if (rpmData != null) {
            for (float value : rpmData) {
                if (!Float.isNaN(value)) {
                    validRpmCount++;
                }
            }
        }
        StringBuilder sb = Utils.newBuilderTriple("viewer opened ", logName, " rows=");
        sb.append(data.rowCount).append(" cols=").append(((String[]) data.columnNames).length).append(" rpmNonNaN=").append(validRpmCount);
        DiagnosticLog.log("LOG", sb.toString());

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        String duration = DashForgeUtils.formatSessionName(logName);
        float lastValue = data.lastValue();
        int[] palette = TraceGraphView.PALETTE;
        // The header joins the session name with the duration of the last value, which the int
        // cast truncates: a last value of 95.7 is formatted as 95.
        String header = duration + "  •  " + DashForgeUtils.formatDuration((int) lastValue);

        SplitActionRow toolbar = activity.attachToolbar(header);
        activity.titleView3 = activity.headerView;
        // Each button gets its own listener instance, and the int passed in picks the action
        // inside that listener. These numbers must stay in step with LogViewerClickListener and
        // LogItemClickListener.
        LogViewerClickListener searchListener = new LogViewerClickListener(activity, 0);
        toolbar.addView(activity.addButton(TuneUtil.getStringOrFallback(activity, 1781), searchListener));
        toolbar.addView(activity.addButton(TuneUtil.getStringOrFallback(activity, 1782), new LogViewerClickListener(activity, 1)));
        toolbar.addView(activity.addButton(TuneUtil.getStringOrFallback(activity, 1783), new LogViewerClickListener(activity, 2)));
        toolbar.addView(activity.addButton("VE", new LogItemClickListener(activity, entry, 0)));
        toolbar.addView(activity.addButton(TuneUtil.getStringOrFallback(activity, 1784), new LogItemClickListener(activity, entry, 1)));

        DashFeature dyno = DashFeature.DYNO;
        // The DYNO button takes its label and style from InstallIds for that feature, with the
        // string resource as the fallback label.
        String dynoLabel = InstallIds.featureLabel(activity, dyno, TuneUtil.getStringOrFallback(activity, 1785));
        Button dynoButton = activity.addButton(dynoLabel, new LogItemClickListener(activity, entry, 2));
        InstallIds.styleFeatureButton(activity, dyno, dynoButton);
        toolbar.addView(dynoButton);

        toolbar.addView(activity.addButton(TuneUtil.getStringOrFallback(activity, 1786), new LogViewerClickListener(activity, 3)));
        toolbar.addView(activity.addButton(TuneUtil.getStringOrFallback(activity, 1762), new LogItemClickListener(activity, entry, 3)));
        root.addView(toolbar);

        TraceGraphView chartView = new TraceGraphView(activity);
        activity.chartView = chartView;
        chartView.data = data;
        // The chart opens at 0 and shows at most 90 units of the span: a span of 300 opens on 0 to
        // 90, and a span of 40 opens on 0 to 40.
        float window = TraceGraphView.safeSpan(data);
        chartView.maxSpan = window;
        chartView.viewMin = 0.0f;
        float viewMax = Math.min(window, 90.0f);
        chartView.viewMax = viewMax;
        // Resets state a previous log may have left on the view: cursor, ranges, comparison data,
        // groups, selection and any fling in progress. dataVersion is bumped to mark the data as
        // changed.
        chartView.cursorX = Float.NaN;
        chartView.ranges = null;
        chartView.compareData = null;
        chartView.seriesGroups.clear();
        new ArrayList<>();
        chartView.dataVersion++;
        chartView.selectedIndex = -1;
        chartView.cancelFling();
        chartView.pendingAction = new LogViewerTask(activity, 0);
        // Width -1 fills the parent, and height 0 with weight 1 gives the chart all the vertical
        // space the toolbar and control bar leave free.
        LinearLayout.LayoutParams graphParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        activity.chartView.setLayoutParams(graphParams);
        root.addView(activity.chartView);

        LinearLayout controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setBackgroundColor(-15460581);
        int pad = activity.dp(4.0f);
        controls.setPadding(pad, pad, pad, pad);
        controls.setGravity(17);

        // Playback bar: jump to start, back 5 s, play, forward 5 s, jump to end, a 24 dp spacer,
        // two more actions and the speed button starting at "1x". Listener codes 4 to 11 follow
        // this same order.
        View firstButton = activity.createButton("|◀", new LogViewerClickListener(activity, 4));
        firstButton.setContentDescription(TuneUtil.getStringOrFallback(activity, 1787));
        controls.addView(firstButton);
        controls.addView(activity.createButton("◀ 5s", new LogViewerClickListener(activity, 5)));
        // Unlike the other controls, the play and speed buttons are kept on the activity.
        activity.playButton = activity.createButton(TuneUtil.getStringOrFallback(activity, 1789), new LogViewerClickListener(activity, 6));
        controls.addView(activity.playButton);
        controls.addView(activity.createButton("5s ▶", new LogViewerClickListener(activity, 7)));
        View lastButton = activity.createButton("▶|", new LogViewerClickListener(activity, 8));
        lastButton.setContentDescription(TuneUtil.getStringOrFallback(activity, 1788));
        controls.addView(lastButton);
        controls.addView(new View(activity), new LinearLayout.LayoutParams(activity.dp(24.0f), 1));
        controls.addView(activity.createButton(TuneUtil.getStringOrFallback(activity, 1791), new LogViewerClickListener(activity, 9)));
        controls.addView(activity.createButton(TuneUtil.getStringOrFallback(activity, 1792), new LogViewerClickListener(activity, 10)));
        activity.speedLabel = activity.createButton("1x", new LogViewerClickListener(activity, 11));
        controls.addView(activity.speedLabel);
        root.addView(controls);

        // The content view is set only after the whole tree is built, so the user never sees a
        // half-built screen.
        activity.setContentView(root);

        // Saved panel sets are read from the logViewerPanels preference as a TSV table; a missing
        // preference is passed on as null.
        SharedPreferences prefs = activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE);
        String rawPanels = prefs.getString("logViewerPanels", null);
        activity.panelSets = FileScanHelper.parseTsvTable(rawPanels);

        // Panels are chosen in this order: pendingPanels kept from before a rebuild, filtered to
        // series this log has; otherwise the saved panel sets, filtered the same way; otherwise
        // buildNameGroups with a count of 1.
        ArrayList<List<String>> parsedPending = activity.pendingPanels != null ? FileScanHelper.parseTsvTable(activity.pendingPanels) : null;
        ArrayList<List<String>> selections;
        if (parsedPending != null) {
            selections = FileScanHelper.filterKnownNames(parsedPending, new IndexedKeyCollection(data.getSeriesNames(), data));
        } else {
            ArrayList<List<String>> savedPanels = activity.panelSets;
            IndexedKeyCollection filter = new IndexedKeyCollection(data.getSeriesNames(), data);
            if (savedPanels == null || savedPanels.isEmpty()) {
                selections = FileScanHelper.buildNameGroups(1, filter);
            } else {
                ArrayList<List<String>> filtered = FileScanHelper.filterKnownNames(savedPanels, filter);
                // Names are gathered case-insensitively, so a name already shown in one panel is
                // not picked again, in different case, for an empty panel.
                TreeSet<String> used = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                boolean hasNames = false;
                for (List<String> group : filtered) {
                    hasNames |= !group.isEmpty();
                    used.addAll(group);
                }
                // If every saved panel lost all its names, as many groups are rebuilt from
                // scratch: three saved panels that all filter to empty give buildNameGroups(3,
                // filter).
                if (!hasNames) {
                    selections = FileScanHelper.buildNameGroups(filtered.size(), filter);
                } else {
                    // Panels left empty after filtering get names not used by the other panels
                    for (int i = 0; i < filtered.size(); ++i) {
                        if (filtered.get(i).isEmpty()) {
                            filtered.set(i, FileScanHelper.pickUniqueNames(used, filter));
                        }
                    }
                    selections = filtered;
                }
            }
        }
        // The chosen groups are kept on the activity and also given to the chart, so both see the
        // same list.
        activity.panelSelections = selections;
        chartView.setGroups(selections);

        // pendingWindow holds {start, end, cursor}, and only a three-element array is applied. The
        // chart clamps the range, and a NaN cursor leaves the cursor cleared above.
        if (activity.pendingWindow != null && activity.pendingWindow.length == 3) {
            activity.chartView.setRangeClamped(activity.pendingWindow[0], activity.pendingWindow[1]);
            if (!Float.isNaN(activity.pendingWindow[2])) {
                activity.chartView.cursorX = activity.pendingWindow[2];
                activity.chartView.invalidate();
            }
        }
        // Both pending values are used up here, so a later rebuild starts from the saved or
        // default panels.
        activity.pendingWindow = null;
        activity.pendingPanels = null;
    }

    /**
     * Writes a scrubbed copy of the log file in extra to support/diag.log under the directory in
     * arg. It collects content URIs for that copy and, if it exists, for autotune.log, then hands
     * the success flag and the URIs to the UI thread. Any throwable leaves success false, but URIs
     * added before the failure are still passed on.
     */
    private void saveDiagnostics() {
        File copyDir = (File) this.arg;
        ArrayList<Uri> attachments = new ArrayList<>();
        boolean success = false;
        try {
            File copyFile = new File(new File(copyDir, "support"), "diag.log");
            copyFile.getParentFile().mkdirs();
            // The log is decoded as UTF-8 and run through SupportBundle.scrubLog before it is
            // written, so the copy does not match the source byte for byte.
            String raw = new String(FileUtil2.readFileBytes((File) this.extra), "UTF-8");
            String scrubbed = SupportBundle.scrubLog(raw);
            TuneUtils.writeFileAtomically(copyFile, scrubbed.getBytes("UTF-8"));
            // The diag copy is addressed under the "support" folder and autotune.log under an
            // empty folder, matching where each file sits relative to copyDir.
            attachments.add(CaptureProvider.buildContentUri("support", "diag.log"));
            File tuneLog = new File(copyDir, "autotune.log");
            if (tuneLog.exists()) {
                attachments.add(CaptureProvider.buildContentUri("", "autotune.log"));
            }
            success = true;
        } catch (Throwable ignored) {
        }
        TaskRunnable self = this;
        Activity activity = ((MenuBuilder) this.owner).activity;
        // The DeferredTask gets this runnable, the flag and the URI list, and runs on the UI
        // thread of the menu's activity.
        activity.runOnUiThread(new DeferredTask(self, success, attachments));
    }

    /**
     * Answers a device command frame from the tune held in memory. The frame is parsed into
     * PageData, whose pageNo picks the operation: 0 is refused, 1 reads, 2 writes, 3 saves the
     * tune file, and any other value returns a checksum of the page. A ResultHandler collects
     * either an error or a payload, and the outcome is then forwarded to the BaseListener2 in
     * extra.
     */
    private void handleOfflineRequest() {
        ResultHandler handler = new ResultHandler(2);
        DeviceCommandQueue queue = (DeviceCommandQueue) this.owner;
        byte[] request = (byte[]) this.arg;
        TuneController2 session = TuneController2.instance;
        // With no TuneController2 instance, the request fails at once with an error.
        if (session == null) {
            handler.onError("offline session closed");
        } else {
            try {
                PageData parsed = DeviceCommandQueue.parseFrame(request);
                // A non-null label on the parsed frame is passed on as the error text, before the
                // page number is looked at.
                if (parsed.label != null) {
                    handler.onError(parsed.label);
                } else if (parsed.pageNo == 0) {
                    handler.onError("not available offline");
                } else if (parsed.pageNo == 3) {
                    // Saving needs no page; on success the reply is an empty payload.
                    boolean saved = session.saveOffline(queue.appContext);
                    if (saved) {
                        handler.onData(new byte[0]);
                    } else {
                        handler.onError("couldn't save the tune file");
                    }
                } else {
                    // Every remaining operation needs the page whose id is the frame's offset
                    // field; an unknown id is reported in hex.
                    OfflineResult tune = (OfflineResult) session.host;
                    UsbPacket body = tune.findPage(parsed.offset);
                    byte[] page = body == null ? null : body.payload;
                    if (page == null) {
                        handler.onError("page 0x" + Integer.toHexString(parsed.offset) + " not in tune");
                    } else {
                        switch (parsed.pageNo) {
                            case 1:
                                // For a read, length is the start in the page and flags is the
                                // byte count. With a 16-byte page, length 4 and flags 8 return
                                // bytes 4 to 11, while length 4 and flags 13 is refused because 17
                                // > 16.
                                if (parsed.length < 0 || parsed.length + parsed.flags > page.length) {
                                    handler.onError("read out of range");
                                    break;
                                }
                                handler.onData(Arrays.copyOfRange(page, parsed.length, parsed.length + parsed.flags));
                                break;
                            case 2:
                                // A write looks the page up again and copies the frame payload
                                // into that page's payload array, starting at length, so the
                                // stored bytes change in place. stale then marks the session as
                                // changed.
                                int pageOffset = parsed.offset;
                                int pageBase = parsed.length;
                                byte[] pageData = parsed.payload;
                                OfflineResult targetTune = (OfflineResult) session.host;
                                UsbPacket page2 = targetTune.findPage(pageOffset);
                                byte[] payload = page2 == null ? null : page2.payload;
                                // The whole payload must fit: writing 8 bytes at 10 into a 16-byte
                                // page is refused because 18 > 16. A missing page or payload is
                                // refused too.
                                if (payload == null || pageData == null || pageBase < 0 || pageBase + pageData.length > payload.length) {
                                    handler.onError("write out of range");
                                    break;
                                }
                                System.arraycopy(pageData, 0, payload, pageBase, pageData.length);
                                session.stale = true;
                                handler.onData(new byte[0]);
                                break;
                            default:
                                // Any other page number replies with the page checksum as four
                                // big-endian bytes.
                                handler.onData(TuneUtils.writeBigEndianUInt32(OfflineResult.checksum(page)));
                        }
                    }
                }
            } catch (Throwable error) {
                // Any throwable during parsing or handling becomes an error that includes the
                // throwable's text.
                handler.onError("offline error: " + error);
            }
        }

        // handler.target holds the error text and handler.payload the data. The listener gets the
        // data only when no error was recorded and quiet is set; otherwise it gets the error, or
        // "no reply" when there is none.
        String errorMsg = (String) handler.target;
        BaseListener2 listener = (BaseListener2) this.extra;
        if (errorMsg != null || !handler.quiet) {
            String finalError = errorMsg == null ? "no reply" : errorMsg;
            listener.onError(finalError);
        } else {
            listener.onData((byte[]) handler.payload);
        }
    }

    /**
     * Maps the billing response in arg to a result code. On 0 it gathers the offers of each
     * product in the list held by the CallbackHub in extra; a product that throws is logged and
     * skipped. The code and the offers go to the listener, and a non-zero code gives an empty
     * list.
     */
    private void queryPurchases() {
        ArrayList<ProductOffer> events = new ArrayList<>();
        int result = BillingHelper.mapResultCode((ApiResponse) this.arg);
        if (result == 0) {
            for (ko product : (List<ko>) ((CallbackHub) this.extra).owner) {
                try {
                    BillingHelper.collectOffers(product, events);
                } catch (Throwable error) {
                    DiagnosticLog.log("BILLING", "Play billing: product unreadable (" + error.getClass().getSimpleName() + ")");
                }
            }
        }
        ((ListResultListener) ((MultiCallback) this.owner).owner).onResult(result, events);
    }

    /**
     * Purchases are parsed only for code 0; any other code reports an empty list together with the
     * code.
     */
    private void handlePurchaseResult() {
        CallbackHub hub = (CallbackHub) this.owner;
        int code = BillingHelper.mapResultCode((ApiResponse) this.arg);
        ArrayList<Purchase> purchases = code == 0 ? BillingHelper.parsePurchases((List) this.extra) : new ArrayList<>();
        ((ItemsCallback) hub.owner).onItems(code, purchases);
    }

    /**
     * Confirms each purchase in arg through PlayBilling with the action "buy", the handler's
     * context and quiet flag, and the TableHandler in extra.
     */
    private void submitPurchases() {
        for (Purchase purchase : (ArrayList<Purchase>) this.arg) {
            OwnedPurchaseHandler handler = (OwnedPurchaseHandler) this.owner;
            PlayBilling.confirm(handler.context, purchase, "buy", handler.quietly, (TableHandler) this.extra);
        }
    }

    /**
     * Turns a key activation reply into a warning text (null means the key was accepted), a flag
     * for a bundled Plus entitlement and, when the device limit refuses the key, a list of
     * registered devices. It logs the outcome and hands all three to the DataCallback in
     * task.sixth.
     */
    private void activateProKey() {
        TaskRunner3 task = (TaskRunner3) this.owner;
        Context context = (Context) task.second;
        // A one-element array holds the Plus flag; it is set only on the success path.
        boolean[] bundledPlus = new boolean[] {false};
        String warning;
        ArrayList<TimedItem> devices;

        ApiResult result = (ApiResult) this.arg;
        JSONObject json = result.body;
        String code = result.errorType;
        int status = result.code;
        String detail = result.message;

        // An empty key string in extra counts as a failure even when the request succeeded.
        if (!result.isSuccess() || ((String) this.extra).isEmpty()) {
            // The warning is chosen first by a status of 0, then by the server's error code, and
            // otherwise is formatted from the detail text, with null detail treated as empty.
            if (status == 0) {
                warning = TuneUtil.getStringOrFallback(context, 81);
            } else if ("too_many_devices".equals(code)) {
                warning = TuneUtil.getStringOrFallback(context, 172);
            } else if ("bad_key".equals(code)) {
                warning = TuneUtil.getStringOrFallback(context, 82);
            } else if ("refunded".equals(code)) {
                warning = TuneUtil.getStringOrFallback(context, 83);
            } else {
                warning = TuneUtil.formatText(context, 85, detail == null ? "" : detail);
            }

            // Devices are listed only for HTTP 409 with too_many_devices. Entries without an id
            // are skipped, a blank label becomes "Device", and a missing lastActivated becomes 0.
            // An empty list is turned into null, so the callback sees either null or at least one
            // device.
            if (status == 409 && "too_many_devices".equals(code)) {
                devices = new ArrayList<>();
                JSONArray items = json == null ? null : json.optJSONArray("devices");
                for (int i = 0; items != null && i < items.length(); ++i) {
                    JSONObject device = items.optJSONObject(i);
                    if (device != null && !device.optString("id", "").isEmpty()) {
                        String label = device.optString("label", "").trim();
                        if (label.isEmpty()) {
                            label = "Device";
                        }
                        devices.add(new TimedItem(device.optString("id", ""), label, device.optLong("lastActivated", 0L)));
                    }
                }
                if (devices.isEmpty()) {
                    devices = null;
                }
            } else {
                devices = null;
            }
        } else {
            // On success the key is taken from "code". "plusCode" is added as a second entry only
            // when it is a non-blank string that differs from code; when there is no code at all,
            // a fixed warning is returned.
            ArrayList<String> codes = new ArrayList<>();
            if (json != null) {
                String code2 = json.optString("code", "").trim();
                if (!code2.isEmpty()) {
                    codes.add(code2);
                    Object plusCode = json.opt("plusCode");
                    if (plusCode instanceof String) {
                        String value = (String) plusCode;
                        if (!value.trim().isEmpty() && !value.trim().equals(code2)) {
                            codes.add(value.trim());
                        }
                    }
                }
            }
            if (codes.isEmpty()) {
                warning = TuneUtil.getStringOrFallback(context, 74);
            } else {
                // checkKey returns null when it accepts the key, and only then is the entitlement
                // parsed to set the Plus flag.
                warning = InstallIds.checkKey(context, codes.get(0), false);
                Entitlement parsed = warning == null ? InstallIds.parseEntitlement(codes.get(0)) : null;
                bundledPlus[0] = parsed != null && parsed.isPlus();
                // A key may come with a separate Plus code; try to keep that one too
                if (warning == null && codes.size() > 1) {
                    String extraCode = codes.get(1);
                    Entitlement bundled = InstallIds.parseEntitlement(extraCode);
                    // The second code is checked only if it parses as a Plus entitlement. Its
                    // outcome is only logged and never changes the warning or flag returned.
                    String result2 = bundled != null && bundled.isPlus() ? InstallIds.checkKey(context, extraCode, false) : "not a Plus code";
                    String detail2 = result2 == null ? "kept too" : "not kept (" + result2 + ")";
                    DiagnosticLog.log("ENT", "Pro key activation: its Plus code " + detail2);
                }
            }
            devices = null;
        }

        StringBuilder message = new StringBuilder();
        message.append("Pro key activation: ");
        // The log reads "ok" when the warning is null and otherwise, for example, "refused (409
        // too_many_devices)".
        message.append(warning == null ? "ok" + (bundledPlus[0] ? " (DashForge Plus)" : "") : "refused (" + status + " " + code + ")");
        // " (replacing a device)" is added to the log line when task.fifth is non-null.
        Utils.logAppend(message, (String) task.fifth != null ? " (replacing a device)" : "", "ENT");

        ((DataCallback) task.sixth).onReceived(warning, bundledPlus[0], devices);
    }

    /**
     * Stores the signature in arg under qtRamSig, with null stored as an empty string, then writes
     * the tune in extra to RAM in QUICK_TUNE mode with a CallbackHub for the result. apply()
     * queues the preference write without waiting for disk.
     */
    private void storeQuickTuneSignature() {
        Activity activity = (Activity) ((TableHandler) this.owner).contextRef;
        String sig = (String) this.arg;
        SharedPreferences prefs = DashPrefs.dashPrefs(activity);
        String stored = sig == null ? "" : sig;
        prefs.edit().putString("qtRamSig", stored).apply();
        TuneTransfer.writeRam(activity, (OfflineResult) this.extra, TuneMode.QUICK_TUNE, new CallbackHub(4, this));
    }

    /**
     * Looks up the text in extra through the search endpoint built by the RequestHook in arg. It
     * posts the first match's coordinates and display name to the main handler; when there are no
     * results, or anything throws, it posts a warning through DispatchTask2 instead.
     */
    private void geocodeAddress() {
        NavGestureListener callback = (NavGestureListener) this.owner;
        String query = (String) this.extra;
        RequestHook base = (RequestHook) this.arg;
        try {
            // The query is URL-encoded as UTF-8, and only one result is requested in JSON.
            String body = "text=" + URLEncoder.encode(query, "UTF-8") + "&limit=1&format=json";
            String url = base.getPreference("search", body);
            JSONObject json = RoutingApi.fetchJson(url, base);
            JSONArray results = json.optJSONArray("results");
            if (results == null || results.length() == 0) {
                String warning = TuneUtil.formatText((Context) base.unsafe, 2569, query);
                RoutingApi.mainHandler.post(new DispatchTask2(2, callback, warning, false));
                return;
            }
            JSONObject first = results.getJSONObject(0);
            // getDouble throws when lat or lon is missing or not a number, which lands in the
            // catch and is reported as an error.
            double[] coords = new double[] { first.getDouble("lat"), first.getDouble("lon") };
            // The display name is picked from formatted, address_line1 and the raw query, in that
            // order.
            String display = RoutingApi.firstNonEmpty(new String[] { first.optString("formatted", ""), first.optString("address_line1", ""), query });
            RoutingApi.mainHandler.post(new NavGeoTask(this, coords[0], coords[1], display));
        } catch (Throwable error) {
            Context ctx = (Context) base.unsafe;
            String warning = TuneUtil.formatText(ctx, 2570, RoutingApi.errorMessage(ctx, error));
            RoutingApi.mainHandler.post(new DispatchTask2(2, callback, warning, false));
        }
    }

    /**
     * Shows the group in arg with the values map in extra on the settings viewer, passing null as
     * the third argument.
     */
    private void applySettingsView() {
        SettingsViewerActivity activity = (SettingsViewerActivity) this.owner;
        EntryGroup group = (EntryGroup) this.arg;
        LinkedHashMap extra = (LinkedHashMap) this.extra;
        Pattern pattern = SettingsViewerActivity.IDENTIFIER_PATTERN;
        activity.showGroupValues(group, extra, null);
    }

    /**
     * Applies a finished setup load. If the activity is gone or has moved on to another setup key,
     * the result is dropped: busy is cleared and each pending review file is kept unassigned
     * instead. Otherwise the result is applied, the load time is stamped when there is an msq
     * check, pending files start a tune file load, and the setup tries to advance.
     */
    private void applySetupResult() {
        ArrayList<Object[]> pendingReviewFiles = (ArrayList<Object[]>) this.arg;
        StageResult result = (StageResult) this.extra;
        ActionTask task = (ActionTask) this.owner;
        String key = (String) task.data;
        SetupActivity activity = (SetupActivity) task.source;

        // Comparing keys drops a result that arrives after the user switched to a different setup.
        if (activity.destroyed || !key.equals(activity.loadedSetupKey)) {
            activity.busy = false;
            for (Object[] file : pendingReviewFiles) {
                // Each entry is a pair of file name (String) and contents (byte[]).
                ByteText.keepUnassigned(activity, (String) file[0], (byte[]) file[1]);
            }
            return;
        }

        if (result.linked) {
            activity.ownIni = true;
        }
        SetupActivity.applyLoadResult(activity, result, key);
        if (result.msqCheck != null) {
            activity.loadedAt = System.currentTimeMillis();
        }
        if (!pendingReviewFiles.isEmpty()) {
            // The tune file load reports back through CallbackHub case 10 with this runnable.
            activity.loadTuneFiles(new CallbackHub(10, this));
        }
        SetupActivity.tryAdvance(activity);
    }

    /**
     * Writes the text in extra to the file named by arg through DisplayLog, after passing it
     * through DisplayLog.redact.
     */
    private void writeTextFile() {
        DisplayLog log = (DisplayLog) this.owner;
        String filename = (String) this.arg;
        String content = (String) this.extra;
        DisplayLog.writeFile(log, filename, DisplayLog.redact(content));
    }

    /**
     * A failed probe still writes device.txt, holding the error text in place of the report, so a
     * file is written either way. The report is redacted before it is written.
     */
    private void probeDevice() {
        DisplayLog logger = (DisplayLog) this.owner;
        Context context = (Context) this.arg;
        String description = (String) this.extra;

        try {
            String report = FileUtil2.buildDeviceReport(context, description);
            String safeReport = DisplayLog.redact(report);
            DisplayLog.writeFile(logger, "device.txt", safeReport);
        } catch (Throwable e) {
            DisplayLog.writeFile(logger, "device.txt", "device probe failed: " + e);
        }
    }

    /**
     * Saves the bitmap in arg as a PNG named by extra in the log directory; any failure is ignored
     * and nothing is reported back.
     */
    private void saveBitmap() {
        DisplayLog log = (DisplayLog) this.owner;
        Bitmap screenshot = (Bitmap) this.arg;
        String fileName = (String) this.extra;

        try {
            File targetFile = new File(log.dir, fileName);
            SupportBundle.savePng(screenshot, targetFile);
        } catch (Throwable ignored) {
        }
    }

    /**
     * With no path, shows the message in an alert with a single button; with a path, opens a share
     * dialog for it using task.data. Nothing is shown once the activity is finishing.
     */
    private void showMessageDialog() {
        BackgroundTask3 task = (BackgroundTask3) this.owner;
        Activity activity = (Activity) task.host;
        if (activity.isFinishing()) {
            return;
        }

        String path = (String) this.arg;
        String message = (String) this.extra;
        if (path == null) {
            new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.getStringOrFallback(activity, 2553))
                .setMessage(message)
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null)
                .show();
        } else {
            FileUtil2.showShareDialog(activity, (String) task.data, path);
        }
    }

    /**
     * Parses the table file at the activity's path and posts the result to the UI thread through
     * DispatchTask2 case 12. The result is null on any open or parse failure, and the reader is
     * closed in finally whether or not parsing succeeded.
     */
    private void readLocalTune() {
        StartViewActivity activity = (StartViewActivity) this.owner;
        File file = new File(activity.path);
        LruCache2 cache = TableFiles.fileCache;

        TableData result = null;
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            result = TableFiles.readTable(reader);
        } catch (Throwable e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
        }

        activity.runOnUiThread(new DispatchTask2(12, this, result));
    }

    /**
     * Cases 10, 13 and 15 to 28 call the private methods above, the others run inline, and any id
     * outside 0 to 28 runs the default branch.
     */
    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                // Fetches the language index and posts the text, as returned, to LocaleManager's
                // handler as TaskRunnable2 case 1.
                String result = LocaleManager.fetchLanguageFile("index.json");
                LocaleManager.handler.post(new TaskRunnable2(1, this, result, false));
                break;
            }
            case 1: {
                // Looks for the log whose name equals extra and posts its source name to the
                // activity. The value is null when nothing matches or listing throws.
                Object match = null;
                try {
                    String targetName = (String) this.extra;
                    ArrayList<LogEntry> logs = LogFile.listLogs((Context) this.arg);
                    for (LogEntry entry : logs) {
                        if (entry.name.equals(targetName)) {
                            match = LogFile.sourceName(entry);
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                }
                CloudFilesActivity cloudActivity = (CloudFilesActivity) this.owner;
                cloudActivity.runOnUiThread(new TaskRunnable2(3, this, match, false));
                break;
            }
            case 2: {
                Context context = (Context) this.arg;
                LogFileEntry targetFile = (LogFileEntry) this.extra;
                String groupId = targetFile.id;
                String fileName = targetFile.name;
                // Authentication is made sure of before the GET. The path is built from the file's
                // id and its encoded name, and the response is posted as TaskRunnable2 case 4
                // whatever its outcome.
                SyncUtil.ensureAuth(context);
                ServiceResponse downloadResult = SyncUtil.request(context, "GET", "/v1/sync/versions/" + groupId + "/" + SyncUtil.urlEncode(fileName), null, null);
                CloudFilesActivity activity = (CloudFilesActivity) this.owner;
                activity.runOnUiThread(new TaskRunnable2(4, this, downloadResult, false));
                break;
            }
            case 3: {
                // arg holds {r, g, b}. The label shows hex and decimal values: {255, 128, 0} gives
                // "#FF8000   R 255  G 128  B 0". Locale.US keeps the digits in ASCII.
                int[] rgb = (int[]) this.arg;
                int previewColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
                View colorView = (View) this.extra;
                colorView.setBackgroundColor(previewColor);
                TextView valueLabel = (TextView) this.owner;
                valueLabel.setText(String.format(Locale.US, "#%02X%02X%02X   R %d  G %d  B %d", rgb[0], rgb[1], rgb[2], rgb[0], rgb[1], rgb[2]));
                break;
            }
            case 4: {
                // Builds a two-line comparison of the origin and diff tunes: coolant and crank on
                // the first line, AFR range and flare on the second. It then plots four series.
                // Nothing is done once the activity is finishing or destroyed.
                TableData originTune = (TableData) this.arg;
                TableData diffTune = (TableData) this.extra;
                BackgroundTask2 uiTask = (BackgroundTask2) this.owner;
                CompareActivity activity = (CompareActivity) uiTask.owner;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    TextView summaryLabel = (TextView) uiTask.extra;
                    HashMap originSettings = originTune.cache;
                    HashMap diffSettings = diffTune.cache;
                    boolean metric = UnitConverter.isMetric(activity, "gauge.coolant");
                    int baseColor = CompareActivity.initialOffset;
                    StringBuilder sb = new StringBuilder();
                    sb.append(TuneUtil.formatText(activity, 2062, TableFiles.formatCoolant(originSettings, metric), TableFiles.formatCoolant(diffSettings, metric)));
                    double originCrank = TableFiles.parseDoubleValue("crank", originSettings);
                    double diffCrank = TableFiles.parseDoubleValue("crank", diffSettings);
                    // Crank text is added only when both values parse. Origin 1.20 and diff 1.35
                    // give "(B +0.15s)" plus a note chosen by sign, because 0.15 > 0.05. A change
                    // of -0.03 gives "(B -0.03s)" with no note; %.2f supplies the minus sign.
                    if (!Double.isNaN(originCrank) && !Double.isNaN(diffCrank)) {
                        sb.append("      ");
                        Locale locale = Locale.US;
                        sb.append(TuneUtil.formatText(activity, 2063, String.format(locale, "%.2f", originCrank), String.format(locale, "%.2f", diffCrank)));
                        double delta = diffCrank - originCrank;
                        int sign = delta < 0.0D ? -1 : delta == 0.0D ? 0 : 1;
                        String signText = sign > 0 ? "+" : "";
                        sb.append(String.format(locale, "  (B %s%.2fs)", signText, delta));
                        if (Math.abs(delta) > 0.05D) {
                            sb.append(' ').append(TuneUtil.getStringOrFallback(activity, sign < 0 ? 2064 : 2065));
                        }
                    }
                    sb.append('\n');
                    sb.append(TuneUtil.formatText(activity, 2066, CompareActivity.afrRangeText(activity, originSettings), CompareActivity.afrRangeText(activity, diffSettings)));
                    String originFlare = TableFiles.getValue("flare", originSettings);
                    String diffFlare = TableFiles.getValue("flare", diffSettings);
                    // Flare is shown only when both tunes have a value.
                    if (originFlare != null && diffFlare != null) {
                        sb.append("      ").append(TuneUtil.formatText(activity, 2067, originFlare, diffFlare));
                    }
                    summaryLabel.setText(sb.toString());

                    ChartView4 chartView = (ChartView4) uiTask.detail;
                    ArrayList<ChartSeries> chartSeries = new ArrayList<>();
                    // The first pair plots values[1] against values[0] for each tune, and the
                    // second pair plots values[2] with the first boolean set. The colour ints are
                    // passed as they are.
                    chartSeries.add(new ChartSeries(originTune.values[0], originTune.values[1], false, -2039584, false, false));
                    chartSeries.add(new ChartSeries(diffTune.values[0], diffTune.values[1], false, -11549705, false, false));
                    chartSeries.add(new ChartSeries(originTune.values[0], originTune.values[2], true, -12723068, false, true));
                    chartSeries.add(new ChartSeries(diffTune.values[0], diffTune.values[2], true, -16121, false, true));
                    chartView.setSeries(chartSeries, new TaggedCallback(5, originTune, diffTune));
                }
                break;
            }
            case 5: {
                // Loads the saved runs and posts them as TaskRunnable2 case 14; the list is null
                // when loading throws.
                ArrayList<RunRecord> runs = null;
                try {
                    runs = CacheState.loadRuns((File) this.arg);
                } catch (Throwable ignored) {
                }
                AutoTuneController controller = (AutoTuneController) this.owner;
                controller.mainHandler.post(new TaskRunnable2(14, this, runs, false));
                break;
            }
            case 6: {
                AutoTuneController controller = (AutoTuneController) this.owner;
                controller.onCaptureFinished((File) this.arg, (Map) this.extra);
                break;
            }
            case 7: {
                // Tells the menu about the firmware change. Setup opens when maybeOpenSetup
                // accepts the config and ini paths, and otherwise the user is prompted for a tune.
                // The notice toast is shown only while the activity is resumed and the text is
                // non-empty.
                DashActivity activity = (DashActivity) this.owner;
                activity.menu.onFirmwareChanged();
                String configPath = (String) this.arg;
                String iniPath = (String) this.extra;
                boolean known = DashActivity.maybeOpenSetup(activity, configPath, iniPath);
                if (!known) {
                    DashActivity.maybePromptTune(activity);
                }
                if (activity.resumed) {
                    String notice = TuneUtil.dashNotice(activity);
                    if (!notice.isEmpty()) android.widget.Toast.makeText(activity, notice, android.widget.Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 8: {
                ReportingService sender = (ReportingService) this.owner;
                Handler handler = (Handler) this.arg;
                TelemetryListener listener = (TelemetryListener) this.extra;
                // Runs only once waitForLocalNetwork returns true; otherwise the case ends without
                // opening a socket.
                if (SpeedReading.waitForLocalNetwork(sender.context, handler, listener, "source", false, new MultiCallback(17, sender))) {
                    try {
                        // Opens a broadcast-enabled UDP socket and reads the broadcast targets. On
                        // any failure it logs the INTERNET permission state, posts a message
                        // chosen by that state, clears running and returns.
                        sender.socket = new DatagramSocket();
                        sender.socket.setBroadcast(true);
                        sender.broadcastAddresses = SpeedReading.getBroadcastAddresses(sender.context);
                        DiagnosticLog.log("HUD", "Wi-Fi source started :45654 targets=" + sender.broadcastAddresses);
                        SpeedReading.postMessage(handler, listener, TuneUtil.formatText(sender.context, 2467, 45654), false);
                    } catch (Throwable error) {
                        String permStatus = "unknown";
                        try {
                            permStatus = sender.context.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED";
                        } catch (Throwable ignored) {
                        }
                        DiagnosticLog.log("HUD", "source init failed: " + error.getMessage() + " | INTERNET perm=" + permStatus + " (DENIED => uninstall+reinstall the app to grant it)");
                        SpeedReading.postMessage(handler, listener, permStatus.equals("DENIED") ? TuneUtil.getStringOrFallback(sender.context, 2468) : TuneUtil.getStringOrFallback(sender.context, 2469), true);
                        sender.running = false;
                        return;
                    }

                    DatagramSocket helloSocket = sender.socket;
                    // The hello thread shares the send socket and is a daemon, so it does not keep
                    // the process alive.
                    Thread helloThread = new Thread(new BackgroundTask7(0, sender, helloSocket), "hud-udp-hello");
                    helloThread.setDaemon(true);
                    helloThread.start();

                    if (sender.coachEnabled) {
                        // The Wi-Fi lock is held only in coach mode and is released in the finally
                        // below.
                        sender.wifiLock = SpeedReading.acquireWifiLock(sender.context, "dashforge-hud-send");
                    }

                    // Level 9 with nowrap set gives raw deflate output. One Deflater serves the
                    // whole session and is reset after a frame fails to build.
                    Deflater sessionDeflater = new Deflater(9, true);
                    try {
                        // The empty frame is built once and later compared by reference with ==,
                        // so the same array must be reused.
                        byte[] emptyFrame = SpeedReading.buildPacket(new byte[0], false, Float.NaN, false, Float.NaN, Float.NaN, Float.NaN, Float.NaN, null);
                        byte[] lastFrame = emptyFrame;
                        int failures = 0;

                        while (sender.running) {
                            FrameRequest request = null;
                            boolean yielding = false;
                            synchronized (sender.lock) {
                                // Waits until 500 ms after the last full pass, but at least 1 ms:
                                // a pass 120 ms ago waits 380 ms, and one 700 ms ago waits max(1,
                                // -200) = 1 ms. There is no wait while a frame, a position or a
                                // forced send is pending.
                                long wait = Math.max(1L, 500L - (SystemClock.elapsedRealtime() - sender.lastLoopAt));
                                if (!sender.framePending && !sender.positionDue && !sender.forceSend) {
                                    try {
                                        sender.lock.wait(wait);
                                    } catch (Throwable ignored) {
                                    }
                                }

                                // running is checked again after waking, so a stop request ends
                                // the loop before anything more is sent.
                                if (!sender.running) {
                                    break;
                                }

                                // A position update alone, shortly after the last send, only gets the position packet
                                yielding = sender.positionDue && !sender.framePending && !sender.forceSend && ReportingService.statusRepeats == 0 && sender.repeatLeft == 0 && SystemClock.elapsedRealtime() - sender.lastLoopAt < 450L;
                                sender.forceSend = false;
                                sender.positionDue = false;

                                // A pending flag with no request reuses sender.lastPacket as the
                                // frame to send.
                                if (sender.framePending) {
                                    request = sender.pendingRequest;
                                    if (request == null) {
                                        request = null;
                                        lastFrame = sender.lastPacket;
                                    }
                                    sender.pendingRequest = null;
                                    sender.framePending = false;
                                }
                            }

                            // In coach mode the position packet goes out on every pass, including
                            // yielding ones. It counts as linked when the device replied within 6
                            // s.
                            if (sender.coachEnabled) {
                                byte[] posPacket = sender.buildPositionPacket();
                                if (posPacket != null) {
                                    InetAddress dest = sender.targetAddress;
                                    boolean linked = dest != null && SystemClock.elapsedRealtime() - sender.lastReplyTime < 6000L;
                                    sender.sendPacket(posPacket, dest, linked, 1);
                                }
                            }

                            if (yielding) {
                                continue;
                            }
                            // lastLoopAt moves only on full passes, so the next wait is measured
                            // from the last full send.
                            sender.lastLoopAt = SystemClock.elapsedRealtime();

                            if (request != null) {
                                try {
                                    lastFrame = SpeedReading.buildPacket(request.payload, request.flagB, request.valueD, request.flagC, request.recentEconomy, request.valueF, request.valueG, request.valueH, sessionDeflater);
                                } catch (Throwable error) {
                                    // A frame that fails to build leaves lastFrame unchanged; only
                                    // the first three failures are logged.
                                    ++failures;
                                    if (failures <= 3) {
                                        DiagnosticLog.log("HUD", "couldn't build a frame: " + error);
                                    }
                                    try {
                                        sessionDeflater.reset();
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }

                            // Fall back to the empty frame once idleSince is more than 1.5 s old
                            synchronized (sender.lock) {
                                long idleSince = sender.idleSince;
                                if (idleSince > 0L && SystemClock.elapsedRealtime() - idleSince > 1500L) {
                                    lastFrame = emptyFrame;
                                }
                            }

                            // The empty frame is only sent in coach mode
                            byte[] sendFrame = !sender.coachEnabled && lastFrame == emptyFrame ? null : lastFrame;
                            // txCount counts passes even when no frame is sent. The broadcast
                            // targets are read again every 100th pass.
                            ++sender.txCount;
                            if (sender.txCount % 100L == 0L) {
                                sender.broadcastAddresses = SpeedReading.getBroadcastAddresses(sender.context);
                            }

                            InetAddress unicast = sender.targetAddress;
                            // With no unicast target, the age is Long.MAX_VALUE so the checks
                            // below treat it as never heard from.
                            long unicastAge = unicast != null ? SystemClock.elapsedRealtime() - sender.lastReplyTime : Long.MAX_VALUE;

                            // After 600000 ms (10 min) with no reply, the unicast target is
                            // dropped and sending falls back to broadcast only.
                            if (unicast != null && unicastAge >= 600000L) {
                                sender.targetAddress = null;
                                DiagnosticLog.log("HUD", "HUD device silent for 10 min — broadcasting only");
                                unicast = null;
                            }

                            // A reply within 6000 ms counts as acknowledged. The quiet warning is
                            // logged once, since quietWarned is not cleared in this loop.
                            boolean gotAck = unicast != null && unicastAge < 6000L;
                            if (unicast != null && !gotAck && !sender.quietWarned) {
                                sender.quietWarned = true;
                                DiagnosticLog.log("HUD", "HUD device at " + unicast + " quiet for " + (unicastAge / 1000L) + " s — still sending to it, and broadcasting so it can answer");
                            }

                            if (sendFrame != null) {
                                sender.sendPacket(sendFrame, unicast, gotAck, 2);
                                // On every 10th pass while acknowledged, a copy of the frame
                                // signed with key id 1 is broadcast, if such a key exists.
                                if (gotAck && sender.txCount % 10L == 0L) {
                                    Context ctx = sender.context;
                                    PacketSigner signer = ctx == null ? null : HudPairing.getKeyFor(ctx, (byte) 1);
                                    byte[] beacon = signer == null ? null : signer.sign(sendFrame);

                                    if (beacon != null) {
                                        sender.broadcast(beacon);
                                    }
                                }
                            }

                            // Logs the first pass and every 200th; the size logged is the frame
                            // length minus 12.
                            if (sendFrame != null && (sender.txCount == 1L || sender.txCount % 200L == 0L)) {
                                String dest;
                                if (gotAck) {
                                    dest = "unicast->" + unicast;
                                } else if (unicast == null) {
                                    dest = "broadcast";
                                } else {
                                    dest = "broadcast + still to " + unicast;
                                }
                                DiagnosticLog.log("HUD", "tx " + sender.txCount + " " + dest + " pay=" + (sendFrame.length - 12) + "B");
                            }

                            byte[] periodic = sender.payload;
                            // The periodic payload is sent on every 6th pass.
                            if (periodic != null && sender.txCount % 6L == 0L) {
                                sender.sendPacket(periodic, unicast, gotAck, 1);
                            }

                            byte[] secondary = sender.repeatFrame;
                            // The repeat frame is sent on every pass while repeatLeft counts down,
                            // and otherwise on every 10th pass.
                            if (secondary != null && (sender.repeatLeft > 0 || sender.txCount % 10L == 0L)) {
                                if (sender.repeatLeft > 0) {
                                    --sender.repeatLeft;
                                }
                                sender.sendPacket(secondary, unicast, gotAck, 1);
                            }

                            // Coach packets go at most every 500 ms and lap packets at most every
                            // 250 ms, each timed by its own timestamp.
                            if (sender.coachEnabled && SystemClock.elapsedRealtime() - sender.lastCoachAt >= 500L) {
                                sender.lastCoachAt = SystemClock.elapsedRealtime();
                                byte[] coachPkt = sender.buildCoachPacket();
                                if (coachPkt != null) {
                                    sender.sendPacket(coachPkt, unicast, gotAck, gotAck ? 2 : 1);
                                }
                            }

                            if (sender.coachEnabled && SystemClock.elapsedRealtime() - sender.lastBurstAt >= 250L) {
                                sender.lastBurstAt = SystemClock.elapsedRealtime();
                                byte[] finalLapPkt;
                                try {
                                    Context ctx = sender.context;
                                    byte[] lapPayload = null;

                                    if (ctx != null) {
                                        LapTimer2 timer = LapTimer2.instance;
                                        // While a session runs, phase is held at 4. After it ends,
                                        // each burst lowers phase by one and sends a zeroed
                                        // sample, so 4 empty samples follow at 250 ms spacing
                                        // before lap packets stop.
                                        if (timer.session != null) {
                                            timer.phase = 4;
                                            EcuSnapshot ecuSnap = timer.buildSample(SystemClock.elapsedRealtime(), InstallIds.isHudEnabled(ctx));
                                            lapPayload = LapTimer2.encodeSample(ecuSnap);
                                        } else if (timer.phase > 0) {
                                            // Keep sending empty samples for a few rounds after the session ends
                                            --timer.phase;
                                            EcuSnapshot zeroSnap = new EcuSnapshot();
                                            lapPayload = LapTimer2.encodeSample(zeroSnap);
                                        }
                                    }

                                    // Any throwable while building the lap sample skips only this
                                    // burst.
                                    finalLapPkt = lapPayload != null ? SpeedReading.buildSimplePacket((byte) 76, lapPayload) : null;
                                } catch (Throwable ignored) {
                                    finalLapPkt = null;
                                }
                                if (finalLapPkt != null) {
                                    sender.sendPacket(finalLapPkt, unicast, gotAck, gotAck ? 2 : 1);
                                }
                            }

                            // The one-shot status frame is sent once per pass until the shared
                            // repeat count reaches 0.
                            byte[] oneShot = ReportingService.statusFrame;
                            // statusFrame and statusRepeats are static, so the countdown is
                            // shared by every sender.
                            if (oneShot != null && ReportingService.statusRepeats > 0) {
                                --ReportingService.statusRepeats;
                                sender.sendPacket(oneShot, unicast, gotAck, 1);
                            }
                        }
                    } finally {
                        // The deflater's native memory is freed and the Wi-Fi lock released
                        // however the loop ends; the socket is closed after that.
                        sessionDeflater.end();
                        SpeedReading.releaseWifiLock(sender.wifiLock);
                        sender.wifiLock = null;
                    }
                    try {
                        sender.socket.close();
                    } catch (Throwable ignored) {
                    }
                }
                break;
            }
            case 9: {
                // For each candidate with a positive lastTime and at least two samples, loads the
                // stored best lap for the type in owner and rewrites best/<type>.json.gz when
                // lastTime and size match. A failed write is logged and the loop goes on.
                ArrayList<SampleBuffer> candidates = (ArrayList<SampleBuffer>) this.arg;
                for (SampleBuffer run : candidates) {
                    if (run.lastTime > 0L) {
                        Context appContext = (Context) this.extra;
                        String standardType = (String) this.owner;
                        if (run.lastTime > 0L && run.size >= 2) {
                            SampleBuffer bestBuffer = LapStorage.loadBestLap(appContext, standardType);
                            // Rewrite the stored best lap only when it is this same lap
                            if (bestBuffer != null && bestBuffer.lastTime == run.lastTime && bestBuffer.size == run.size) {
                                try {
                                    File bestFile = new File(LapStorage.getSubDir(appContext, "best"), standardType + ".json.gz");
                                    InstallIds.writeBytes(bestFile, LapStorage.gzipString(LapStorage.lapToJson(run).toString()));
                                } catch (Throwable e) {
                                    Utils.logThrowable(e, new StringBuilder("best lap refresh failed: "), "LAP");
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 10: {
                buildLogViewer();
                break;
            }
            case 11: {
                // listLoading is cleared even when the activity is gone. If reloadCount has
                // changed since this load began, the result is thrown away and a new load starts
                // with the same pending action.
                UiTask uiTask = (UiTask) this.owner;
                LogViewerActivity activity = (LogViewerActivity) uiTask.target;
                activity.listLoading = false;
                if (!activity.destroyed && !activity.isFinishing()) {
                    if (uiTask.arg != activity.reloadCount) {
                        activity.loadLogList(activity.refreshTask4);
                    } else {
                        activity.logFiles = (ArrayList<LogEntry>) this.arg;
                        activity.lastValues.clear();
                        activity.lastValues.putAll((HashMap) this.extra);
                        // The pending action is cleared before it runs, so it runs once for this
                        // load.
                        Runnable cachedLoadAction = activity.refreshTask4;
                        activity.refreshTask4 = null;
                        if (cachedLoadAction != null) {
                            cachedLoadAction.run();
                        }
                    }
                }
                break;
            }
            case 12: {
                TraceGraphView origin = (TraceGraphView) this.arg;
                if (origin != null) {
                    LogViewerActivity activity = (LogViewerActivity) this.owner;
                    // The dialog opens only if the chart that asked is still the activity's
                    // current chart.
                    if (origin == activity.chartView) {
                        LogViewerActivity.showSwitchLogDialog(activity, (LogEntry) this.extra);
                    }
                }
                break;
            }
            case 13: {
                saveDiagnostics();
                break;
            }
            case 14: {
                // With no feature given, the auth task runs at once; otherwise requireFeature
                // gates it on that feature.
                BackgroundTask5 authTask = new BackgroundTask5(13, this);
                DashFeature target = (DashFeature) this.extra;
                if (target == null) {
                    authTask.run();
                    break;
                }
                InstallIds.requireFeature(((MenuBuilder) this.owner).session.activity, target, authTask);
                break;
            }
            case 15: {
                handleOfflineRequest();
                break;
            }
            case 16: {
                queryPurchases();
                break;
            }
            case 17: {
                handlePurchaseResult();
                break;
            }
            case 18: {
                submitPurchases();
                break;
            }
            case 19: {
                activateProKey();
                break;
            }
            case 20: {
                storeQuickTuneSignature();
                break;
            }
            case 21: {
                geocodeAddress();
                break;
            }
            case 22: {
                applySettingsView();
                break;
            }
            case 23: {
                applySetupResult();
                break;
            }
            case 24: {
                writeTextFile();
                break;
            }
            case 25: {
                probeDevice();
                break;
            }
            case 26: {
                saveBitmap();
                break;
            }
            case 27: {
                showMessageDialog();
                break;
            }
            case 28: {
                readLocalTune();
                break;
            }
            default: {
                // Replaces the loading text in the starts list. With no files it shows a hint;
                // otherwise it shows a view-latest button, a second button only when there are at
                // least two files, a resume button, and then the label rows.
                DispatchTask2 task = (DispatchTask2) this.owner;
                StartsActivity activity = (StartsActivity) task.target;
                if (!activity.destroyed && !activity.isFinishing()) {
                    activity.listLayout.removeView((TextView) task.arg);
                    File[] files = (File[]) this.arg;
                    String[] labels = (String[]) this.extra;
                    activity.logFiles = files;
                    if (files.length == 0) {
                        TextView empty = new TextView(activity);
                        empty.setText(TuneUtil.getStringOrFallback(activity, 3315));
                        empty.setTextColor(-6643546);
                        empty.setPadding(0, activity.dp(10.0F), 0, 0);
                        activity.listLayout.addView(empty);
                    } else {
                        Button viewLatest = new Button(activity);
                        viewLatest.setText(TuneUtil.getStringOrFallback(activity, 3316));
                        viewLatest.setAllCaps(false);
                        viewLatest.setOnClickListener(new StartsClickListener(activity, 0));
                        // -1 fills the parent's width and -2 wraps the height.
                        LinearLayout.LayoutParams latestParams = new LinearLayout.LayoutParams(-1, -2);
                        latestParams.topMargin = activity.dp(8.0F);
                        latestParams.bottomMargin = activity.dp(4.0F);
                        viewLatest.setLayoutParams(latestParams);
                        activity.listLayout.addView(viewLatest);

                        if (files.length >= 2) {
                            Button resumeIntro = new Button(activity);
                            resumeIntro.setText(TuneUtil.getStringOrFallback(activity, 3320));
                            resumeIntro.setAllCaps(false);
                            resumeIntro.setOnClickListener(new StartsClickListener(activity, 1));
                            LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(-1, -2);
                            introParams.bottomMargin = activity.dp(6.0F);
                            resumeIntro.setLayoutParams(introParams);
                            activity.listLayout.addView(resumeIntro);
                        }

                        Button resumeLast = new Button(activity);
                        resumeLast.setText(TuneUtil.getStringOrFallback(activity, 3321));
                        resumeLast.setAllCaps(false);
                        resumeLast.setOnClickListener(new StartsClickListener(activity, 2));
                        LinearLayout.LayoutParams lastParams = new LinearLayout.LayoutParams(-1, -2);
                        lastParams.bottomMargin = activity.dp(6.0F);
                        resumeLast.setLayoutParams(lastParams);
                        activity.listLayout.addView(resumeLast);
                        activity.appendRows(labels);
                    }
                }
                break;
            }
        }
    }
}
