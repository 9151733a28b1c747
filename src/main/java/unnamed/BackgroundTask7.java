/*
 * RUNS ONE SHORT JOB PER INSTANCE: THE CONSTRUCTOR STORES A JOB NUMBER AND TWO UNTYPED VALUES, AND
 * run() SWITCHES ON THE NUMBER, CASTING arg AND target TO WHATEVER THAT JOB EXPECTS. THE JOBS
 * COVER A UDP LISTEN LOOP AND PACKET SENDER FOR A HUD LINK, LAP COMPARISON AND LAP TIMER SCREENS,
 * SESSION AND LOG DIALOGS, LOG FILE DELETION, BILLING CALLBACKS AND PLACE SEARCH RESULTS. SEVERAL
 * JOBS CHAIN: ONE INSTANCE BUILDS ANOTHER WITH ITSELF AS arg AND POSTS IT TO THE UI THREAD, AND
 * THE SECOND INSTANCE THEN READS THE FIRST ONE'S FIELDS. A CALLER MUST PAIR EACH JOB NUMBER WITH
 * VALUES OF THE EXPECTED TYPES, OR THE CASTS IN run() THROW ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.LapCompareActivity;
import cc.mibevo.dashforge.LapTimerActivity;
import cc.mibevo.dashforge.LogViewerActivity;
import cc.mibevo.dashforge.NavActivity;
import cc.mibevo.dashforge.NightFinderActivity;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

// RUNNABLE THAT PERFORMS ONE OF SEVERAL SMALL TASKS, SELECTED BY taskId.
public final class BackgroundTask7 implements Runnable {
    // SELECTS WHICH TASK run() PERFORMS
    public final int taskId;

    // VALUES THE SELECTED TASK WORKS ON
    public final Object arg;
    public final Object target;

    /**
     * MAIN CONSTRUCTOR; THE FOUR-ARGUMENT OVERLOAD AT THE END TAKES THE SAME TWO VALUES WITH
     * target FIRST.
     */
    public BackgroundTask7(int id, Object arg, Object target) {
        this.taskId = id;
        this.arg = arg;
        this.target = target;
    }

    /**
     * HANDS THE REFRESH ANSWER IN target TO PlusUpgrade, USING THE CONTEXT HELD BY THE
     * PropertyCaptureTask IN arg.
     */
    private final void answerPlusUpgrade() {
        try {
            PlusUpgrade.handleProRefresh((Context) ((PropertyCaptureTask) this.arg).target, (ApiResult) this.target);
        } catch (Throwable e) {
            // ANY FAILURE IS ONLY LOGGED, SO THE CALLER SEES NO EXCEPTION.
            DiagnosticLog.log("ENT", "Plus upgrade: answer failed: " + e);
        } finally {
            // CLEARED IN finally SO THE FLAG IS RESET WHETHER THE ANSWER WAS HANDLED OR THREW.
            PlusUpgrade.refreshInFlight = false;
        }
    }

    /**
     * TURNS THE TRIAL REPLY IN target INTO A MESSAGE AND SHOWS IT; THE CONTEXT COMES FROM THE
     * ActionTask2 IN arg.
     */
    private final void answerProTrial() {
        Context context = (Context) ((ActionTask2) this.arg).fourthArg;
        String message;
        try {
            message = CacheState.handleTrialReply(context, (ApiResult) this.target);
        } catch (Throwable e) {
            // ON FAILURE THE MESSAGE FALLS BACK TO TEXT 104, SO A MESSAGE IS STILL SHOWN BELOW.
            message = TuneUtil.get(context, 104);
            DiagnosticLog.log("ENT", "Pro trial: answer failed: " + e);
        } finally {
            // RESET IN finally, BEFORE THE MESSAGE IS SHOWN, WHETHER OR NOT THE REPLY COULD BE
            // HANDLED.
            CacheState.signalPending = false;
        }
        CacheState.showTrialMessage(context, message);
    }

    /**
     * WRITES TO THE DEVICE IN SAFETY MODE, WITH THE ACTIVITY FROM THE ExportResult IN arg AND THE
     * DATA IN target; THE CallbackHub RECEIVES THIS INSTANCE SO IT CAN REACH BOTH VALUES LATER.
     */
    private final void requestSafetyCheck() {
        TuneTransfer.writeRam((Activity) ((ExportResult) this.arg).first, (OfflineResult) this.target,
                TuneMode.SAFETY, new CallbackHub(5, this));
    }

    /**
     * SHOWS A SINGLE TEXT LINE (THE STRING IN target) IN PLACE OF SEARCH RESULTS. THE
     * AutocompleteTask IN arg CARRIES THE QUERY AND A HOLDER WHOSE primary, secondary AND tertiary
     * FIELDS ARE READ AS THE SEARCH FIELD, THE RESULT CONTAINER AND THE Owner.
     */
    private final void showSearchMessage() {
        AutocompleteTask search = (AutocompleteTask) this.arg;
        CrankingSettingsHolder views = search.callback;
        String query = search.query;
        String message = (String) this.target;
        ViewGroup container = (LinearLayout) views.secondary;
        Owner owner = (Owner) views.tertiary;
        Dialog menu = (Dialog) owner.dialog;
        Activity activity = (Activity) owner.activity;
        // ONLY UPDATE WHILE THE DIALOG STILL SHOWS THE SAME QUERY
        if (menu != null && menu.isShowing()
                && ((EditText) views.primary).getText().toString().trim().equals(query)) {
            // EARLIER RESULTS OR MESSAGES ARE REMOVED SO ONLY THIS MESSAGE REMAINS.
            container.removeAllViews();
            TextView view = new TextView(activity);
            view.setText(TuneUtil.format(activity, 778, message));
            view.setPadding(owner.dp(8.0F), owner.dp(8.0F), owner.dp(8.0F), owner.dp(8.0F));
            view.setTextColor(-7696231);
            container.addView(view);
        }
    }

    @Override
    public final void run() {
        // EACH CASE RETURNS ON ITS OWN; NONE FALLS THROUGH TO THE NEXT.
        switch (this.taskId) {
            case 0: {
                // LISTENS FOR HUD PACKETS UNTIL THE LINK STOPS
                byte[] buf = new byte[128];
                // THE LOOP ENDS WHEN THE ReportingService running FLAG GOES FALSE; IT IS ALSO
                // CHECKED AFTER EACH PACKET BELOW, SO A STOP DURING HANDLING EXITS AT ONCE.
                while (((ReportingService) this.arg).running) {
                    try {
                        DatagramPacket request = new DatagramPacket(buf, buf.length);
                        ((DatagramSocket) this.target).receive(request);
                        // A NEGATIVE RESULT FROM handlePacket MEANS THE PACKET IS SKIPPED;
                        // OTHERWISE IT IS THE LENGTH USED FOR THE CHECKS BELOW.
                        int len = ReportingService.handlePacket(((ReportingService) this.arg), request);
                        if (len < 0) {
                            continue;
                        }
                        if (SpeedReading.hasValidHeader(len, buf)) {
                            // DESPITE ITS NAME, firstDevice IS TRUE WHENEVER THE SENDER DIFFERS
                            // FROM THE CURRENT targetAddress, OR NO TARGET IS SET YET.
                            boolean firstDevice = true;
                            if (((ReportingService) this.arg).targetAddress != null
                                    && ((ReportingService) this.arg).targetAddress.equals(request.getAddress())) {
                                firstDevice = false;
                            }
                            long now = SystemClock.elapsedRealtime();
                            long elapsed = now - ((ReportingService) this.arg).lastReplyTime;
                            // A DIFFERENT DEVICE IS IGNORED WHILE THE CURRENT ONE ANSWERED WITHIN 6 S
                            if (!firstDevice || ((ReportingService) this.arg).targetAddress == null || elapsed >= 6000) {
                                ((ReportingService) this.arg).lastReplyTime = now;
                                ((ReportingService) this.arg).targetAddress = request.getAddress();
                                ((ReportingService) this.arg).quietWarned = false;
                                // ON A NEW SENDER THE "FOUND" LINE IS LOGGED; FOR THE CURRENT
                                // SENDER ONLY A GAP OF 6000 MS OR MORE IS LOGGED, AS WHOLE SECONDS
                                // (7400 MS LOGS 7 S).
                                if (firstDevice) {
                                    DiagnosticLog.log("HUD", "HUD device found at " + request.getAddress() + " — switching to unicast");
                                } else if (elapsed >= 6000) {
                                    DiagnosticLog.log("HUD", "HUD device answering again after " + (elapsed / 1000) + " s — unicast only");
                                }
                                // READINGS ARE APPLIED ONLY WHEN THE SENDER IS ACCEPTED, SO AN
                                // IGNORED DEVICE CHANGES NOTHING.
                                SpeedReading.updateTemperature(len, buf);
                            }
                        } else {
                            // PACKETS WITHOUT THE HEADER THAT hasValidHeader CHECKS ARE TESTED FOR
                            // THE G-FORCE FORMAT; THE LENGTH CHECKS KEEP THE READS AT OFFSETS 4
                            // AND 8 INSIDE THE RECEIVED BYTES AND THE BUFFER.
                            if (len >= 12) {
                                if (len <= 128
                                        && (buf[0] & 255) == 165
                                        && (buf[1] & 255) == 90) {
                                    byte b = buf[2];
                                    int subtype = buf[3] & 255;
                                    // ONLY THIS TYPE BYTE WITH A NONZERO SUBTYPE IS USED; ANY
                                    // OTHER PACKET OF THIS FORM IS DROPPED.
                                    if (b == 71 && subtype >= 1) {
                                        GForceSensor.INSTANCE.onHudGForce(SpeedReading.readFloat(4, buf), SpeedReading.readFloat(8, buf));
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // ANY ERROR FROM receive() OR FROM HANDLING IS SWALLOWED ABOVE, SO THE LOOP
                    // KEEPS LISTENING UNTIL running IS CLEARED.
                    if (!((ReportingService) this.arg).running) {
                        return;
                    }
                }
                return;
            }
            case 1: {
                // ENCODES AND SENDS ONE PACKET TO THE HUD
                try {
                    // THE TARGET ADDRESS IS READ ONCE, SO BOTH SENDS USE THE SAME ADDRESS EVEN IF
                    // THE LISTEN LOOP CHANGES IT MEANWHILE.
                    InetAddress addr = ((ReportingService) this.arg).targetAddress;
                    ReportingService link = (ReportingService) this.arg;
                    byte[] raw = (byte[]) this.target;
                    byte[] encoded = null;
                    // WITHOUT A CONTEXT OR AN ENCODER, encoded STAYS NULL AND THE LOOP BELOW SENDS
                    // NOTHING. stop() STILL RUNS IN THE FINALLY BLOCK.
                    PacketSigner encoder = link.context == null ? null : HudPairing.getKeyFor(link.context, (byte) 1);
                    if (encoder != null) {
                        encoded = encoder.sign(raw);
                    }
                    // EACH PACKET GOES OUT TWICE
                    for (int attempt = 0; encoded != null && attempt < 2; attempt++) {
                        // WITH A KNOWN DEVICE THE PACKET GOES TO IT DIRECTLY ON PORT 45654 AS WELL
                        // AS BY BROADCAST; WITHOUT ONE ONLY THE BROADCAST IS SENT. A FAILED DIRECT
                        // SEND STILL LEAVES THE BROADCAST TO RUN.
                        if (addr != null) {
                            try {
                                link.socket.send(new DatagramPacket(encoded, encoded.length, addr, 45654));
                            } catch (Throwable ignored) {
                            }
                        }
                        link.broadcast(encoded);
                    }
                } finally {
                    ((ReportingService) this.arg).stop();
                }
                return;
            }
            case 2: {
                // BUILDS THE LAP COMPARISON SCREEN FROM THE LOADED SESSION IN target; arg CARRIES
                // THE ACTIVITY, THE LAYOUT TO FILL AND THE PLACEHOLDER TEXT TO REMOVE.
                LapCompareActivity this_ = (LapCompareActivity) ((ActionTask2) this.arg).fourthArg;
                LinearLayout layout = (LinearLayout) ((ActionTask2) this.arg).firstArg;
                // A FINISHING ACTIVITY GETS NO VIEWS; OTHERWISE THE PLACEHOLDER IS REMOVED BEFORE
                // CONTENT IS ADDED.
                if (this_.isFinishing()) {
                    return;
                } else {
                    layout.removeView((TextView) ((ActionTask2) this.arg).thirdArg);
                }
                RouteInfo s = (RouteInfo) this.target;
                Button[] b = this_.tabButtons;
                if (s != null) {
                    ArrayList filteredLaps = s.steps;
                    // DROPS LAPS WITH FEWER THAN TWO SAMPLES FROM THE SESSION'S OWN LIST; THE
                    // BACKWARD LOOP KEEPS THE REMAINING INDEXES VALID AFTER EACH REMOVAL.
                    for (int idx = filteredLaps.size() - 1; idx >= 0; idx--) {
                        if (((SampleBuffer) filteredLaps.get(idx)).size < 2) {
                            filteredLaps.remove(idx);
                        }
                    }
                }
                if (s != null) {
                    ArrayList laps = s.steps;

                    if (!laps.isEmpty()) {
                        this_.sessions = laps;
                        // FINDS THE FASTEST LAP AMONG LAPS WITH A POSITIVE lastTime, STARTING FROM
                        // THE FIRST LAP. EXAMPLE: TIMES 0, 95000, 90000 MOVE fastest TO 95000 AND
                        // THEN 90000; TIES KEEP THE EARLIER LAP. IF NO LAP HAS A POSITIVE TIME,
                        // THE FIRST LAP STAYS.
                        SampleBuffer fastest = (SampleBuffer) laps.get(0);
                        ArrayList all = this_.sessions;
                        int count = all.size();
                        for (int idx = 0; idx < count; idx++) {
                            SampleBuffer lap = (SampleBuffer) all.get(idx);
                            if (lap.lastTime > 0) {
                                if (fastest.lastTime > 0 && lap.lastTime >= fastest.lastTime) {
                                    continue;
                                }
                                fastest = lap;
                            }
                        }
                        // WITH "last", LAP A IS THE LAST LAP AND LAP B THE FASTEST; IF THE LAST
                        // LAP IS ALSO THE FASTEST, LAP B IS THE ONE BEFORE IT. EXAMPLE: THREE LAPS
                        // WITH THE FASTEST AT INDEX 2 GIVE A = INDEX 2 AND B = INDEX 1. A SINGLE
                        // LAP IS COMPARED WITH ITSELF.
                        if (this_.getIntent().getBooleanExtra("last", false)) {
                            this_.lapA = (SampleBuffer) this_.sessions.get(this_.sessions.size() - 1);
                            if (fastest == this_.lapA) {
                                if (this_.sessions.size() > 1) {
                                    fastest = (SampleBuffer) this_.sessions.get(this_.sessions.size() - 2);
                                } else {
                                    fastest = this_.lapA;
                                }
                            }

                            this_.lapB = fastest;
                        } else {
                            // WITHOUT "last", LAP A IS THE FASTEST AND LAP B THE LAST LAP, OR THE
                            // ONE BEFORE IT WHEN THE LAST LAP IS THE FASTEST.
                            this_.lapA = fastest;
                            if (this_.sessions.size() > 1) {
                                fastest = this_.sessions.get(this_.sessions.size() - 1) == this_.lapA ? ((SampleBuffer) this_.sessions.get(this_.sessions.size() - 2)) : ((SampleBuffer) this_.sessions.get(this_.sessions.size() - 1));
                            } else {
                                fastest = this_.lapA;
                            }

                            this_.lapB = fastest;
                        }
                        this_.addText(layout, s.mode, 18.0f, -1512723);
                        LinearLayout row1 = new LinearLayout(this_);
                        row1.setOrientation(0);
                        // THE TWO LAP BUTTONS START EMPTY; updateLabels FILLS THEM AT THE END,
                        // AFTER EVERY VIEW THE LABELS MAY USE HAS BEEN ASSIGNED.
                        Button first = this_.addTabButton(row1, "");
                        Button second = this_.addTabButton(row1, "");

                        // BOTH LISTENERS GET BOTH BUTTONS SO EITHER CAN RELABEL THE PAIR; THE LAST
                        // ARGUMENT TELLS WHICH ONE WAS PRESSED.
                        first.setOnClickListener(new LapCompareButtonListener(this_, first, second, 0));
                        second.setOnClickListener(new LapCompareButtonListener(this_, first, second, 1));
                        layout.addView(row1);

                        this_.deltaLabel = this_.addText(layout, "", 14.0f, -3222310);
                        LinearLayout row2 = new LinearLayout(this_);
                        row2.setOrientation(0);
                        TextView label = new TextView(this_);
                        label.setText(TuneUtil.get(this_, 1993));
                        label.setTextColor(-6643546);
                        label.setTextSize(13.0f);
                        label.setPadding(0, 0, this_.dp(6.0f), 0);
                        row2.addView(label);
                        // FILLS THE ACTIVITY'S tabButtons ARRAY, WHICH MUST HOLD AT LEAST FOUR
                        // ENTRIES; EACH LISTENER GETS A COPY OF THE LOOP INDEX.
                        for (int idx = 0; idx < 4; idx++) {
                            b[idx] = this_.addTabButton(row2, TuneUtil.get(this_, LapCompareActivity.tabLabelIds[idx]));
                            final int idxCopy = idx;
                            b[idx].setOnClickListener(new LapClickListener(this_, idxCopy, 0));
                        }

                        HorizontalScrollView h = new HorizontalScrollView(this_);
                        h.addView(row2);
                        layout.addView(h);
                        // WITHOUT A GPS FIX FOR LAP A, THE SELECTION IS RESET TO TAB 0 BEFORE THE
                        // TAB STYLES ARE APPLIED.
                        if (!LapCompareActivity.hasGpsFix(this_.lapA)) {
                            this_.selectedTab = 0;
                        }

                        this_.updateTabStyles();
                        this_.chartView = new MapTrackView(this_, this_);
                        layout.addView(this_.chartView, new LinearLayout.LayoutParams(-1, -2));
                        LinearLayout row11 = new LinearLayout(this_);
                        row11.setOrientation(0);
                        row11.setGravity(16);
                        this_.lapButton = this_.addTabButton(row11, TuneUtil.get(this_, 1994));
                        this_.lapButton.setOnClickListener(new LapCompareClick(this_, 0));
                        View play = this_.addTabButton(row11, "1×");
                        ClickHandler playClick = new ClickHandler(7, this_, play);
                        play.setOnClickListener(playClick);
                        this_.timeLabel = new TextView(this_);
                        this_.timeLabel.setTextColor(-3222310);
                        this_.timeLabel.setTextSize(14.0f);
                        this_.timeLabel.setTypeface(Typeface.MONOSPACE);
                        row11.addView(this_.timeLabel);
                        layout.addView(row11);
                        this_.infoLabel = new TextView(this_);
                        this_.infoLabel.setTextColor(-1512723);
                        this_.infoLabel.setTextSize(13.0f);
                        this_.infoLabel.setTypeface(Typeface.MONOSPACE);
                        this_.infoLabel.setPadding(this_.dp(8.0f), this_.dp(6.0f), this_.dp(8.0f), this_.dp(6.0f));
                        this_.infoLabel.setBackgroundColor(-16052718);
                        ScrollView infoScroll = new ScrollView(this_);
                        infoScroll.setBackgroundColor(-16052718);
                        infoScroll.setNestedScrollingEnabled(true);
                        infoScroll.addView(this_.infoLabel);
                        // THE INFO TEXT SCROLLS INSIDE A FIXED 170 DP BOX; NESTED SCROLLING LETS
                        // IT SCROLL INSIDE THE SCREEN'S OWN SCROLLING LAYOUT.
                        layout.addView(infoScroll, new LinearLayout.LayoutParams(-1, this_.dp(170.0f)));
                        LinearLayout row3 = new LinearLayout(this_);
                        row3.setOrientation(0);
                        // ONE BUTTON PER METRIC, 0 TO 5, LABELLED BY metricName; MODE 1 OF
                        // LapClickListener MARKS THESE AS METRIC BUTTONS, NOT TABS.
                        for (int idx = 0; idx < 6; idx++) {
                            View mb = this_.addTabButton(row3, this_.metricName(idx));
                            final int idxCopy1 = idx;
                            mb.setOnClickListener(new LapClickListener(this_, idxCopy1, 1));
                        }

                        View details = this_.addTabButton(row3, TuneUtil.get(this_, 1996));
                        details.setOnClickListener(new LapCompareClick(this_, 1));
                        HorizontalScrollView h3 = new HorizontalScrollView(this_);
                        h3.addView(row3);
                        layout.addView(h3);
                        this_.gaugeView = new LapCompareGraphView(this_, this_);
                        layout.addView(this_.gaugeView, new LinearLayout.LayoutParams(-1, this_.dp(220.0f)));
                        this_.addText(layout, TuneUtil.get(this_, 1997), 12.0f, -9527041);
                        this_.mapView = new LapCompareView(this_, this_);
                        layout.addView(this_.mapView, new LinearLayout.LayoutParams(-1, this_.dp(260.0f)));
                        this_.addNote(layout, TuneUtil.get(this_, 1998));
                        this_.updateLabels(first, second);
                        return;
                    }
                }
                // REACHED WHEN THE SESSION IS NULL OR NO LAP HAS AT LEAST TWO SAMPLES.
                this_.addNote(layout, TuneUtil.get(this_, 1992));
                return;
            }
            case 3: {
                // OFFERS A LOADED LAP (target) AS THE REFERENCE FOR THE RUNNING TRACKER, BUT ONLY
                // WHILE THE LOGGER'S SESSION IS STILL THE TRACKER IN arg.
                LapTimer2 datalogger = (LapTimer2) ((ActionTask2) this.arg).fourthArg;
                LapTracker tracker = (LapTracker) ((ActionTask2) this.arg).secondArg;
                if (datalogger.session == tracker) {
                    SampleBuffer reference = tracker.endSample;
                    // A LAP IS OFFERED WHEN THERE IS NO REFERENCE YET OR IT IS FASTER THAN THE
                    // CURRENT ONE (EXAMPLE: 92000 BEATS A 95000 REFERENCE).
                    if (reference == null || reference.lastTime > ((SampleBuffer) this.target).lastTime) {
                        SampleBuffer lap = (SampleBuffer) this.target;
                        // IT IS STORED ONLY WITH MORE THAN ONE SAMPLE AND A POSITIVE TIME, BUT THE
                        // LOG LINE AND notifyListeners RUN EITHER WAY.
                        if (lap.size > 1 && lap.lastTime > 0L) {
                            tracker.endSample = lap;
                        }
                        Utils.logAppend(new StringBuilder("reference ").append(LapTracker.formatLapTime(((SampleBuffer) this.target).lastTime)).append(" on "), ((Track) ((ActionTask2) this.arg).thirdArg).name, "LAP");
                        datalogger.notifyListeners();
                    }
                }
                return;
            }
            case 4: {
                String label = (String) this.target;
                // OPENS THE COMPARE SCREEN FOR THE SESSION NAMED IN target WITH "last" SET, SO IT
                // COMPARES THE LAST LAP WITH THE FASTEST; A NULL NAME SHOWS A TOAST INSTEAD.
                LapTimerActivity tracker = ((LapTimerTask) this.arg).activity;

                if (!tracker.isFinishing()) {
                    if (label == null) {
                        tracker.showLongToast(TuneUtil.get(tracker, 1637));

                    } else {
                        tracker.startActivity(new Intent(tracker, LapCompareActivity.class).putExtra("session", label).putExtra("last", true));
                    }

                }
                return;
            }
            case 5: {
                final LapTimer2 datalogger = (LapTimer2) this.target;
                // READ BEFORE stop() SO IT HOLDS THE RECORDING STATE FROM BEFORE STOPPING; THE
                // TOAST IS SHOWN ONLY IF A RECORDING WAS RUNNING.
                final boolean recordingToStop = datalogger.datalogRunning;
                LapTimerActivity activity3 = (LapTimerActivity) this.arg;
                datalogger.stop();

                // -1 IS SET BEFORE updateViews SO THE VIEWS ARE REFRESHED WITH NO LAP COUNT
                // CARRIED OVER.
                activity3.lastLapCount = -1;
                activity3.updateViews();
                if (recordingToStop) {
                    activity3.showToast(TuneUtil.get(activity3, 1666));

                }
                return;
            }
            case 6: {
                // THE ACTIVITY IS REACHED THROUGH TWO LEVELS: THE BackgroundTask5 IN arg HOLDS A
                // BackgroundTask7 WHOSE arg IS THE LapTimerActivity.
                BackgroundTask7 owner = (BackgroundTask7) ((BackgroundTask5) this.arg).target;
                LapTimerActivity laptimer = (LapTimerActivity) owner.arg;
                String msg = (String) this.target;
                // AN EMPTY MESSAGE IS REPLACED BY TEXT 1723 SO THE TOAST IS NEVER BLANK.
                msg = msg.isEmpty() ? TuneUtil.get((LapTimerActivity) owner.arg, 1723) : msg;
                laptimer.showLongToast(msg);

                return;
            }
            case 7: {
                // HANDS THIS INSTANCE TO A NEW THREAD NAMED "track-submit" SO THE WORK RUNS OFF
                // THE CALLING THREAD.
                new Thread(new BackgroundTask5(0, this), "track-submit").start();
                return;
            }
            case 8: {
                // LISTS SAVED SESSIONS WITH THEIR BEST LAP
                LapTimerActivity laptimer = ((LapTimerTask) this.arg).activity;

                if (laptimer.isFinishing()) {
                    return;
                }
                // EACH ITEM IS A RouteInfo; THE DIALOG ROWS KEEP THE LIST'S ORDER, SO
                // SessionPickListener CAN MAP A ROW INDEX BACK TO THE SAME LIST.
                final ArrayList sessions = (ArrayList) this.target;

                if (sessions.isEmpty()) {
                    laptimer.showLongToast(TuneUtil.get(laptimer, 1726));
                    return;
                }
                String[] items = new String[sessions.size()];
                // MEDIUM DATE STYLE WITH SHORT TIME STYLE, IN THE DEVICE LOCALE; durationMs IS
                // USED AS THE TIMESTAMP.
                DateFormat dateFmt = DateFormat.getDateTimeInstance(2, 3);
                for (int i = 0; i < sessions.size(); i++) {
                    RouteInfo s = (RouteInfo) sessions.get(i);
                    ArrayList lapsTook = s.steps;
                    int size = lapsTook.size();
                    String date = dateFmt.format(new Date(s.durationMs));
                    String name = s.mode;
                    Integer lapCount = lapsTook.size();
                    // THE BEST LAP IS THE SMALLEST POSITIVE lastTime; EXAMPLE: 0, 92000, 88000
                    // GIVE 88000. WITH NO POSITIVE TIME bestMs STAYS 0 AND IS FORMATTED AS IS.
                    long bestMs = 0;
                    int count = lapsTook.size();
                    for (int j = 0; j < count; j++) {
                        long t = ((SampleBuffer) lapsTook.get(j)).lastTime;
                        if (t > 0 && (bestMs == 0 || t < bestMs)) {
                            bestMs = t;
                        }
                    }
                    // THE LAP COUNT SELECTS THE PLURAL FORM AND IS ALSO PASSED AS A FORMAT VALUE.
                    items[i] = TuneUtil.plural(laptimer, 1727, size, date, name, lapCount, LapTracker.formatLapTime(bestMs));

                }
                new AlertDialog.Builder(laptimer).setTitle(TuneUtil.get(laptimer, 1728)).setItems(items, new SessionPickListener(laptimer, sessions, 2)).setNegativeButton(TuneUtil.get(laptimer, 1700), null).show();
                return;
            }
            case 9: {
                // SHOWS ALL LAPS OF A SESSION
                BackgroundTask7 this_ar = (BackgroundTask7) this.arg;
                // arg IS THE CASE 10 INSTANCE THAT POSTED THIS ONE; ITS arg IS THE ACTIVITY AND
                // ITS target THE SESSION FROM THE LIST.
                LapTimerActivity this_ = (LapTimerActivity) this_ar.arg;
                if (this_.isFinishing()) {
                    return;
                } else {
                    // PREFERS THE FULLY LOADED SESSION; IF LOADING RETURNED NULL, THE SESSION FROM
                    // THE LIST IS SHOWN INSTEAD.
                    final RouteInfo pickedSession = this.target != null ? (RouteInfo) this.target : (RouteInfo) this_ar.target;
                    final RouteInfo session = pickedSession;
                    StringBuilder allLapsInfo = new StringBuilder();
                    boolean metric = UnitConverter.isMetric(this_, "readout.speed");
                    ArrayList laps = session.steps;
                    int count = laps.size();
                    for (int i = 0; i < count; i++) {
                        allLapsInfo.append(LapTimerActivity.buildLapSummary(this_, (SampleBuffer) laps.get(i), metric));
                        // A BLANK LINE SEPARATES LAPS; trim() BELOW REMOVES THE ONE AFTER THE LAST
                        // LAP.
                        allLapsInfo.append("\n\n");
                    }
                    TextView infoTextView = new TextView(this_);
                    infoTextView.setText(allLapsInfo.toString().trim());
                    infoTextView.setTypeface(Typeface.MONOSPACE);
                    infoTextView.setTextSize(13.0f);
                    infoTextView.setTextColor(-3222310);
                    infoTextView.setPadding(this_.dp(16.0f), this_.dp(8.0f), this_.dp(16.0f), this_.dp(8.0f));
                    ScrollView scrollView = new ScrollView(this_);
                    scrollView.addView(infoTextView);
                    // THE THREE BUTTONS SHARE ONE LISTENER CLASS; MODES 2, 1 AND 0 SELECT THE
                    // ACTION FOR THE NEUTRAL, NEGATIVE AND POSITIVE BUTTON.
                    new AlertDialog.Builder(this_).setTitle(session.mode).setView(scrollView).setNeutralButton(TuneUtil.get(this_, 1710), new LapSessionClickListener(this_, session, 2)).setNegativeButton(TuneUtil.get(this_, 1731), new LapSessionClickListener(this_, session, 1)).setPositiveButton(TuneUtil.get(this_, 1732), new LapSessionClickListener(this_, session, 0)).show();
                    return;
                }
            }
            case 10: {
                Activity this_ = (LapTimerActivity) this.arg;
                RouteInfo s = (RouteInfo) this.target;

                // LOADS THE FULL SESSION BY ITS TITLE, THEN POSTS CASE 9 TO THE UI THREAD WITH
                // THIS INSTANCE AS arg SO CASE 9 CAN REACH THE ACTIVITY AND THE ORIGINAL SESSION.
                RouteInfo pickedSession = LapStorage.loadSession(this_, s.title, false);
                this_.runOnUiThread(new BackgroundTask7(9, this, pickedSession));
                return;
            }
            case 11: {
                List tracks = (ArrayList) this.target;
                Activity activity3 = (Activity) ((ActionTask2) this.arg).firstArg;
                // CLEARS THE STATIC ACTIVITY REFERENCE ONLY IF IT STILL POINTS AT THIS ACTIVITY,
                // SO A NEWER ONE IS LEFT IN PLACE.
                if (LogFile.activity == activity3) {
                    LogFile.activity = null;
                }

                if (activity3.isFinishing()) return;


                if (activity3.isDestroyed()) return;

                // WITH NO TRACKS THE RUNNABLE IN thirdArg RUNS INSTEAD OF SHOWING AN EMPTY LIST.
                if (tracks.isEmpty()) {
                    Runnable retry = (Runnable) ((ActionTask2) this.arg).thirdArg;
                    retry.run();
                    return;
                }
                String[] names = new String[tracks.size()];
                for (int i = 0; i < tracks.size(); i++)
                    names[i] = DashForgeUtils.displayName(((LogEntry) tracks.get(i)).name);

                // THE LISTENER RECEIVES THIS INSTANCE SO IT CAN MAP THE PICKED ROW BACK TO THE
                // LIST IN target.
                new AlertDialog.Builder(activity3).setTitle((String) ((ActionTask2) this.arg).secondArg).setItems(names, new DialogActionListener(2, this)).setNegativeButton(TuneUtil.get(activity3, 11), null).show();
                return;
            }
            case 12: {
                LogViewerActivity this_ = (LogViewerActivity) ((ActionTask2) this.arg).fourthArg;
                // RESULTS ARRIVING AFTER THE ACTIVITY IS DESTROYED ARE DROPPED.
                if (this_.destroyed) return;
                TraceGraphView requested = (TraceGraphView) ((ActionTask2) this.arg).secondArg;
                // IGNORE RESULTS FOR A CHART THAT IS NO LONGER SHOWN
                if (requested != null && requested == this_.chartView) {
                    LogFile printer = (LogFile) this.target;
                    // A MISSING LOG OR ONE WITH FEWER THAN TWO ROWS GETS A TOAST AND LEAVES THE
                    // CHART UNCHANGED.
                    if (printer == null || printer.rowCount < 2) {
                        Toast.makeText(this_, TuneUtil.get(this_, 1774), Toast.LENGTH_LONG).show();
                        return;
                    }
                    this_.chartView.setData(printer);
                    this_.selectedTag = DashForgeUtils.formatSessionName(((LogEntry) ((ActionTask2) this.arg).firstArg).name);

                    LogViewerActivity.updateTitle(this_);
                    return;
                }
                return;
            }
            case 13: {
                // DELETES A LOG FILE TOGETHER WITH ITS EXPORTED COPIES
                Context ctx = (Context) this.target;
                // THE ENTRY ITSELF IS DELETED FIRST, BY DOCUMENT TREE, BY CONTENT RESOLVER, OR AS
                // A PLAIN FILE, DEPENDING ON WHAT IT HOLDS.
                LogEntry targetEntry = ((LogEntryDialogListener) this.arg).entry;
                String requestFile = targetEntry.name;
                String baseName = LogFile.stripExtension(requestFile);

                Uri uri = targetEntry.uri;
                if (uri != null && DashForgeUtils.isDocumentTreeUri(uri)) {
                    DashForgeUtils.deleteDocument(ctx, uri);
                } else {
                    try {
                        if (uri != null) {
                            ctx.getContentResolver().delete(uri, null, null);
                        } else if (targetEntry.file != null && targetEntry.file.exists()) {
                            targetEntry.file.delete();
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // EACH VARIANT IS THE ORIGINAL NAME OR THE BASE NAME FROM LogFile.stripExtension
                // WITH ".csv" OR ".csv.txt" ADDED; ALL OF THEM ARE SEARCHED IN EVERY LOCATION
                // BELOW.
                String[] requestVariants = new String[]{requestFile, baseName.concat(".csv"), baseName.concat(".csv.txt")};
                ArrayList<TreeFile> existing = null;
                try {
                    TreeFile dir = DashForgeUtils.findDashForgeFolder(ctx);
                    if (dir != null) existing = DashForgeUtils.listChildren(ctx, dir.treeUri, dir);
                } catch (Throwable ignored) {
                }
                for (String fileName : requestVariants) {
                    if (existing != null) {
                        for (TreeFile e : existing) {
                            // FOLDERS ARE SKIPPED, AND SO IS THE ENTRY'S OWN URI, WHICH WAS
                            // HANDLED ABOVE.
                            if (!e.isFolder && e.name.equals(fileName) && !e.documentUri.equals(uri)) {
                                DashForgeUtils.deleteDocument(ctx, e.documentUri);
                            }
                        }
                    }
                    try {
                        // MEDIA STORE DELETES MATCH BY DISPLAY NAME AND A RELATIVE PATH PREFIX;
                        // EACH IS WRAPPED ON ITS OWN SO ONE FAILURE DOES NOT STOP THE OTHER
                        // LOCATIONS.
                        ctx.getContentResolver().delete(DashForgeUtils.filesUri("external"), "_display_name = ? AND relative_path LIKE ?", new String[]{fileName, "Documents/DashForge/%"});
                    } catch (Throwable ignored) {
                    }
                    for (String relPattern : new String[]{"Download/DashForge/%", "Download/MS3Dash/%"}) {
                        try {
                            ctx.getContentResolver().delete(Uri.parse("content://media/external/downloads"), "_display_name = ? AND relative_path LIKE ?", new String[]{fileName, relPattern});
                        } catch (Throwable ignored) {
                        }
                    }
                    File[] dirs = DashForgeUtils.getFolderCandidates();
                    // ASSUMES getFolderCandidates() RETURNS AT LEAST 5 DIRECTORIES.
                    for (int i = 0; i < 5; i++) {
                        File f = new File(dirs[i], fileName);
                        try {
                            if (f.exists()) f.delete();
                        } catch (Throwable ignored) {
                        }
                    }
                    // ALSO REMOVES A COPY IN THE APP'S OWN "logs" FOLDER.
                    File internal = new File(new File(ctx.getExternalFilesDir(null), "logs"), fileName);
                    try {
                        if (internal.exists()) internal.delete();
                    } catch (Throwable ignored) {
                    }
                }
                ((LogEntryDialogListener) this.arg).activity.runOnUiThread(new BackgroundTask5(6, this));

                return;
            }


            case 14: {
                CaptureRecorder recorder = (CaptureRecorder) this.target;
                // HERE arg IS THE RESULT STRING AND target THE RECORDER, THE REVERSE OF MOST OTHER
                // CASES.
                recorder.callbacks.onResult((String) this.arg);
                return;
            }

            case 15: {
                OfflineResult contents = (OfflineResult) this.target;
                AutoTuneTask pending = (AutoTuneTask) this.arg;
                Activity activity = (Activity) pending.activity;
                // NOTHING IS SHOWN ON A FINISHING OR DESTROYED ACTIVITY, NOT EVEN THE PROGRESS
                // DIALOG DISMISSAL.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                ProgressDialog progress = (ProgressDialog) pending.dialog;

                try {
                    // DISMISS ERRORS ARE IGNORED SO THE RESULT IS STILL HANDLED.
                    progress.dismiss();
                } catch (Throwable ignored) {
                }

                if (contents == null) {

                    // A NULL RESULT SHOWS AN INFO DIALOG WITH TEXTS 1479 AND 1480 AND IMPORTS
                    // NOTHING.
                    LapStorage.showInfoDialog(activity, TuneUtil.get(activity, 1479), TuneUtil.get(activity, 1480), false);
                    return;
                }

                // THE IMPORT USES THE VALUES SAVED IN THE AutoTuneTask; THE SOURCE TAG IS "mst:"
                // FOLLOWED BY THE RESULT'S id.
                LapStorage.importTuneFile(activity, (SettingsProfile) pending.input, (String) pending.text, (String) pending.tag, (ParsedRecord) pending.options, contents, "mst:" + contents.id, (Runnable) pending.callback);
                return;
            }
            case 16: {
                // STARTS A PLACE SEARCH AROUND THE USER'S POSITION
                DebouncedSearchWatcher box = (DebouncedSearchWatcher) this.arg;
                Owner owner = box.owner;
                String query = (String) this.target;
                EditText input = box.field;
                LinearLayout results = box.container;
                RequestHook access = DashForgeUtils.createMapProvider((Activity) owner.activity);
                // WITHOUT A CONNECTED PROVIDER NO SEARCH STARTS AND THE RESULT LIST IS LEFT AS IS.
                if (access.isConnected()) {
                    NavActivity nav = ((NavGestureListener) owner.gesture).activity;
                    double userLat = nav.userLat;
                    double userLon = nav.userLon;
                    // THE HOLDER CARRIES THE OWNER, FIELD AND CONTAINER TO THE SEARCH THREAD; CASE
                    // 28 AND THE DEFAULT CASE LATER READ THEM BACK TO SHOW RESULTS.
                    CrankingSettingsHolder views = new CrankingSettingsHolder(15, owner, input, results, false);
                    new Thread(new AutocompleteTask(query, userLat, userLon, access, views)).start();
                }
                return;
            }


            case 17: {
                VoiceGuidance recognizer = (VoiceGuidance) this.arg;
                Toast.makeText(recognizer.navActivity, (String) this.target,
                        Toast.LENGTH_LONG).show();
                return;
            }

            case 18: {
                TreeMap parsedCsv = (TreeMap) this.target;
                PropertyCaptureTask l = (PropertyCaptureTask) this.arg;
                NightFinderActivity nf = (NightFinderActivity) l.target;
                // CLEARED BEFORE THE FINISHING CHECK SO THE SCAN FLAG IS RESET EVEN IF THE RESULT
                // IS DROPPED.
                nf.scanning = false;
                if (nf.isFinishing()) return;
                // exportRaw PICKS WHICH SNAPSHOT THE SCAN FILLS; THE STATUS LINE SHOWS HOW MANY
                // ENTRIES IT HOLDS.
                if (l.exportRaw) {
                    nf.snapshotA = parsedCsv;
                    nf.statusView.setText(TuneUtil.format(nf, 2619, Integer.valueOf(parsedCsv.size())));
                } else {
                    nf.snapshotB = parsedCsv;
                    nf.statusView.setText(TuneUtil.format(nf, 2620, Integer.valueOf(parsedCsv.size())));
                }
                // ANY EARLIER DIFF IS CLEARED BECAUSE A SNAPSHOT HAS CHANGED.
                nf.diffReport = null;
                return;
            }
            case 19: {
                // USES CACHED PRODUCTS OR CONNECTS TO BILLING FIRST
                List servicePurchases = BillingHelper.pendingItems;
                if (servicePurchases != null) {
                    ListResultListener callbacks = (ListResultListener) this.target;
                    // CACHED ITEMS ARE GIVEN TO THE CALLBACK AT ONCE WITH CODE 0, WITHOUT
                    // CONNECTING.
                    callbacks.onResult(0, servicePurchases);
                } else {
                    Context act = (Context) this.arg;
                    // OTHERWISE THE TWO ProductsStep INSTANCES, MODES 0 AND 1, ARE HANDED TO
                    // whenConnected WITH THIS INSTANCE.
                    BillingHelper.whenConnected(act, new ProductsStep(this, 0), new ProductsStep(this, 1));
                }
                return;
            }

            case 20: {
                ApiResponse result = (ApiResponse) this.target;
                List list = (List) this.arg;
                int code = BillingHelper.mapResultCode(result);
                ArrayList<Purchase> purchases = BillingHelper.parsePurchases(list);
                DiagnosticLog.log("BILLING", "Play billing: purchases updated (" + code + ", " + purchases.size() + ")");
                // THE ONE-SHOT CALLBACK IS TAKEN AND CLEARED BEFORE IT IS CALLED, SO IT RUNS ONCE
                // FOR THIS UPDATE EVEN IF IT THROWS.
                LinkStatusListener updateCb = BillingHelper.purchaseCache;
                BillingHelper.purchaseCache = null;
                if (updateCb != null) {
                    try {
                        updateCb.onItems(code, purchases);
                    } catch (Throwable th) {
                        Utils.logWithError("Play billing: ", "BILLING", th);
                    }
                }
                // ITERATES A COPY SO A CALLBACK CAN CHANGE pendingPurchases WITHOUT BREAKING THE
                // LOOP; A CALLBACK THAT THROWS IS LOGGED AND THE REST STILL RUN.
                ArrayList<ItemsCallback> bcs = new ArrayList<>(BillingHelper.pendingPurchases);
                for (ItemsCallback bc : bcs) {
                    try {
                        bc.onItems(code, purchases);
                    } catch (Throwable th) {
                        Utils.logWithError("Play billing: ", "BILLING", th);
                    }
                }
                return;
            }
            case 21: {
                // CONNECTS BILLING FOR THE CONTEXT IN target; TWO BillingTask INSTANCES, MODES 0
                // AND 1, HOLD THIS INSTANCE.
                BillingHelper.whenConnected((Context) this.target, new BillingTask(this, 0), new BillingTask(this, 1));
                return;
            }
            case 22: {
                ApiResponse result = (ApiResponse) this.target;
                // THE PURCHASE IS FOUND BY WALKING BACK THROUGH THE CHAIN THAT STARTED THE
                // ACKNOWLEDGEMENT: CallbackHub OWNER, THEN BackgroundTask5 target, THEN THE
                // BackgroundTask7 WHOSE target IS THE PURCHASE.
                Purchase acknowledged = (Purchase) ((BackgroundTask7) ((BackgroundTask5) ((CallbackHub) this.arg).owner).target).target;
                DiagnosticLog.log("BILLING", "Play billing: acknowledged " + acknowledged.productId + " (" + BillingHelper.describeResult(result) + ")");
                return;
            }
            case 23: {
                // ACKNOWLEDGES A COMPLETED PURCHASE THAT IS NOT YET ACKNOWLEDGED
                Purchase prev = (Purchase) this.target;
                // ONLY A FINISHED PURCHASE WITH A TOKEN THAT IS NOT YET ACKNOWLEDGED IS SENT; A
                // NULL OR PENDING PURCHASE IS SKIPPED.
                if (prev != null && !prev.acknowledged && !prev.pending
                        && prev.purchaseToken != null) {
                    Context act = (Context) this.arg;
                    BillingHelper.whenConnected(act, new BackgroundTask5(27, this), new RunnableAction(7, this));
                }
                return;
            }
            case 24: {
                PurchaseRunnable request = (PurchaseRunnable) this.arg;
                ResultListener4 callback = request.listener;

                try {

                    // PASSES THE SERVER ANSWER IN target WITH THE SAVED REQUEST DETAILS.
                    PlayBilling.onPurchaseResult(request.context, request.request, request.purchaseToken, request.silent, (ApiResult) this.target, callback);

                } catch (Throwable e) {
                    // ON FAILURE THE REQUEST'S ORIGIN IS REMOVED FROM inFlight AND THE LISTENER
                    // STILL GETS A Response WITH CODE 4 AND TEXT 175.
                    PlayBilling.inFlight.remove(request.origin);
                    DiagnosticLog.log("BILLING", "Play: answer failed: " + e);
                    callback.onResult(new Response(4, request.request.productId, null, TuneUtil.get(request.context, 175), request.silent, 0, null, null));
                }
                return;
            }
            case 25:
                answerPlusUpgrade();
                return;
            case 26:
                answerProTrial();
                return;
            case 27: {
                requestSafetyCheck();
                return;
            }
            case 28: {
                showSearchMessage();
                return;
            }
            default: {
                // SHOWS PLACE SEARCH RESULTS WHILE THE DIALOG STILL SHOWS THE SAME QUERY
                AutocompleteTask this_ = (AutocompleteTask) this.arg;
                CrankingSettingsHolder mapper = this_.callback;
                String query = this_.query;
                ArrayList places = (ArrayList) this.target;
                LinearLayout b = (LinearLayout) mapper.secondary;
                Owner target = (Owner) mapper.tertiary;
                Dialog menu = (Dialog) target.dialog;
                Activity activity = (Activity) target.activity;

                if (menu != null && menu.isShowing() && ((EditText) mapper.primary).getText().toString().trim().equals(query)) {
                    b.removeAllViews();
                    // AN EMPTY LIST SHOWS TEXT 777 INSTEAD OF ROWS.
                    if (places.isEmpty())

                    {
                        TextView emptyView = new TextView(activity);
                        emptyView.setText(TuneUtil.get(activity, 777));
                        emptyView.setPadding(target.dp(8.0f), target.dp(8.0f), target.dp(8.0f), target.dp(8.0f));
                        emptyView.setTextColor(-7696231);
                        b.addView(emptyView);
                    }
                    else {
                        int count = places.size();
                        for (int i = 0; i < count; i++) {
                            // EACH PLACE IS A STRING ARRAY, PASSED AS IS TO addPlaceRow.
                            target.addPlaceRow(b, (String[]) places.get(i));
                        }
                    }

                    return;
                }
                return;
            }

        }

    }

    // SAME AS THE MAIN CONSTRUCTOR WITH THE TWO VALUES IN THE OTHER ORDER; THE FLAG ONLY SELECTS THIS OVERLOAD
    public BackgroundTask7(int id, Object target, Object arg, boolean swapped) {
        // THE SAME THREE FIELDS ARE SET AS BY THE MAIN CONSTRUCTOR, SO run() BEHAVES THE SAME FOR
        // EITHER ONE.
        this.taskId = id;
        this.target = target;
        this.arg = arg;
    }
}
