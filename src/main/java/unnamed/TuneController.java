package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One VE auto-tune session, the one VeAutoTuneActivity drives: the 16x16 VE table with its rpm and
 * load axes, the learner that turns live samples into corrections, the values shown and written
 * back through the ECU link, and the run state. The statics hold the session that owns the ECU's
 * VE page and the helpers that the tuning screens share.
 */
public final class TuneController {
    /** Set while the session's pages are burned. */
    public static volatile boolean burning;
    /** The session whose writes are live on the ECU; writes by others to its pages are refused. */
    public static volatile TuneController current;
    /** The first session that left an unburned change. */
    public static volatile TuneController activeController;
    /** The session open on the auto-tune screen. */
    public static volatile TuneController active;
    /** A session being restored from its saved state. */
    public static volatile TuneController pendingSession;
    /** A session waiting for the tune switch of its car. */
    public static volatile TuneController pendingTune;
    /** The preparation request that is running, if any. */
    public static volatile MultiCallback3 pendingPrepare;
    public static volatile String statusMessage = "";
    public static volatile String statusNote = "";
    public static volatile String prepareStatus = "";
    public static volatile String retryStatus = "";
    /** True once the user asked not to be offered the VE pages' burn again. */
    public static volatile boolean offerHidden;
    /** True while the live session's page guard is lifted (the session writes its own pages). */
    public static volatile boolean suppressed;
    public static final int[] NO_CELLS = new int[0];
    public static final int[] EMPTY_RESULT = NO_CELLS;
    public static final String PREFS = "dashforge";

    public VeAutoTuneActivity activity;
    public final Context context;
    public final Context appContext;
    public final Context host;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long tickIntervalMs = 250L;
    public final EcuConfig ecu;
    public final EcuConfig device;
    public final EcuConfig pageSource;
    /** The car's signature: it keys the saved session, the tune switches and the pending burns. */
    public final String signature;
    public final String ecuSignature;
    public final String label;
    public final String switches;
    public final String currentTuneKey;
    public final String owner;
    public final String tableName;
    public final String tuneName;
    public final TableSetting veTable;
    public final TableSetting veField;
    public final TableSetting setting;
    public final TableSetting rpmTable;
    public final TableSetting loadTable;
    /** The VE table's page number. */
    public final int pageNumber;
    /** The VE table's bytes as the ECU holds them; tuneData reads cells from them. */
    public final byte[] page;
    public final float[] rpmAxis;
    public final float[] loadAxis;
    /** The VE table's bytes as read at the start; a backup is saved from them before analysis. */
    public final byte[] tuneBytes;
    public final byte[] expectedBytes;
    public final TableSetting tuneData;
    /** The values as the ECU holds them, [load][rpm]; cellValues and cells are the same array. */
    public final double[][] values;
    public final double[][] cellValues;
    public final double[][] cells;
    /** The values at the start of the session, [load][rpm]. */
    public final double[][] baseline;
    public final double[][] tableA;
    public final double[][] tableB;
    /** Written values the ECU has not confirmed yet (NaN where none). */
    public final double[][] pendingValues;
    public final VeTableLearner learner;
    /** What keeps the run's samples: the learner. */
    public final Object tracker;
    public final ExhaustDelayModel delayModel;
    public final LearnerConfig config;
    /** The learner, under the name the table's readers and writers lock and update it by. */
    public final VeTableLearner grid;
    public final TableSetting taskQueue;
    public final long startTime;
    public final Object lock = new Object();
    public final ArrayList queue = new ArrayList();
    public final HashSet touchedKeys = new HashSet();
    public final HashSet dirtyKeys = new HashSet();
    public final HashSet processedLogs = new HashSet();
    /** The cells this session may change, [row][column]; all of them unless the user picked some. */
    public final CellMask cellMask = new CellMask();
    /** The logs whose result was written in this session (CallbackHub 23 adds them): processedLogs. */
    public final HashSet appliedCells = this.processedLogs;
    /** Set once this session's VE table was backed up before a write from the results dialog. */
    public boolean backupTaken;
    /** Set once the user confirmed the session's first write. */
    public boolean confirmed;
    public int cellCount;
    public int unchangedCount;
    /** The VE table as the heatmap, Results and Apply read it; its learner is the session's. */
    public TableModel table;
    public TableModel tableModel;
    public TableModel overlay;
    public TableModel pendingSwitch;
    /** The idle VE table while a revert writes it back (its write is live while active is set). */
    public TableModel pendingWrite;
    public Object profile;
    public Object embedInWork;
    public boolean userOption;
    /** Whether the run writes corrections to the ECU as it learns (else it only learns). */
    public final boolean burst;
    public boolean needsIdleTable;
    public boolean checked;
    public int veMode;
    public String modeNote = "";
    public boolean fromCurrentRun = true;
    public boolean restoring;
    public boolean needsRefresh;
    public boolean ignored;
    public boolean loaded;
    public boolean locked;
    public volatile boolean running;
    public volatile boolean paused;
    public volatile boolean stopped;
    public volatile boolean closed;
    public volatile boolean aborted;
    public volatile boolean cancelled;
    public volatile boolean busy;
    public volatile boolean tuning;
    public volatile boolean inFlight;
    public boolean limited;
    public boolean keepState;
    public boolean keepStatus;
    public boolean hasPendingChange;
    public boolean hasQueued;
    public boolean statusShown;
    public String pauseReason = "";
    public String pendingMessage = "";
    public String statusText = "";
    public String lastError;
    public int errorCode;
    public int appliedCount;
    public int restoredCount;
    public int conflicts;
    public int progress;
    public double meanValue = Double.NaN;
    public double outcome = Double.NaN;
    public double sdValue;

    //─── What the HUD coach packet reads (ReportingService) ──────────────────
    /** The learner, whose cells around the live one the HUD shows. */
    public final VeTableLearner rpm;
    /** Set once the session is closed: the HUD gets no more frames of it. */
    public volatile boolean disabled;
    /**
     * Refreshed on each tick: ready while the run learns (running, not paused), load while the
     * engine is too cold for samples (no cell is offered then), throttle while the run writes as
     * it learns; ignition and maxRpm the mean change and its spread that the screen shows.
     */
    public volatile boolean ready;
    public volatile boolean load;
    public volatile boolean throttle;
    public volatile double ignition = Double.NaN;
    public volatile double maxRpm = Double.NaN;

    /** The cells written so far. */
    public final int offset() {
        return this.appliedCount;
    }

    /** The rpm and load of the learner's latest sample, or null before the first. */
    public final double[] scores() {
        synchronized (this.learner) {
            int n = this.learner.history.size();
            HistorySample s = n == 0 ? null : (HistorySample) this.learner.history.get(n - 1);
            return s == null ? null : new double[]{s.rpm, s.load};
        }
    }

    public TuneController(VeAutoTuneActivity activity, String signature, EcuConfig ecu, TableSetting veTable, TableSetting rpmTable, TableSetting loadTable, float[] rpmAxis, float[] loadAxis, byte[] tuneBytes, double[][] values, LearnerConfig config, double[] limits, ExhaustDelayModel delayModel, float[] afrRange, boolean burst, long startTime) {
        this.activity = activity;
        this.context = activity;
        this.appContext = activity.getApplicationContext();
        this.host = this.appContext;
        this.signature = signature == null ? "" : signature.trim();
        this.ecuSignature = this.signature;
        this.label = this.signature;
        this.switches = this.signature;
        this.currentTuneKey = this.signature;
        this.owner = this.signature;
        this.ecu = ecu;
        this.device = ecu;
        this.pageSource = ecu;
        this.veTable = veTable;
        this.veField = veTable;
        this.setting = veTable;
        this.rpmTable = rpmTable;
        this.loadTable = loadTable;
        this.pageNumber = veTable.setting.unusedInt;
        this.tableName = veTable.setting.name;
        this.tuneName = this.signature;
        this.rpmAxis = rpmAxis;
        this.loadAxis = loadAxis;
        this.tuneBytes = tuneBytes;
        this.expectedBytes = tuneBytes;
        this.tuneData = veTable;
        this.page = tuneBytes;
        this.values = values;
        this.cellValues = values;
        this.cells = values;
        this.baseline = copy(values);
        this.tableA = this.baseline;
        this.tableB = values;
        this.pendingValues = new double[values.length][values.length == 0 ? 0 : values[0].length];
        for (double[] row : this.pendingValues) {
            java.util.Arrays.fill(row, Double.NaN);
        }
        this.config = config;
        this.delayModel = delayModel;
        this.learner = new VeTableLearner(rpmAxis, loadAxis, values, config, delayModel, new DoubleMapper(veTable.setting, 0), limits[0], limits[1], afrRange);
        this.burst = burst;
        this.grid = this.learner;
        this.rpm = this.learner;
        this.taskQueue = veTable;
        this.startTime = startTime;
        this.tracker = this.learner;
        this.learner.state = loadState(activity);
        this.table = new TableModel(veTable, rpmAxis, loadAxis, tuneBytes, values, values, limits, this.learner);
    }

    /**
     * A session as the preparation (VerificationCheck) makes it, with the screen's delay model and
     * AFR window: checked once the ECU's settings passed their checks, veMode how the fuel2Mode or
     * loadCombine check found VE combined (0 VE1 alone; 1 multiplied, 2 added, 3 switched) and
     * modeNote its note.
     */
    public TuneController(VeAutoTuneActivity activity, String signature, EcuConfig ecu, TableSetting veTable, TableSetting rpmTable, TableSetting loadTable, float[] rpmAxis, float[] loadAxis, byte[] tuneBytes, double[][] values, LearnerConfig config, double[] limits, boolean checked, int veMode, String modeNote, long startTime) {
        this(activity, signature, ecu, veTable, rpmTable, loadTable, rpmAxis, loadAxis, tuneBytes, values, config, limits, loadTable(activity), new float[]{(float) loadState(activity).afrLow, (float) loadState(activity).afrHigh}, activity.idle, startTime);
        this.checked = checked;
        this.veMode = veMode;
        this.modeNote = modeNote;
    }

    /** A set of table cells. */
    public static final class CellMask {
        public final boolean[][] grid = new boolean[16][16];

        public final boolean isSet(int column, int row) {
            return row >= 0 && row < 16 && column >= 0 && column < 16 && this.grid[row][column];
        }

        /** Takes the screen's selection (row-major, 16 a row); no selection means every cell. */
        public final void setFrom(boolean[] selected) {
            boolean any = false;
            for (boolean b : selected) {
                any |= b;
            }
            for (int i = 0; i < 256; i++) {
                this.grid[i / 16][i % 16] = !any || selected[i];
            }
        }
    }

    public static double[][] copy(double[][] values) {
        double[][] out = new double[values.length][];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i].clone();
        }
        return out;
    }

    //─── Tables and signatures ───────────────────────────────────────────────

    /** The car's signature as the ECU reports it, trimmed; "" when none is known. */
    public static String signatureFor(Context context) {
        String sig = TuneUtil.getSignatureForDisplay(context);
        return sig == null ? "" : sig.trim();
    }

    /** The key of the tune whose switches apply to the linked car, or null when no car is known. */
    public static String findActiveTune(DashActivity activity) {
        String sig = signatureFor(activity);
        return sig.isEmpty() ? null : sig;
    }

    /** The tune a daily backup of the linked car is stored under. */
    public static String tuneFile(DashActivity activity) {
        return findActiveTune(activity);
    }

    /** The VE table entry of the car's layout ("veTable1", else "veTable"), or null. */
    public static LinkedRule findVeTable(Context context) {
        List tables = ResourceCache.getList(context, TuneUtil.getSignatureFromPrefs(context));
        if (tables == null) {
            return null;
        }
        for (String key : new String[]{"veTable1", "veTable"}) {
            for (Object o : tables) {
                if (key.equals(((LinkedRule) o).zChannel)) {
                    return (LinkedRule) o;
                }
            }
        }
        return null;
    }

    /** The VE table, its rpm axis and its load axis, or null unless they are 256, 16 and 16 cells. */
    public static TableSetting[] loadTables(Context context) {
        LinkedRule ve = findVeTable(context);
        if (ve == null) {
            return null;
        }
        TableSetting table = TableSetting.forSetting(context, ve.zChannel);
        TableSetting rpms = TableSetting.forSetting(context, ve.xChannel);
        TableSetting loads = TableSetting.forSetting(context, ve.yChannel);
        if (table == null || rpms == null || loads == null || table.elementCount() != 256 || rpms.elementCount() != 16 || loads.elementCount() != 16) {
            return null;
        }
        return new TableSetting[]{table, rpms, loads};
    }

    /** The tables the running session holds, or null when no session runs. */
    public static TableSetting[] loadTableSettings(Context context) {
        TuneController live = current;
        if (live == null || live.closed) {
            return null;
        }
        return new TableSetting[]{live.veTable, live.rpmTable, live.loadTable};
    }

    /** The pages that hold the live session's VE table and its axes; none when no session runs. */
    public static ArrayList tunePages(Context context, EcuConfig ecu) {
        ArrayList pages = new ArrayList();
        TableSetting[] tables = loadTableSettings(context);
        if (tables != null) {
            for (TableSetting t : tables) {
                Integer p = Integer.valueOf(t.setting.unusedInt);
                if (!pages.contains(p)) {
                    pages.add(p);
                }
            }
        }
        return pages;
    }

    /**
     * Cell i of a table in its display value; a field scaled by formulas takes its scale and
     * offset from the live values in cache.
     */
    public static double decodeCell(TableSetting setting, byte[] bytes, int i, ValueCache cache) {
        PacketField field = setting.setting;
        if ((field.scaleFormula != null || field.offsetFormulaText != null) && cache != null) {
            return field.decodeWith(field.evaluateScale(cache), field.evaluateOffset(cache), setting.readBits(i, bytes));
        }
        return setting.readNumber(i, bytes);
    }

    /** A field by name from a name-to-field map, or null. */
    public static Object findField(Map fields, String name) {
        return fields == null ? null : fields.get(name);
    }

    /** A value by name, matched exactly first and then ignoring case, or null. */
    public static Object lookup(Map values, String name) {
        if (values == null) {
            return null;
        }
        Object v = values.get(name);
        if (v != null) {
            return v;
        }
        for (Object o : values.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey() instanceof String && name.equalsIgnoreCase((String) e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    /** True when a value read back matches the one written, to the table's resolution. */
    public static boolean isSameValue(double a, double b) {
        return Math.abs(a - b) <= 1.0E-6 * Math.max(1.0, Math.abs(b));
    }

    /** True when the live value read back carries the written one (see isSameValue). */
    public static boolean isSignificant(double live, double written) {
        return isSameValue(live, written);
    }

    /** The pages (1-based) that a running session on this ECU holds in RAM. */
    public static HashSet pagesHeldByAutoTune(Context context, EcuConfig ecu) {
        HashSet pages = new HashSet();
        TuneController live = current;
        if (live != null && live.running && !live.closed && (ecu == null || live.ecu == null || ecu.profileName.equals(live.ecu.profileName))) {
            pages.add(Integer.valueOf(live.pageNumber));
        }
        return pages;
    }

    /** A refusal text when a running session holds one of these pages, else null. */
    public static String findPageConflict(Activity activity, EcuConfig ecu, LinkedHashSet pages) {
        TuneController live = current;
        if (live != null && live.running && !live.closed && pages.contains(Integer.valueOf(live.pageNumber))) {
            return TuneUtil.getStringOrFallback(activity, 3075);
        }
        return null;
    }

    /** A refusal text when a running session's VE table is among the named segments, else null. */
    public static String checkSegments(Activity activity, EcuConfig ecu, LinkedHashSet names) {
        TuneController live = current;
        if (live != null && live.running && !live.closed && names.contains(live.tableName)) {
            return TuneUtil.getStringOrFallback(activity, 3075);
        }
        return null;
    }

    /** The learner's settings for this screen's car. */
    public static LearnerConfig settingsFor(VeAutoTuneActivity activity) {
        return new LearnerConfig();
    }

    /** The smallest and largest correction, in percent, that a run may make. */
    public static double[] limitsFor(VeAutoTuneActivity activity) {
        AutoTuneState state = loadState(activity);
        return new double[]{state.minCorr, state.maxCorr};
    }

    //─── Saved state ─────────────────────────────────────────────────────────

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved session of this car, or null. */
    public static JSONObject findSession(Context context, String signature) {
        String text = prefs(context).getString("vatSession." + signature, null);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Writes an object's plain public fields into JSON. */
    public static JSONObject toJson(Object o) {
        JSONObject json = new JSONObject();
        for (Field f : o.getClass().getFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isFinal(m)) {
                continue;
            }
            try {
                Object v = f.get(o);
                if (v instanceof Number && Double.isNaN(((Number) v).doubleValue())) {
                    continue;
                }
                if (v == null || v instanceof Number || v instanceof Boolean || v instanceof String) {
                    json.put(f.getName(), v == null ? JSONObject.NULL : v);
                }
            } catch (Throwable ignored) {
            }
        }
        return json;
    }

    /** Reads back what toJson wrote; keys missing from the JSON keep their defaults. */
    public static void fromJson(JSONObject json, Object o) {
        if (json == null) {
            return;
        }
        for (Field f : o.getClass().getFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isFinal(m) || !json.has(f.getName())) {
                continue;
            }
            try {
                Class t = f.getType();
                if (t == double.class) f.setDouble(o, json.getDouble(f.getName()));
                else if (t == float.class) f.setFloat(o, (float) json.getDouble(f.getName()));
                else if (t == int.class) f.setInt(o, json.getInt(f.getName()));
                else if (t == long.class) f.setLong(o, json.getLong(f.getName()));
                else if (t == boolean.class) f.setBoolean(o, json.getBoolean(f.getName()));
                else if (t == String.class) f.set(o, json.isNull(f.getName()) ? null : json.getString(f.getName()));
            } catch (Throwable ignored) {
            }
        }
    }

    public static AutoTuneState loadState(VeAutoTuneActivity activity) {
        AutoTuneState state = new AutoTuneState();
        try {
            String text = prefs(activity).getString("vatState", null);
            if (text != null) {
                fromJson(new JSONObject(text), state);
            }
        } catch (Throwable ignored) {
        }
        return state;
    }

    public static void saveState(VeAutoTuneActivity activity, AutoTuneState state) {
        prefs(activity).edit().putString("vatState", toJson(state).toString()).apply();
    }

    /** Ends a run: the state is saved without the running flag. */
    public static void finishRun(VeAutoTuneActivity activity, AutoTuneState state) {
        state.running = false;
        saveState(activity, state);
    }

    public static ExhaustDelayModel loadTable(VeAutoTuneActivity activity) {
        ExhaustDelayModel model = new ExhaustDelayModel();
        try {
            String text = prefs(activity).getString("vatDelayModel", null);
            if (text != null) {
                fromJson(new JSONObject(text), model);
            }
        } catch (Throwable ignored) {
        }
        return model;
    }

    /** Keeps the exhaust delay settings and shows them. */
    public static void applyModel(VeAutoTuneActivity activity, ExhaustDelayModel model) {
        model.lastUpdate = System.currentTimeMillis();
        prefs(activity).edit().putString("vatDelayModel", toJson(model).toString()).apply();
        activity.refreshUi();
    }

    /** Keeps an edited delay table as the model's table. */
    public static void applyTable(VeAutoTuneActivity activity, ExhaustDelayModel model) {
        applyModel(activity, model);
    }

    /** Applies the named saved tune switch to the linked car and rebuilds the tune buttons. */
    public static void apply(VeAutoTuneActivity activity, String key) {
        LapStorage.applyFirstValidSwitch(activity, key, error -> {
            if (error != null) {
                activity.showToast(error);
            }
            activity.rebuildTuneButtons();
        });
    }

    /** Makes this profile the active one for the screen. */
    public static void setActive(VeAutoTuneActivity activity, Object profile) {
        TuneController session = activity.session;
        if (session != null) {
            session.profile = profile;
        }
        active = session;
    }

    //─── Preparing a session ─────────────────────────────────────────────────

    /**
     * Reads the VE table and both axes from the ECU and hands the new session (or null and the
     * reason) to callback, on the main thread.
     */
    public static void runTask(VeAutoTuneActivity activity, EventCallback callback, int attempt) {
        TableSetting[] tables = loadTables(activity);
        if (tables == null) {
            callback.onEvent(null, TuneUtil.getStringOrFallback(activity, 3021));
            return;
        }
        prepareStatus = TuneUtil.getStringOrFallback(activity, 249);
        tables[1].scanTable(rpmBytes -> tables[2].scanTable(loadBytes -> tables[0].scanTable(veBytes -> activity.runOnUiThread(() -> {
            if (rpmBytes == null || loadBytes == null || veBytes == null) {
                callback.onEvent(null, TuneUtil.getStringOrFallback(activity, 3025));
                return;
            }
            float[] rpmAxis = new float[16];
            float[] loadAxis = new float[16];
            double[][] values = new double[16][16];
            for (int i = 0; i < 16; i++) {
                rpmAxis[i] = (float) tables[1].readNumber(i, rpmBytes);
                loadAxis[i] = (float) tables[2].readNumber(i, loadBytes);
            }
            for (int row = 0; row < 16; row++) {
                for (int col = 0; col < 16; col++) {
                    values[row][col] = tables[0].readNumber(row * 16 + col, veBytes);
                }
            }
            AutoTuneState state = loadState(activity);
            callback.onEvent(new TuneController(activity, signatureFor(activity), tables[0].table, tables[0], tables[1], tables[2], rpmAxis, loadAxis, veBytes, values, settingsFor(activity), limitsFor(activity), loadTable(activity), new float[]{(float) state.afrLow, (float) state.afrHigh}, activity.idle, System.currentTimeMillis()), null);
        }))));
    }

    /** Tries the preparation again after a failure that may pass. */
    public static void scheduleRetry(int attempt, PrepareCallbackFanout delegate, VeAutoTuneActivity activity) {
        runTask(activity, new RetryingResultCallback(attempt, delegate, activity), attempt);
    }

    //─── Checking a write ────────────────────────────────────────────────────

    /**
     * Checks the ECU's settings named by rows, from index on, one at a time: a row is {setting
     * name, the option it must hold (blank: any), its label}. Each is read from the ECU and
     * PageWriteCallback compares it and goes on to the next row; done gets the first failure, or
     * null and true once every row passed.
     */
    public static void runQueries(VeAutoTuneActivity activity, String[][] rows, int index, ExportResult done) {
        if (index >= rows.length) {
            done.report(null, true, 0, "");
            return;
        }
        String[] row = rows[index];
        TableSetting setting = TableSetting.forSetting(activity, row[0]);
        if (setting == null) {
            done.report(TuneUtil.formatText(activity, 3031, LapStorage.lookupTuneSetting(activity, row[0], row[0])), false, 0, "");
            return;
        }
        int expected = row[1] == null || row[1].isEmpty() ? -1 : setting.indexOfOption(row[1]);
        setting.scanTable(new PageWriteCallback(done, activity, rows, index, expected, setting));
    }


    public static boolean nearlyEqual(double a, double b) {
        return isSameValue(a, b);
    }

    /** The first count values of a table's bytes. */
    public static double[] decode(TableSetting setting, byte[] bytes, int count) {
        double[] out = new double[count];
        for (int i = 0; i < count; i++) {
            out[i] = setting.readNumber(i, bytes);
        }
        return out;
    }

    /** The rows one after the other. */
    public static double[] flatten(double[][] rows) {
        int n = 0;
        for (double[] row : rows) {
            n += row.length;
        }
        double[] out = new double[n];
        int i = 0;
        for (double[] row : rows) {
            System.arraycopy(row, 0, out, i, row.length);
            i += row.length;
        }
        return out;
    }

    /**
     * The cells to write again: those the ECU doesn't hold as expected and that still hold the
     * value this session saw there (so a change made meanwhile by someone else is kept).
     */
    public static int[] changedIndices(double[] expected, double[] actual, double[] base, double[] current) {
        ArrayList list = new ArrayList();
        int n = Math.min(Math.min(expected.length, actual.length), Math.min(base.length, current.length));
        for (int i = 0; i < n; i++) {
            if (!nearlyEqual(actual[i], expected[i]) && (nearlyEqual(actual[i], base[i]) || nearlyEqual(actual[i], current[i]))) {
                list.add(Integer.valueOf(i));
            }
        }
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((Integer) list.get(i)).intValue();
        }
        return out;
    }

    /** Writes blocks of one of the session's fields through the link; callback gets the reply. */
    public final void startWrite(TableSetting field, TuneMode mode, ArrayList blocks, ReadCallback3 callback) {
        writeBlocks(field, mode, blocks, callback);
    }

    /** Writes blocks of a table through the link. */
    public final void writeBlocks(TableSetting setting, TuneMode mode, ArrayList blocks, ReadCallback3 callback) {
        MemoryBlockReader.validateAndWrite(this.appContext, setting.table, mode, setting.setting.unusedInt, setting.index, blocks, null, callback);
    }

    /** A refusal text when a running session holds one of these pages, else null. */
    public static String burnBlockedText(Context context, EcuConfig ecu, List pages) {
        TuneController live = current;
        if (live != null && live.running && !live.closed && pages.contains(Integer.valueOf(live.pageNumber))) {
            return TuneUtil.getStringOrFallback(context, 3075);
        }
        return null;
    }

    /** Shows a notice in the run's status. */
    public final void setNotice(String text) {
        this.statusText = text;
        this.statusShown = true;
        this.keepStatus = true;
    }

    /** Drops the samples gathered so far; each cell starts counting again. */
    public final void resetSamples() {
        synchronized (this.learner) {
            for (int l = 0; l < this.learner.cells.length; l++) {
                for (int r = 0; r < this.learner.cells[l].length; r++) {
                    SampleStats cell = new SampleStats();
                    cell.total = Double.NaN;
                    cell.lastValue = Double.NEGATIVE_INFINITY;
                    this.learner.cells[l][r] = cell;
                }
            }
        }
    }

    /** Shows the learner's values on the table. */
    public final void updateTable() {
        recompute();
        refreshTable();
    }

    /** Forgets what the run learned since its start: the learner starts again from the table. */
    public final void clearTuning() {
        synchronized (this.learner) {
            this.learner.resetSnapshot();
        }
        this.appliedCells.clear();
        this.cellCount = 0;
        this.unchangedCount = 0;
    }

    /**
     * Writes new values ({rpm index, load index, value} each) into the VE table on the ECU. A cell
     * that holds something else than expected (when given) is left as it is. done gets null, or
     * the error.
     */
    public final void applyCells(ArrayList cells, double[][] expected, ResultCallback3 done) {
        ArrayList changed = new ArrayList();
        double[][] next = copy(this.values);
        this.unchangedCount = 0;
        for (Object o : cells) {
            double[] cell = (double[]) o;
            int col = (int) cell[0];
            int row = (int) cell[1];
            if (expected != null && !nearlyEqual(this.values[row][col], expected[row][col])) {
                this.unchangedCount++;
                continue;
            }
            next[row][col] = cell[2];
            changed.add(new int[]{col, row});
        }
        writeValues(changed, next, done);
    }

    /** Writes the learner's values of these cells ({column, row} each); response gets the outcome. */
    public final void writeCells(ArrayList changed, Receiver response) {
        double[][] next = copy(this.values);
        synchronized (this.learner) {
            for (Object o : changed) {
                int[] cell = (int[]) o;
                next[cell[1]][cell[0]] = this.learner.currentVe[cell[1]][cell[0]];
            }
        }
        writeValues(changed, next, response::onResult);
    }

    /** Writes the table with these values; on success they become the values the ECU holds. */
    public final void writeValues(ArrayList changed, double[][] next, ResultCallback3 done) {
        if (changed.isEmpty()) {
            this.cellCount = 0;
            done.onResult(null);
            return;
        }
        TableSetting table = this.veTable;
        byte[] bytes = this.tuneBytes.clone();
        int width = table.byteSize();
        for (int row = 0; row < next.length; row++) {
            for (int col = 0; col < next[row].length; col++) {
                byte[] cell = table.setting.toBytes(table.setting.toRaw(next[row][col]));
                System.arraycopy(cell, 0, bytes, (row * 16 + col) * width, width);
            }
        }
        this.tuning = true;
        suppressed = true;
        MemoryBlockReader.writeBytes(this.appContext, table.table, TuneMode.TUNE, table.setting.unusedInt, table.index, table.setting.byteOffset, bytes, message -> this.activity.runOnUiThread(() -> {
            suppressed = false;
            this.tuning = false;
            if (!message.compressed) {
                done.onResult(message.name != null ? message.name : TuneUtil.getStringOrFallback(this.context, 3061));
                return;
            }
            synchronized (this.grid) {
                for (int row = 0; row < next.length; row++) {
                    System.arraycopy(next[row], 0, this.values[row], 0, next[row].length);
                }
            }
            System.arraycopy(bytes, 0, this.tuneBytes, 0, bytes.length);
            this.cellCount = changed.size();
            this.appliedCount += changed.size();
            this.confirmed = true;
            markPage(this, this.pageNumber, false, true);
            done.onResult(null);
        }));
    }

    /** A revert went through: the session's pages hold the flash's values again. */
    public static void complete(TuneController controller) {
        controller.fromCurrentRun = false;
        controller.hasPendingChange = false;
        closeSession(controller);
    }

    /** Ends the session's writes. */
    public final void finish() {
        this.running = false;
        this.tuning = false;
        persist();
    }

    /** Gives up the session's hold on the ECU's pages. */
    public final void release() {
        closeSession(this);
    }

    public static void saveAutoTune(VeAutoTuneActivity activity, AutoTuneState state) {
        saveState(activity, state);
        activity.refreshUi();
    }

    public static void applySettings(VeAutoTuneActivity activity, AutoTuneState state) {
        saveState(activity, state);
        activity.refreshUi();
    }

    //─── Replaying datalogs ──────────────────────────────────────────────────

    /**
     * One row of a datalog as a learner sample, time shifted by offset seconds: load is fuelload
     * (else MAP); a wideband's lambda is read against the lambda target, else AFR against the AFR
     * target; the EGO correction scales the error, warm-up and air corrections gate the row as the
     * live run's do, and the VE the ECU used is the reference. Enrichment, fuel cut, launch,
     * nitrous and the second fuel table keep the row out of the cells.
     */
    public static UpdateSettings sampleAt(LogChannels log, int row, double offset) {
        UpdateSettings u = new UpdateSettings();
        u.time = LogChannels.valueAt(row, log.timestamps) + offset;
        u.rpm = LogChannels.valueAt(row, log.rpm);
        u.load = LogChannels.valueAt(row, log.fuelLoad != null ? log.fuelLoad : log.map);
        u.afr = LogChannels.valueAt(row, log.afr1);
        u.tps = LogChannels.valueAt(row, log.tps != null ? log.tps : log.tpsFallback);
        double coolant = LogChannels.valueAt(row, log.coolant);
        u.coolant = log.coolantFahrenheit ? (coolant - 32.0) / 1.8 : coolant;
        u.baro = LogChannels.valueAt(row, log.warmupEnrich);
        u.iat = LogChannels.valueAt(row, log.airCorrection);
        double ego = LogChannels.valueAt(row, log.egoCorrection1);
        u.scalePct = ego > 0.0 ? ego : 100.0;
        u.widebandLambda = LogChannels.valueAt(row, log.lambda);
        u.targetAfr = LogChannels.valueAt(row, log.lambdaTarget);
        u.o2Reading = u.afr;
        u.targetLambda = LogChannels.valueAt(row, log.afrTarget1);
        u.weightA = LogChannels.valueAt(row, log.ve1);
        u.warm = LogChannels.anyValidAt(log.startEnrichFlags, row);
        u.accelEnrich = LogChannels.anyValidAt(log.accelEnableRows, row) || LogChannels.valueAt(row, log.accelEnrich) > log.fuelPercentScale;
        u.overrun = LogChannels.anyValidAt(log.fuelCutFlags, row) || LogChannels.isValidAt(row, log.tpsFuelCut);
        u.blockedPrimary = LogChannels.anyValidAt(log.launchFlags, row);
        u.blockedSecondary = LogChannels.anyValidAt(log.nitrousFlags, row);
        u.cold = LogChannels.isValidAt(row, log.fuel2Active);
        return u;
    }

    /**
     * A live frame as a learner sample: the frame as a one-row log of the ECU's realtime channels
     * (their names, units and values), read as sampleAt reads a datalog's row.
     */
    public static UpdateSettings liveSample(Context context, TimedFrame frame) {
        List channels = ChannelRegistry.getChannelList(context, TuneUtil.getSignatureKey(context));
        String[] names = new String[channels.size() + 1];
        String[] units = new String[names.length];
        float[][] data = new float[names.length][1];
        names[0] = "Time";
        units[0] = "s";
        for (int i = 1; i < names.length; i++) {
            DataChannel ch = (DataChannel) channels.get(i - 1);
            names[i] = ch.name;
            units[i] = ChannelRegistry.getUnits(ch);
            data[i][0] = (float) ChannelRegistry.evaluateChannel(ch, frame.data, false);
        }
        LogFile row = new LogFile();
        row.columnNames = names;
        row.columnUnits = units;
        row.columnData = data;
        row.rowCount = 1;
        return sampleAt(new LogChannels(row, true, 0), 0, frame.time / 1000.0);
    }

    /**
     * Replays the picked datalogs (check.source is the BackgroundTask2 that holds them) through a
     * learner of their own that starts from this session's table, its locks and settings; each log
     * is a run of its own. The result holds, per cell [load][rpm], the value the logs suggest (NaN
     * where none), the samples {weight, mean, sum of squares, count}, the table they were read
     * against, and which cells the session may not change. Null once cancelled.
     */
    public final LogSummary replayLog(VerificationCheck check, AtomicBoolean cancelled) {
        ArrayList entries = (ArrayList) ((BackgroundTask2) check.source).detail;
        double[][] start;
        synchronized (this.grid) {
            start = copy(this.values);
        }
        VeTableLearner replay = new VeTableLearner(this.rpmAxis, this.loadAxis, start, this.config, this.delayModel, this.learner.correctionCurve, this.learner.minCorrection, this.learner.maxCorrection, this.learner.afrRange);
        replay.idle = this.learner.idle;
        synchronized (this.learner) {
            for (int l = 0; l < start.length; l++) {
                System.arraycopy(this.learner.lockedCells[l], 0, replay.lockedCells[l], 0, start[l].length);
                System.arraycopy(this.learner.excludedCells[l], 0, replay.excludedCells[l], 0, start[l].length);
            }
        }
        ArrayList keys = new ArrayList();
        double end = 0.0;
        for (int i = 0; i < entries.size(); i++) {
            if (cancelled.get()) {
                return null;
            }
            LogFile log = check.loadLogAt(i);
            if (log == null || log.rowCount == 0 || ((float[][]) log.columnData).length == 0) {
                continue;
            }
            keys.add(check.settingNameAt(i));
            LogChannels channels = new LogChannels(log, true, 0);
            // A minute's gap after the last log, and the learner's start state, begin a new run.
            double offset = end + 60.0 - LogChannels.valueAt(0, channels.timestamps);
            replay.history.clear();
            replay.restarted = false;
            replay.warmupStart = Double.NaN;
            replay.rampStart = Double.NaN;
            for (int row = 0; row < log.rowCount; row++) {
                if ((row & 1023) == 0 && cancelled.get()) {
                    return null;
                }
                UpdateSettings u = sampleAt(channels, row, offset);
                if (!Double.isNaN(u.time) && !Double.isNaN(u.rpm)) {
                    replay.update(u);
                    end = u.time;
                }
            }
        }
        LogSummary result = new LogSummary(entries, this.config);
        result.owner = this;
        result.keys = (String[]) keys.toArray(new String[0]);
        result.expected = start;
        result.values = new double[start.length][start.length == 0 ? 0 : start[0].length];
        result.samples = new double[start.length][result.values[0].length][];
        result.mask = new boolean[start.length][result.values[0].length];
        for (int l = 0; l < start.length; l++) {
            java.util.Arrays.fill(result.values[l], Double.NaN);
            for (int r = 0; r < start[l].length; r++) {
                SampleStats cell = replay.cells[l][r];
                result.samples[l][r] = new double[]{cell.weight, cell.mean, cell.sumSquaredDiff, cell.count};
                result.mask[l][r] = !this.cellMask.isSet(r, l) || replay.isCellLocked(r, l);
            }
        }
        for (Object o : replay.pendingUpdates()) {
            double[] cell = (double[]) o;
            result.values[(int) cell[1]][(int) cell[0]] = cell[2];
        }
        return result;
    }

    /**
     * Writes the suggestions of the screen's result for these logs into the VE table: each cell
     * the session may change and that still holds the value the logs were read against. done gets
     * null, or the error.
     */
    public final void analyze(ArrayList entries, Object filter, ResultCallback3 done) {
        LogSummary result = this.activity.tuneResult;
        if (result == null || result.owner != this || result.entries != entries || result.filter != filter) {
            done.onResult(TuneUtil.getStringOrFallback(this.context, 404));
            return;
        }
        ArrayList cells = new ArrayList();
        for (int l = 0; l < result.values.length; l++) {
            for (int r = 0; r < result.values[l].length; r++) {
                if (!result.mask[l][r] && !Double.isNaN(result.values[l][r])) {
                    cells.add(new double[]{r, l, result.values[l][r]});
                }
            }
        }
        applyCells(cells, result.expected, done);
    }

    //─── Session life ────────────────────────────────────────────────────────

    /** Whether a stored session was made for this car and table. */
    public final boolean isCompatible(JSONObject stored) {
        return stored != null && this.signature.equals(stored.optString("signature", this.signature)) && this.tableName.equals(stored.optString("table", this.tableName));
    }

    public final boolean isValid(JSONObject stored) {
        return isCompatible(stored);
    }

    /** Why a stored session can't be resumed, or null. */
    public final String validate(JSONObject stored) {
        if (stored == null) {
            return null;
        }
        JSONObject ve = stored.optJSONObject("values");
        if (ve != null && ve.optInt("rows", this.values.length) != this.values.length) {
            return TuneUtil.getStringOrFallback(this.context, 3023);
        }
        return null;
    }

    public final String getError(JSONObject stored) {
        return validate(stored);
    }

    /** Takes a stored session's progress over into this one. */
    public final TuneController load(JSONObject stored) {
        if (stored == null) {
            return this;
        }
        this.fromCurrentRun = false;
        this.appliedCount = stored.optInt("applied", 0);
        org.json.JSONArray keys = stored.optJSONArray("touched");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            this.touchedKeys.add(keys.optString(i));
        }
        org.json.JSONArray logs = stored.optJSONArray("logs");
        for (int i = 0; logs != null && i < logs.length(); i++) {
            this.processedLogs.add(logs.optString(i));
        }
        return this;
    }

    public final TuneController getTune(JSONObject stored) {
        return load(stored);
    }

    /** Saves the session so that it can be picked up after a restart. */
    public final void persist() {
        try {
            JSONObject json = new JSONObject();
            json.put("signature", this.signature);
            json.put("table", this.tableName);
            json.put("applied", this.appliedCount);
            json.put("touched", new org.json.JSONArray(this.touchedKeys));
            json.put("logs", new org.json.JSONArray(this.processedLogs));
            prefs(this.context).edit().putString("vatSession." + this.signature, json.toString()).apply();
            this.dirtyKeys.clear();
        } catch (Throwable t) {
            DiagnosticLog.log("AUTOTUNE", "persist: " + t);
        }
    }

    /** Brings the shown values up to what the learner holds. */
    public final void recompute() {
        synchronized (this.learner) {
            for (int l = 0; l < this.values.length; l++) {
                for (int r = 0; r < this.values[l].length; r++) {
                    this.values[l][r] = this.learner.currentVe[l][r];
                }
            }
        }
    }

    public static void closeSession(TuneController controller) {
        controller.running = false;
        controller.closed = true;
        controller.disabled = true;
        if (current == controller) {
            current = null;
        }
        if (activeController == controller) {
            activeController = null;
        }
        if (active == controller) {
            active = null;
        }
    }

    /** One step of a live run: the learner takes the latest frame and the screen is redrawn. */
    public static void tick(TuneController controller) {
        if (controller.closed || controller.activity.isFinishing()) {
            controller.running = false;
            controller.ready = false;
            return;
        }
        controller.ready = controller.running && !controller.paused;
        TimedFrame frame = EcuConnection.lastReply(500);
        if (controller.ready && frame != null && frame.time / 1000.0 > controller.learner.lastTime) {
            UpdateSettings u = liveSample(controller.context, frame);
            synchronized (controller.learner) {
                controller.learner.update(u);
            }
        }
        controller.load = controller.learner.isColdCondition();
        controller.throttle = controller.burst;
        controller.ignition = controller.meanValue;
        controller.maxRpm = controller.sdValue;
        if (!controller.paused) {
            controller.activity.refreshUi();
        }
    }

    public final void postTask(int delayMs, Runnable task) {
        this.handler.postDelayed(task, delayMs);
    }

    public final void postStatus(String text) {
        this.statusText = text;
        this.statusShown = true;
        this.activity.runOnUiThread(() -> this.activity.showStatus(text));
    }

    public final void updateStatus() {
        if (!this.statusShown && this.errorCode != 0) {
            this.statusText = TuneUtil.getStringOrFallback(this.context, 3061);
            this.statusShown = true;
        }
    }

    public final void refresh() {
        this.activity.runOnUiThread(this.activity::refreshUi);
    }

    public final void refreshState() {
        this.needsRefresh = false;
    }

    public final void refreshTable() {
        this.activity.runOnUiThread(this.activity::refreshTable);
    }

    public final void notifyChanged() {
        this.hasPendingChange = true;
        refreshTable();
    }

    public final void finishUpdate() {
        this.inFlight = false;
        this.tuning = false;
    }

    public final void clearProgress() {
        this.progress = 0;
        this.conflicts = 0;
    }

    /** Marks a page as back to the flash's contents, or as holding unburned changes. */
    public static void markPage(TuneController controller, int page, boolean reflash, boolean unburned) {
        LinkedHashSet pending = BurnHelper.pendingPagesFor(controller.currentTuneKey);
        if (reflash || !unburned) {
            pending.remove(Integer.valueOf(page));
        } else {
            pending.add(Integer.valueOf(page));
        }
    }

    /** Forgets a page's unburned state; it is read again on the next refresh. */
    public final void resetPage(int page) {
        if (page < 0) {
            return;
        }
        BurnHelper.pendingPagesFor(this.currentTuneKey).remove(Integer.valueOf(page));
        this.needsRefresh = true;
    }

    /** Steps the shown values back to the snapshot at this index, then runs onChanged. */
    public final void stepTo(int index, Runnable onChanged) {
        revertTo(index);
        if (onChanged != null) {
            onChanged.run();
        }
    }

    /** Puts the shown values back to the snapshot at this index (0 is the session's start). */
    public final void revertTo(int index) {
        synchronized (this.grid) {
            for (int l = 0; l < this.values.length; l++) {
                for (int r = 0; r < this.values[l].length; r++) {
                    this.values[l][r] = this.baseline[l][r];
                    this.pendingValues[l][r] = Double.NaN;
                }
            }
        }
        notifyChanged();
    }
}
