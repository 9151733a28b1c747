/*
 * Builds the rows of a multi-level dashboard menu for one DashActivity. fillLevel switches on an
 * integer level and appends MenuItem rows to an ExportResult, checking out.canAdd() before each
 * row is built. buildMenu calls fillLevel repeatedly, handing each new ExportResult the set of
 * rows that threw, and returns the first complete list. Labels come from numeric string ids
 * through TuneUtil, and on/off state comes from shared preferences. Locking follows InstallIds,
 * and tune tables, warmup sources, settings groups and firmware groups are loaded for the current
 * tune signature. Levels 1000 and above are not fixed: they are generated from the firmware
 * groups, and the level number encodes the group and sub-entry to show.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import cc.mibevo.dashforge.CalcsActivity;
import cc.mibevo.dashforge.ChannelAssignActivity;
import cc.mibevo.dashforge.ColorsActivity;
import cc.mibevo.dashforge.ConfigActivity;
import cc.mibevo.dashforge.CrankActivity;
import cc.mibevo.dashforge.CreditsActivity;
import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.DeviceInfoActivity;
import cc.mibevo.dashforge.DynoOverlayActivity;
import cc.mibevo.dashforge.EgoActivity;
import cc.mibevo.dashforge.GearCalActivity;
import cc.mibevo.dashforge.HudActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.LapTimerActivity;
import cc.mibevo.dashforge.LogChannelsActivity;
import cc.mibevo.dashforge.LogViewerActivity;
import cc.mibevo.dashforge.NightFinderActivity;
import cc.mibevo.dashforge.NotificationsActivity;
import cc.mibevo.dashforge.OutputTestActivity;
import cc.mibevo.dashforge.PerfActivity;
import cc.mibevo.dashforge.ProbeActivity;
import cc.mibevo.dashforge.SettingsProbeActivity;
import cc.mibevo.dashforge.SettingsViewerActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.StartsActivity;
import cc.mibevo.dashforge.TableProbeActivity;
import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.TpsCalActivity;
import cc.mibevo.dashforge.TrackActivity;
import cc.mibevo.dashforge.TripActivity;
import cc.mibevo.dashforge.TuneLibraryActivity;
import cc.mibevo.dashforge.UnitsActivity;
import cc.mibevo.dashforge.UpsellActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;
import cc.mibevo.dashforge.VssCalActivity;
import cc.mibevo.dashforge.WarningsActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class MenuBuilder {

    /**
     * Thirteen rows of two ints. The first value of each row is one of the label string ids that
     * fillLevel uses: 2157 to 2165 label the root rows, 2172 and 2173 the level 2 and 3 rows of
     * the configuration menu, and 2192 and 2195 rows of the tune menu.
     */
    public static final int[][] idPairs = {
            {2158, 2284},
            {2159, 2285},
            {2160, 2286},
            {2161, 2287},
            {2162, 2288},
            {2163, 2289},
            {2164, 2290},
            {2165, 2291},
            {2157, 2292},
            {2172, 2293},
            {2173, 2294},
            {2195, 2295},
            {2192, 2296},
    };

    /**
     * Serves as the Context for every string lookup, preference read, install check and tune-data
     * load in this class.
     */
    public final DashActivity activity;
    /**
     * Used only by the datalog level, where session.isReadOnly() picks the first row's label.
     */
    public final MenuController session;

    public MenuBuilder(DashActivity activity, MenuController session) {
        this.activity = activity;
        this.session = session;
    }

    /**
     * Builds a kind-0 row with level 0. The other factories either call this or pass kind 1, 2 or
     * 3 to the MenuItem constructor directly, and only levelItem stores a non-zero level.
     */
    public static MenuItem createItem(String label, Runnable action) {
        return new MenuItem(0, label, action, 0);
    }

    /**
     * Scope is a '|'-separated list of name=value rows, split at the last '=' so the value never
     * holds an '='. Rows with no '=' or an empty name (eq not above 0) are skipped. Matching is
     * key.contains(name), a substring test, and the first matching row wins. Example: scope
     * "ve=1|adv=2" with key "advTable1": "advTable1" does not contain "ve", so the first row is
     * skipped; it does contain "adv", so "2" is returned. With no match, null is returned.
     */
    public static String lookupParam(String scope, String key) {
        for (String row : scope.split("\\|")) {
            int eq = row.lastIndexOf('=');
            if (eq > 0 && key.contains(row.substring(0, eq)))
                return row.substring(eq + 1);
        }
        return null;
    }

    // Header (non-clickable)
    public static MenuItem headerItem(String label) {
        // Passes a null action and level 0. fillLevel uses these rows for status lines and for its
        // fallback notes 2222, 2223 and 2226.
        return new MenuItem(3, label, null, 0);
    }

    /**
     * canAdd is tested before findVeTable, so the table search runs only when the row is accepted.
     * The row appears only when findVeTable returns non-null, and featureActivityItem locks it
     * when VE_AUTOTUNE is not installed.
     */
    public void addVeAutoTuneItem(ExportResult out) {
        if (out.canAdd()) {
            if (TuneController.findVeTable(activity) != null) {
                out.add(featureActivityItem(TuneUtil.getStringOrFallback(activity, 2216),
                        VeAutoTuneActivity.class, DashFeature.VE_AUTOTUNE));
            }
        }
    }

    /**
     * Loads the table list, warmup sources and settings groups for the current signature; any of
     * the three may be null and is then skipped. Rows come out in a fixed order: up to three
     * tables, then warmup, then up to two settings groups, so zero to six rows. The caller adds
     * them all behind a single canAdd check.
     */
    public ArrayList buildTableItems() {
        ArrayList out = new ArrayList();
        String sig = TuneUtil.getSignatureFromPrefs(activity);
        List<LinkedRule> tables = ResourceCache.getList(activity, sig);
        List<Profile> warmups = WarmupTableSource.load(activity, sig);
        List<EntryGroup> settings = SettingsValueFormatter.loadSettings(activity, sig);

        // Each row: menu label, then candidate table names in order of preference
        String[][] tableLookups = {
                {"VE table 1", "veTable1", "veTable1dozen", "veTable"},
                {"Timing table 1", "advanceTable1", "advTable1"},
                {"AFR target table 1", "afrTable1", "afrTable"}
        };

        for (String[] lookup : tableLookups) {
            LinkedRule found = null;
            if (tables != null) {
                for (int i = 1; i < lookup.length && found == null; i++) {
                    for (LinkedRule ti : tables) {
                        // An enable condition that evaluates to null counts as enabled; only an
                        // explicit Boolean.FALSE rejects a table.
                        if (lookup[i].equals(ti.zChannel) &&
                                !Boolean.FALSE.equals(ValueCache.evaluate(sig, ti.enabled))) {
                            found = ti;
                            break;
                        }
                    }
                }
            }
            // found.zChannel becomes the source name and found.title the title, which also forms the "v:"
            // key.
            if (found != null)
                out.add(valueTableItem(lookup[0], found.zChannel, found.title));
        }

        // Use the first warmup table source name that is declared
        Profile wueTable = null;
        // Warmup sources are matched on field c, preferring "wueBins" over "wueRates". The break
        // below ends the search after the first preferred name that matched. Unlike tables, no
        // enable condition is checked here.
        if (warmups != null) {
            for (String preferred : new String[]{"wueBins", "wueRates"}) {
                for (Profile wue : warmups) {
                    if (preferred.equals(wue.c)) {
                        wueTable = wue;
                        break;
                    }
                }
                if (wueTable != null) break;
            }
        }
        if (wueTable != null)
            out.add(valueTableItem("Warmup enrichment", wueTable.c, wueTable.a));
        // Settings groups: menu label, then candidate group names in order of preference
        for (String[] lookup : new String[][]{
                {"Accel enrichment", "accelsettings", "accelEnrichments"},
                {"Idle control", "combinedidle", "idleControl", "idleSettings"}}) {
            // Settings groups are matched on note alone, with no enable condition. The matched
            // note goes to createGroupItem, which keys the row as "g:" plus that note.
            EntryGroup found = null;
            if (settings != null) {
                for (int i = 1; i < lookup.length && found == null; i++) {
                    for (EntryGroup se : settings) {
                        if (lookup[i].equals(se.note)) {
                            found = se;
                            break;
                        }
                    }
                }
            }
            if (found != null)
                out.add(createGroupItem(lookup[0], found.note));
        }

        return out;
    }

    /**
     * The crank row needs a crankPctTable setting with exactly 10 entries; a missing setting or
     * any other size leaves the row out. With a null feature, the row is never locked.
     */
    public void addCrankItem(ExportResult out) {
        if (out.canAdd()) {
            TableSetting crankTable = TableSetting.forSetting(activity, "crankPctTable");
            if (crankTable != null && crankTable.getSize() == 10) {
                out.add(featureActivityItem(TuneUtil.getStringOrFallback(activity, 2217),
                        CrankActivity.class, null));
            }
        }
    }

    /**
     * Levels 1, 2, 3, 4, 13, 14, 15, 16, 17 and 18 are fixed submenus. Levels of 1000 and above
     * come from firmware groups, and every other value, including 0, builds the root menu. Each
     * row's preference reads and lookups come after its canAdd call, so that work runs only for
     * rows the ExportResult accepts.
     */
    public void fillLevel(int level, ExportResult out) {
        switch (level) {
            // Configuration submenu
            case 1: {
                if (out.canAdd()) {
                    out.add(activityItem(ConfigActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2168)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(ChannelAssignActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2169)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(ColorsActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2170)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(UnitsActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2171)));
                }
                // Levels 2 and 3 are opened only from here in this class.
                if (out.canAdd()) {
                    out.add(levelItem(2, TuneUtil.getStringOrFallback(activity, 2172)));
                }
                if (out.canAdd()) {
                    out.add(levelItem(3, TuneUtil.getStringOrFallback(activity, 2173)));
                }
                break;
            }

            // Warnings and notifications submenu
            case 2: {
                if (out.canAdd()) {
                    out.add(activityItem(WarningsActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2174)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(NotificationsActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2175)));
                }
                if (out.canAdd()) {
                    // The toggle reads "startBanner" from the "dashforge" preferences file, where
                    // an unset key counts as true.
                    out.add(toggleItem(TuneUtil.getStringOrFallback(activity, 2176),
                            activity.getSharedPreferences(
                                    "dashforge", Context.MODE_PRIVATE)
                                    .getBoolean("startBanner", true),
                            new MenuActionTask(this, 10), true));
                }
                break;
            }

            // Display submenu: theme, language, display toggles
            case 3: {
                if (out.canAdd()) {
                    // A theme value of 1 picks label 2178, 2 picks 2179, and any other value,
                    // including the default 0, picks 2180. Example: a saved 2 gives text 2177
                    // formatted with string 2179. UiTask receives the saved value itself.
                    int savedTheme = DashPrefs.dashPrefs(activity).getInt("theme", 0);
                    String themeName =
                            TuneUtil.getStringOrFallback(activity,
                                    savedTheme == 1 ? 2178 :
                                    savedTheme == 2 ? 2179 :
                                    2180);
                    out.add(createItem(
                            TuneUtil.formatText(activity, 2177, themeName),
                            new UiTask(this, savedTheme, 4)));
                }
                if (out.canAdd()) {
                    String savedLang = LocaleManager.getSavedLanguage(activity);
                    // An empty saved language shows string 2. Otherwise the stored "langName" is
                    // shown, or the raw language code when that key is absent; for example, code
                    // "de" with no langName shows "de".
                    String langName = savedLang.isEmpty()
                            ? TuneUtil.getStringOrFallback(activity, 2)
                            : activity.getSharedPreferences(
                            "dashforge", Context.MODE_PRIVATE)
                            .getString("langName", savedLang);
                    out.add(createItem(
                            TuneUtil.formatText(activity, 0, langName),
                            new MenuActionTask(this, 25)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(NightFinderActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2181)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(HudActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2182)));
                }
                if (out.canAdd()) {
                    out.add(toggleItem(TuneUtil.getStringOrFallback(activity, 2183),
                            DashPrefs.dashPrefs(activity).getBoolean("rotationEnabled", false),
                            new MenuActionTask(this, 26), true));
                }
                // The header is added only on large tablets; that check runs after canAdd.
                if (out.canAdd() && DashPrefs.isLargeTablet(activity)) {
                    out.add(headerItem(TuneUtil.getStringOrFallback(activity, 2184)));
                }
                if (out.canAdd()) {
                    out.add(toggleItem(TuneUtil.getStringOrFallback(activity, 2186),
                            DashPrefs.isMoodAnimEnabled(activity),
                            new MenuActionTask(this, 27), true));
                }
                if (out.canAdd()) {
                    out.add(toggleItem(TuneUtil.getStringOrFallback(activity, 2185),
                            DashPrefs.dashPrefs(activity).getBoolean("showBattery", true),
                            new MenuActionTask(this, 28), true));
                }
                if (out.canAdd()) {
                    // A speedSource of 1 shows label 2188; any other value, including the default
                    // 0, shows 2189.
                    int src = activity.getSharedPreferences(
                            "dashforge", Context.MODE_PRIVATE)
                            .getInt("speedSource", 0);
                    String srcName = TuneUtil.getStringOrFallback(
                            activity, src == 1 ? 2188 : 2189);
                    out.add(createItem(
                            TuneUtil.formatText(activity, 2187, srcName),
                            new MenuActionTask(this, 29)));
                }
                break;
            }

            // Tune submenu
            case 4: {
                // The firmware groups are loaded only when canAdd accepts at this point. If it
                // refuses, groups stays null and the else branch builds the menu without per-group
                // rows.
                List groups = out.canAdd()
                        ? (List) MenuParser.localizer.loadFirmware(activity,
                        TuneUtil.getSignatureFromPrefs(activity)) : null;
                if (groups != null) {
                    if (out.canAdd()) {
                        // All rows from buildTableItems are added after one canAdd check, so they
                        // are kept or left out as a block.
                        ArrayList tableItems = buildTableItems();
                        for (Object ti : tableItems)
                            out.add((MenuItem) ti);
                    }
                    addVeAutoTuneItem(out);
                    addCrankItem(out);
                    // Each firmware group gets a row opening level 1000 + 100 * gi: group 0 opens
                    // 1000 and group 3 opens 1300. The default branch reads such a level with ti =
                    // -1, meaning the group itself. The arrow is ◂ when the layout is
                    // right-to-left and the name has RTL characters, and ▸ otherwise.
                    for (int gi = 0; gi < groups.size(); gi++) {
                        if (out.canAdd()) {
                            String groupName = ((NamedList2) groups.get(gi)).name;
                            out.add(levelItem(gi * 100 + 1000,
                                    groupName + " " +
                                            (LocaleManager.rtl && TuneUtil.hasRtlChars(groupName)
                                                    ? "\u25C2" : "\u25B8")));
                        }
                    }
                    if (out.canAdd()) {
                        out.add(activityItem(SettingsViewerActivity.class,
                                TuneUtil.getStringOrFallback(activity, 2190)));
                    }
                    if (out.canAdd()) {
                        out.add(activityItem(TableViewerActivity.class,
                                TuneUtil.getStringOrFallback(activity, 2191)));
                    }
                    if (out.canAdd()) {
                        out.add(levelItem(18, TuneUtil.getStringOrFallback(activity, 2192)));
                    }
                    if (out.canAdd()) {

                        out.add(headerItem(
                                tuneStatusLabel()));
                    }
                } else {
                    // Without firmware groups, the same rows are built minus the group rows, and
                    // the two viewers take labels 2193 and 2194 instead of 2190 and 2191.
                    if (out.canAdd()) {
                        ArrayList tableItems = buildTableItems();
                        for (Object ti : tableItems)
                            out.add((MenuItem) ti);
                    }
                    addVeAutoTuneItem(out);
                    addCrankItem(out);
                    if (out.canAdd()) {
                        out.add(activityItem(SettingsViewerActivity.class,
                                TuneUtil.getStringOrFallback(activity, 2193)));
                    }
                    if (out.canAdd()) {
                        out.add(activityItem(TableViewerActivity.class,
                                TuneUtil.getStringOrFallback(activity, 2194)));
                    }
                    if (out.canAdd()) {
                        out.add(levelItem(18, TuneUtil.getStringOrFallback(activity, 2192)));
                    }
                    if (out.canAdd()) {
                        out.add(headerItem(
                                tuneStatusLabel()));
                    }
                }
                if (out.canAdd()) {
                    out.add(activityItem(TuneLibraryActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2195)));
                }
                if (out.canAdd()) {
                    // Without a primary record the status is 2197, and when all checks are
                    // satisfied it is 2198. Otherwise it is 2199 formatted with the satisfied
                    // count; for example, 3 satisfied gives formatText(2199, 3). The result is
                    // then inserted into label 2196.
                    String sig = TuneUtil.getSignatureForDisplay(activity);
                    ChecklistState status = VerifyRecords.buildStatus(
                            activity, sig);
                    String statusText = !status.hasPrimary
                            ? TuneUtil.getStringOrFallback(activity, 2197)
                            : status.allSatisfied()
                            ? TuneUtil.getStringOrFallback(activity, 2198)
                            : TuneUtil.formatText(activity, 2199, status.countSatisfied());
                    out.add(activityItem(SetupActivity.class,
                            TuneUtil.formatText(activity, 2196, statusText)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(TableProbeActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2200)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(SettingsProbeActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2201)));
                }
                if (out.canAdd()) {
                    // This is the only toggle here that passes settable = false to DialogAction;
                    // every other toggleItem call passes true.
                    out.add(toggleItem(
                            TuneUtil.getStringOrFallback(activity, 2203),
                            DashPrefs.dashPrefs(activity).getBoolean("allowHighRpmSwap", false),
                            new HighRpmSwapRunnable(this, 0), false));
                }
                break;
            }

            // Datalog submenu
            case 13: {
                if (out.canAdd()) {
                    // The label follows session.isReadOnly(). The action is a HighRpmSwapRunnable
                    // with code 1, the same class the tune level uses with code 0.
                    boolean isLogging = session.isReadOnly();
                    String logLabel =
                            TuneUtil.getStringOrFallback(activity,
                                    isLogging ? 2232 : 2233);
                    out.add(createItem(logLabel,
                            new HighRpmSwapRunnable(this, 1)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(
                            LogViewerActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2234)));
                }
                // needsFolderGrant is called after canAdd, so it runs only when the row is
                // accepted.
                if (out.canAdd() &&
                        DashForgeUtils.needsFolderGrant(activity)) {
                    String folderLabel =
                            TuneUtil.getStringOrFallback(activity, 2235);
                    out.add(createItem(folderLabel,
                            new MenuActionTask(this, 0)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(
                            LogChannelsActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2236)));
                }
                if (out.canAdd()) {
                    out.add(featureActivityItem(
                            TuneUtil.getStringOrFallback(activity, 2237),
                            DynoOverlayActivity.class, DashFeature.DYNO));
                }
                if (out.canAdd()) {
                    // toggleItem never locks, so this row is titled through featureTitle and
                    // locked by hand when DYNO is not installed, much as featureActivityItem does.
                    // The row is still added with its action.
                    DashFeature feat = DashFeature.DYNO;
                    String dynoLabel = InstallIds.featureTitle(activity, feat,
                            TuneUtil.getStringOrFallback(activity, 2238));
                    MenuItem dynoItem = toggleItem(dynoLabel,
                            DynoRecorder.getInstance(activity).isActive(),
                            new MenuActionTask(this, 1), true);
                    if (!InstallIds.isInstalled(activity, feat))
                        dynoItem.locked = true;
                    out.add(dynoItem);
                }
                if (out.canAdd()) {
                    out.add(featureActivityItem(
                            TuneUtil.getStringOrFallback(activity, 2240),
                            PerfActivity.class, DashFeature.PERF_METER));
                }
                break;
            }

            // Navigation and track submenu
            case 14: {
                if (out.canAdd()) {
                    // As with the dyno toggle, a plain createItem row gets its feature title and
                    // lock by hand, keyed on NAVIGATION.
                    DashFeature nav = DashFeature.NAVIGATION;
                    String navLabel = InstallIds.featureTitle(activity, nav,
                            TuneUtil.getStringOrFallback(activity, 2241));
                    MenuItem navItem = createItem(
                            navLabel,
                            new MenuActionTask(this, 2));
                    if (!InstallIds.isInstalled(activity, nav))
                        navItem.locked = true;
                    out.add(navItem);
                }
                if (out.canAdd()) {
                    out.add(featureActivityItem(
                            TuneUtil.getStringOrFallback(activity, 2242),
                            LapTimerActivity.class, DashFeature.LAP_TIMER));
                }
                if (out.canAdd()) {
                    // A null feature means this row is never locked and its label is used
                    // unchanged.
                    out.add(featureActivityItem(
                            TuneUtil.getStringOrFallback(activity, 2243),
                            TrackActivity.class, null));
                }
                if (out.canAdd()) {
                    // The head-unit preference picks between labels 2244 and 2245. The toggle
                    // state is "navTemp", where an unset key counts as true.
                    boolean hu = FileUtil2.isHeadUnitPreferred(activity);
                    String navilLabel;
                    if (hu) {
                        navilLabel = TuneUtil.getStringOrFallback(activity, 2244);
                    } else {
                        navilLabel = TuneUtil.getStringOrFallback(activity, 2245);
                    }
                    boolean navRunning = activity.getSharedPreferences(
                            "dashforge", Context.MODE_PRIVATE)
                            .getBoolean("navTemp", true);
                    out.add(toggleItem(navilLabel, navRunning,
                            new MenuActionTask(this, 3), true));
                }
                // The header appears only when a head unit is preferred; isHeadUnitPreferred is
                // read again here, after canAdd.
                if (out.canAdd() &&
                        FileUtil2.isHeadUnitPreferred(activity)) {
                    String infoHeader =
                            TuneUtil.getStringOrFallback(activity, 2246);
                    out.add(headerItem(infoHeader));
                }
                break;
            }

            // Tools submenu
            case 15: {
                if (out.canAdd()) {
                    out.add(createItem(
                            TuneUtil.getStringOrFallback(activity, 2247),
                            new MenuActionTask(this, 4)));
                }
                if (out.canAdd()) {
                    out.add(createItem(
                            TuneUtil.getStringOrFallback(activity, 2248),
                            new MenuActionTask(this, 5)));
                }
                if (out.canAdd()) {
                    TableSetting se =
                            TableSetting.forSetting(
                                    activity, "tpsMin");
                    MenuItem tpsItem;
                    // Without a tpsMin setting the row stays visible but locked. Its action is
                    // then an ExtraLaunchTask carrying reason string 2251 instead of the calibration
                    // activity.
                    if (se != null) {
                        tpsItem = featureActivityItem(
                                TuneUtil.getStringOrFallback(activity, 2249),
                                TpsCalActivity.class, DashFeature.TUNING);
                    } else {
                        String tpsLabel =
                                TuneUtil.getStringOrFallback(activity, 2250);
                        String reasonStr =
                                TuneUtil.getStringOrFallback(activity, 2251);
                        tpsItem = createItem(tpsLabel,
                                new ExtraLaunchTask(this, reasonStr, 2));
                        tpsItem.locked = true;
                    }
                    out.add(tpsItem);
                }
                if (out.canAdd()) {
                    // The VSS row follows the same pattern as the tpsMin row above. When VSS is
                    // available it opens VssCalActivity with no feature; otherwise it is a locked
                    // row whose ExtraLaunchTask carries reason string 2254.
                    boolean vssAvailable = VssCalActivity.isVssAvailable(activity);
                    MenuItem vssItem;
                    if (vssAvailable) {
                        vssItem = featureActivityItem(
                                TuneUtil.getStringOrFallback(activity, 2252),
                                VssCalActivity.class, null);
                    } else {
                        String vssLabel =
                                TuneUtil.getStringOrFallback(activity, 2253);
                        String reasonStr =
                                TuneUtil.getStringOrFallback(activity, 2254);
                        vssItem = createItem(vssLabel,
                                new ExtraLaunchTask(this, reasonStr, 2));
                        vssItem.locked = true;
                    }
                    out.add(vssItem);
                }
                if (out.canAdd()) {
                    out.add(featureActivityItem(
                            TuneUtil.getStringOrFallback(activity, 2255),
                            GearCalActivity.class, null));
                }
                if (out.canAdd()) {
                    out.add(featureActivityItem(
                            TuneUtil.getStringOrFallback(activity, 2256),
                            OutputTestActivity.class,
                            DashFeature.OUTPUT_TESTS));
                }
                break;
            }

            // Advanced submenu
            case 16: {
                if (out.canAdd()) {
                    out.add(createItem(
                            TuneUtil.getStringOrFallback(activity, 2257),
                            new MenuActionTask(this, 6)));
                }
                if (out.canAdd()) {
                    // This is a kind-1 row built directly with MenuActionTask code 7, whereas its
                    // neighbours use createItem and kind 0.
                    out.add(new MenuItem(
                            1,
                            TuneUtil.getStringOrFallback(activity, 2258),
                            new MenuActionTask(this, 7), 0));
                }
                // The row is shown only while EcuConnection reports a connection at build time.
                if (out.canAdd() &&
                        EcuConnection.isConnected()) {
                    out.add(createItem(
                            TuneUtil.getStringOrFallback(activity, 2259),
                            new MenuActionTask(this, 8)));
                }
                if (out.canAdd()) {
                    out.add(createItem(
                            TuneUtil.getStringOrFallback(activity, 2260),
                            new MenuActionTask(this, 9)));
                }
                if (out.canAdd()) {
                    String loggingHeader =
                            TuneUtil.getStringOrFallback(activity, 2261);
                    out.add(headerItem(loggingHeader));
                }
                if (out.canAdd()) {
                    SharedPreferences p =
                            DashPrefs.dashPrefs(activity);
                    // An unset or false "ecuMs1" gives state string 2264, and true gives 2263; the
                    // state is then inserted into label 2262.
                    boolean ecuIsMs1 = p.getBoolean("ecuMs1", false);
                    String stateStr =
                            TuneUtil.getStringOrFallback(activity,
                                    ecuIsMs1 ? 2263 : 2264);
                    String setLabel =
                            TuneUtil.formatText(activity, 2262, stateStr);
                    out.add(createItem(setLabel,
                            new MenuActionTask(this, 11)));
                }
                // The row is shown only when hasVariants is true. An empty last tune name is shown
                // as string 2269.
                if (out.canAdd() && DashForgeUtils.hasVariants(activity)) {
                    String lastFile =
                            TuneUtils.loadLastTuneName(activity);
                    String fileStr = lastFile.isEmpty()
                            ? TuneUtil.getStringOrFallback(activity, 2269)
                            : lastFile;
                    String changeLabel =
                            TuneUtil.formatText(activity, 2268, fileStr);
                    out.add(createItem(changeLabel,
                            new MenuActionTask(this, 12)));
                }
                if (out.canAdd()) {
                    out.add(toggleItem(
                            TuneUtil.getStringOrFallback(activity, 2270),
                            activity.getSharedPreferences(
                                    "dashforge", Context.MODE_PRIVATE)
                                    .getBoolean("exitConfirm", true),
                            new MenuActionTask(this, 13), true));
                }
                break;
            }

            // Help submenu
            case 17: {
                if (out.canAdd()) {
                    out.add(activityItem(UpsellActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2271)));
                }
                if (out.canAdd()) {
                    String tipLabel =
                            TuneUtil.getStringOrFallback(activity, 2272);
                    out.add(createItem(tipLabel,
                            new MenuActionTask(this, 14)));
                }
                if (out.canAdd()) {
                    out.add(createItem(
                            TuneUtil.getStringOrFallback(activity, 2273),
                            new MenuActionTask(this, 15)));
                }
                if (out.canAdd()) {
                    out.add(createItem(
                            TuneUtil.getStringOrFallback(activity, 2274),
                            new MenuActionTask(this, 16)));
                }
                if (out.canAdd()) {
                    out.add(createItem(
                            TuneUtil.getStringOrFallback(activity, 2275),
                            new MenuActionTask(this, 17)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(CalcsActivity.class,
                            TuneUtil.getStringOrFallback(activity, 1345)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(ProbeActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2276)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(DeviceInfoActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2277)));
                }
                if (out.canAdd()) {
                    // This flag is read from securePrefs, not dashPrefs. Unlocked shows label
                    // 2280; otherwise the label is 2281.
                    boolean unlocked = DashPrefs.securePrefs(activity)
                            .getBoolean("experimentalUnlocked", false);
                    String expLabel = TuneUtil.getStringOrFallback(activity,
                            unlocked ? 2280 : 2281);
                    out.add(createItem(expLabel,
                            new MenuActionTask(this, 18)));
                }
                if (out.canAdd()) {
                    String checkLabel =
                            TuneUtil.getStringOrFallback(activity, 3751);
                    boolean checkOn =
                            DashPrefs.dashPrefs(activity).getBoolean("updCheck", true);
                    out.add(toggleItem(checkLabel, checkOn,
                            new MenuActionTask(this, 19), true));
                }
                if (out.canAdd()) {
                    out.add(createItem(
                            TuneUtil.getStringOrFallback(activity, 2282),
                            new MenuActionTask(this, 20)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(CreditsActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2283)));
                }
                break;
            }

            // Advanced diagnostics
            case 18: {
                // The row appears only when an egoAlgorithm setting exists; canAdd runs first, so
                // the setting lookup happens only for an accepted row.
                if (out.canAdd() && TableSetting.forSetting(
                        activity, "egoAlgorithm") != null) {
                    out.add(featureActivityItem(
                            TuneUtil.getStringOrFallback(activity, 2225),
                            EgoActivity.class, null));
                }
                if (out.canAdd()) {
                    // When connected, the firmware is tested live. Otherwise the last stored
                    // "lastFwNativeMs3" is used, which counts as true when unset, so with no
                    // connection and no stored value the row is shown.
                    boolean nativeFw = EcuConnection.isConnected()
                            ? TuneUtil.isNativeMs3()
                            : activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                            .getBoolean("lastFwNativeMs3", true);
                    if (nativeFw) {
                        MenuItem cuItem = createItem(
                                TuneUtil.getStringOrFallback(activity, 2227),
                                new MenuActionTask(this, 22));
                        cuItem.primary = true;
                        out.add(cuItem);
                    }
                }
                if (out.canAdd()) {
                    out.add(featureActivityItem(
                            TuneUtil.getStringOrFallback(activity, 2228),
                            StartsActivity.class, null));
                }
                if (out.canAdd()) {
                    boolean capOn = activity.getSharedPreferences(
                            "dashforge", Context.MODE_PRIVATE)
                            .getBoolean("capture", true);
                    out.add(toggleItem(
                            TuneUtil.getStringOrFallback(activity, 2229),
                            capOn, new MenuActionTask(this, 23), true));
                }
                // The same firmware test is repeated here. Because of short-circuiting,
                // resolveCrankingSettings runs only when that test is false, and either condition
                // shows the toggle.
                if (out.canAdd() && ((EcuConnection.isConnected()
                        ? TuneUtil.isNativeMs3()
                        : activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                        .getBoolean("lastFwNativeMs3", true))
                        || CrankingSettingsHolder.resolveCrankingSettings(activity) != null)) {
                    out.add(toggleItem(
                            TuneUtil.getStringOrFallback(activity, 2230),
                            DashPrefs.dashPrefs(activity)
                                    .getBoolean("optimize", false),
                            new MenuActionTask(this, 24), true));
                }
                // This check skips canAdd, so a level 18 build that added no other row still ends
                // with header 2226.
                if (((ArrayList) out.first).isEmpty()) {
                    out.add(headerItem(
                            TuneUtil.getStringOrFallback(activity, 2226)));
                }
                break;
            }

            default:
                if (level >= 1000) {
                    // Levels from 1000 on encode a group index (hundreds) and a sub entry (rest, 1-based)
                    List tables = out.canAdd()
                            ? (List) MenuParser.localizer.loadFirmware(activity,
                            TuneUtil.getSignatureFromPrefs(activity)) : null;
                    // Worked examples: level 1203 gives gi = 2 and ti = 2, the third entry of
                    // group 2; level 1200 gives gi = 2 and ti = -1, the group itself. Each group
                    // has room for sub-entry codes 1 to 99.
                    int gi = (level - 1000) / 100;
                    int ti = (level - 1000) % 100 - 1;
                    // An unknown group, or firmware groups that failed to load, ends at header
                    // 2222 below. A sub-entry index past the list, or an entry without items,
                    // breaks out with no rows and no header.
                    if (tables != null && gi >= 0 && gi < tables.size()) {
                        ArrayList tableList = ((NamedList2) tables.get(gi)).items;
                        if (ti >= 0) {
                            if (ti >= tableList.size() ||
                                    ((ProfileRecord) tableList.get(ti)).items == null)
                                break;
                            tableList = ((ProfileRecord) tableList.get(ti)).items;
                        }
                        // canAdd is checked again before any values are loaded or rows built.
                        if (!out.canAdd())
                            break;
                        String sig = TuneUtil.getSignatureFromPrefs(activity);
                        ValueCache active =
                                ValueCache.activeFor(sig);
                        // When the value cache for this signature is missing or not ready, a load
                        // is started with a LevelAction carrying the signature and this level. The
                        // build goes on at once, and the conditions below evaluate to null until
                        // values are ready, so no row is disabled yet.
                        if (active == null || !active.ready) {
                            ValueCache.loadTable(activity, sig,
                                    new LevelAction(this, sig, level, 0));
                        }
                        // seenKeys maps each row key to its position in out.first, for the
                        // duplicate check below. flat counts the rows shown, so the empty-level
                        // header can be chosen.
                        HashMap<String, Integer> seenKeys = new HashMap<>();
                        int flat = 0;
                        for (int ei = 0; ei < tableList.size(); ei++) {
                            // continue rather than break: a refused entry does not stop later
                            // entries from getting their own canAdd check.
                            if (!out.canAdd()) continue;
                            ProfileRecord entry = (ProfileRecord) tableList.get(ei);
                            // Entries with selectedFlag set are skipped, as are entries whose
                            // source evaluates to Boolean.FALSE; a null evaluation keeps the
                            // entry.
                            if (entry.selectedFlag) continue;
                            if (Boolean.FALSE.equals(ValueCache.evaluate(sig, entry.source))) continue;
                            if (entry.items != null) {
                                // Entries with their own items are listed only in the group view
                                // (ti < 0). Inside a sub-entry they are dropped, so nesting stops
                                // at two levels. Example: gi 2, ei 4 opens 1000 + 200 + 4 + 1 =
                                // 1205.
                                if (ti < 0) {
                                    out.add(levelItem(
                                            gi * 100 + 1000 + ei + 1,
                                            entry.label + " " +
                                                    (LocaleManager.rtl && TuneUtil.hasRtlChars(entry.label)
                                                            ? "\u25C2" : "\u25B8")));
                                    flat++;
                                }
                            } else {
                                // Evaluate the entry's enable condition once the tune values are loaded
                                Boolean condition;
                                // A null notes field gives condition null. Notes that do not parse
                                // give Boolean.FALSE, which disables the row. Parsable notes are
                                // evaluated only when values are ready; otherwise the condition is
                                // null.
                                if (entry.notes != null) {
                                    if (Expression.parse(entry.notes) == null) {
                                        condition = Boolean.FALSE;
                                    } else {
                                        ValueCache values = ValueCache.activeFor(sig);
                                        if (values != null && values.ready) {
                                            condition = SettingsViewerActivity.evaluateCondition(
                                                    entry.notes, values, true);
                                        } else {
                                            condition = null;
                                        }
                                    }
                                } else {
                                    condition = null;
                                }
                                boolean disabled = Boolean.FALSE.equals(condition);
                                ArrayList<MenuItem> rowItems = new ArrayList<>();
                                // Settings groups are reloaded for each leaf entry and matched
                                // where entry.summary equals group.note; a null summary matches
                                // nothing.
                                List<EntryGroup> settings = SettingsValueFormatter.loadSettings(
                                        activity, TuneUtil.getSignatureFromPrefs(activity));
                                EntryGroup matchedGroup = null;
                                if (settings != null) {
                                    for (EntryGroup group : settings) {
                                        if (entry.summary != null && entry.summary.equals(group.note)) {
                                            matchedGroup = group;
                                            break;
                                        }
                                    }
                                }
                                if (matchedGroup != null) {
                                    // A group made only of known outputs, at least one testable, opens the output test
                                    boolean outputTest = false;
                                    // Entries with a null value are ignored. The first unknown
                                    // output forces false and stops the scan, and true also needs
                                    // at least one testable output. Example: known-testable plus
                                    // known-untestable gives true; known-testable plus unknown
                                    // gives false.
                                    ArrayList groupEntries = matchedGroup.subItems;
                                    if (groupEntries != null) {
                                        for (Object o : groupEntries) {
                                            String outputName = ((LabeledEntry) o).value;
                                            if (outputName != null) {
                                                if (!OutputTestActivity.isKnownOutput(outputName)) {
                                                    outputTest = false;
                                                    break;
                                                }
                                                if (OutputTestActivity.isTestableOutput(outputName)) {
                                                    outputTest = true;
                                                }
                                            }
                                        }
                                    }
                                    MenuItem groupItem;
                                    if (outputTest) {
                                        groupItem = featureActivityItem(
                                                entry.label + "\u2026",
                                                OutputTestActivity.class,
                                                DashFeature.OUTPUT_TESTS);
                                        // The key is replaced with "t:" plus the note, so an
                                        // output-test row never collides with a "g:" row for the
                                        // same note in the duplicate check.
                                        groupItem.key = "t:" + matchedGroup.note;
                                    } else {
                                        groupItem = createGroupItem(entry.label, matchedGroup.note);
                                    }
                                    rowItems.add(groupItem);
                                } else {
                                    // When the summary names a table or warmup source, the entry
                                    // label is used unless the table title extends it and ends in
                                    // ")". Example: label "Fuel table" with title "Fuel table
                                    // (bank 2)" shows the full title.
                                    String[] names = lookupTableName(entry.summary);
                                    if (names != null) {
                                        String tableTitle = entry.label;
                                        if (names[1] != null &&
                                                names[1].startsWith(tableTitle) &&
                                                names[1].endsWith(")"))
                                            tableTitle = names[1];
                                        rowItems.add(valueTableItem(
                                                tableTitle, names[0], names[1]));
                                    } else {
                                        // Otherwise each name in entry.entries is resolved, and
                                        // names that resolve to nothing are skipped. With one name
                                        // the same title rule applies; with several names, each
                                        // row takes its own table title so the rows can be told
                                        // apart.
                                        for (Object numName : entry.entries) {
                                            String[] tableNames =
                                                    lookupTableName((String) numName);
                                            if (tableNames != null) {
                                                String tableTitle;
                                                if (entry.entries.size() == 1) {
                                                    tableTitle = entry.label;
                                                    if (tableNames[1] != null &&
                                                            tableNames[1].startsWith(tableTitle) &&
                                                            tableNames[1].endsWith(")"))
                                                        tableTitle = tableNames[1];
                                                } else {
                                                    tableTitle = tableNames[1];
                                                }
                                                rowItems.add(valueTableItem(
                                                        tableTitle, tableNames[0], tableNames[1]));
                                            }
                                        }
                                    }
                                }
                                for (MenuItem item : rowItems) {
                                    // Keys are "g:", "t:" or "v:" plus a title, and valueTableItem
                                    // keys by title, so two sources sharing a title collapse into
                                    // one row. The first occurrence stays unless it is locked and
                                    // the newcomer is enabled; in that case the newcomer replaces
                                    // it in place. A replacement does not change flat.
                                    String key = String.valueOf(item.key);
                                    Integer firstIdx = seenKeys.get(key);
                                    if (firstIdx != null) {
                                        if (!disabled &&
                                                ((MenuItem) ((ArrayList) out.first).get(firstIdx)).locked)
                                            ((ArrayList) out.first).set(firstIdx, item);
                                        continue;
                                    }
                                    // The position recorded is the size of out.first before this
                                    // add.
                                    seenKeys.put(key, ((ArrayList) out.first).size());
                                    MenuItem shown = item;
                                    // A disabled row keeps the item's key so a later duplicate can
                                    // still replace it. Its label is trimmed and loses a trailing
                                    // …, then goes through format 880. Example: "Idle control…"
                                    // becomes formatText(880, "Idle control"). Its action is an
                                    // ExtraLaunchTask with reason 2224.
                                    if (disabled) {
                                        String lbl = shown.label != null
                                                ? shown.label.trim() : "";
                                        if (lbl.endsWith("\u2026"))
                                            lbl = lbl.substring(0, lbl.length() - 1).trim();
                                        shown = createItem(
                                                TuneUtil.formatText(activity, 880, lbl),
                                                new ExtraLaunchTask(this,
                                                        TuneUtil.getStringOrFallback(activity, 2224), 2));
                                        shown.locked = true;
                                        shown.key = item.key;
                                    }
                                    out.add(shown);
                                    flat++;
                                }
                            }
                        }
                        // flat stays 0 when every entry was skipped, refused or unresolved, and
                        // the level then shows header 2223.
                        if (flat == 0) {
                            out.add(headerItem(
                                    TuneUtil.getStringOrFallback(activity, 2223)));
                        }
                        break;
                    }
                    out.add(headerItem(
                            TuneUtil.getStringOrFallback(activity, 2222)));
                    break;
                }

                // Root menu
                if (out.canAdd()) {
                    // The root is built for level 0 and for any value below 1000 that has no case
                    // of its own. The first row is the search action, prefixed with a magnifier.
                    out.add(createItem("🔍 " +
                            TuneUtil.getStringOrFallback(activity, 2157), new MenuActionTask(this, 21)));
                }
                if (out.canAdd()) {
                    out.add(levelItem(1, TuneUtil.getStringOrFallback(activity, 2158)));
                }
                if (out.canAdd()) {
                    out.add(levelItem(4, TuneUtil.getStringOrFallback(activity, 2159)));
                }
                if (out.canAdd()) {
                    out.add(levelItem(13, TuneUtil.getStringOrFallback(activity, 2160)));
                }
                if (out.canAdd()) {
                    out.add(levelItem(14, TuneUtil.getStringOrFallback(activity, 2161)));
                }
                if (out.canAdd()) {
                    out.add(activityItem(TripActivity.class,
                            TuneUtil.getStringOrFallback(activity, 2162)));
                }
                if (out.canAdd()) {
                    out.add(levelItem(15, TuneUtil.getStringOrFallback(activity, 2163)));
                }
                if (out.canAdd()) {
                    out.add(levelItem(16, TuneUtil.getStringOrFallback(activity, 2164)));
                }
                if (out.canAdd()) {
                    out.add(levelItem(17, TuneUtil.getStringOrFallback(activity, 2165)));
                }
                break;
        }
    }

    /**
     * Appends an ellipsis and attaches an ExtraLaunchTask with code 0 carrying the category. The
     * "g:" key is what the duplicate check in fillLevel compares.
     */
    public MenuItem createGroupItem(String label, String category) {
        MenuItem item = new MenuItem(
                1, label + "\u2026",
                new ExtraLaunchTask(this, category, 0), 0);
        item.key = "g:" + category;
        return item;
    }

    /**
     * Passing a null feature means the label is shown unchanged and the row is never locked.
     */
    public MenuItem activityItem(Class activityClass, String label) {
        return featureActivityItem(label, activityClass, null);
    }

    /**
     * The label is rewritten by featureTitle only when a feature is given. A row whose feature is
     * not installed is locked but keeps its TaskRunnable, which carries the activity class and
     * feature.
     */
    public MenuItem featureActivityItem(String label, Class activityClass,
                                         DashFeature feat) {
        String displayLabel = feat != null
                ? InstallIds.featureTitle(activity, feat, label)
                : label;
        MenuItem item = new MenuItem(
                1, displayLabel,
                new TaskRunnable(14, this,
                        activityClass, feat, false), 0);
        if (feat != null && !InstallIds.isInstalled(activity, feat)) {
            item.locked = true;
        }
        return item;
    }

    /**
     * Tries the level up to 32 times. Each failure logs the stack trace with out.index and adds that
     * row to failed, which the next ExportResult receives. The loop stops when the failure has no
     * row (row below 0) or the same row fails twice, and then returns whatever the last attempt
     * collected, which may be partial.
     */
    public ArrayList buildMenu(int level) {
        // On any exception the failing row is left out of this build and remembered,
        // then the whole level is rebuilt without it
        HashSet<Integer> failed = new HashSet<>();
        // The loop runs at least once, so out is set before use.
        ExportResult out = null;
        for (int attempts = 0; attempts < 32; attempts++) {
            out = new ExportResult(failed);
            try {
                // A fresh ExportResult per attempt drops the rows of a failed attempt. A complete
                // fill returns at once.
                fillLevel(level, out);
                return (ArrayList) out.first;
            } catch (Throwable t) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                DiagnosticLog.log("MENU",
                        "level " + level + ", row " + out.index +
                                " failed and is left out: " + sw);
            }
            // Example: attempt one fails at row 3, so failed becomes {3}; attempt two passes over
            // row 3 and fails at row 7, giving {3, 7}; attempt three completes and returns. A
            // repeat of row 3 would stop the loop.
            if (out.index < 0 || !failed.add(out.index))
                break;
        }
        // After a break or the 32-attempt cap, this returns the rows the last attempt collected.
        return out != null ? (ArrayList) out.first : new ArrayList();
    }

    /**
     * The target level is stored both in the item and in the LevelAction, which also receives the
     * label and code 1. The value-cache load in fillLevel instead uses a LevelAction with a
     * signature and code 0.
     */
    public MenuItem levelItem(int level, String label) {
        return new MenuItem(2, label,
                new LevelAction(this, label, level, 1), level);
    }

    /**
     * The label becomes "label: " plus string 2166 when on is true, or 2167 when it is false. The
     * given Runnable is wrapped in a DialogAction with the settable flag.
     */
    public MenuItem toggleItem(String label, boolean on, Runnable r,
                                 boolean settable) {
        return createItem(label + ": " +
                TuneUtil.getStringOrFallback(activity, on ? 2166 : 2167),
                new DialogAction(1, this, r, settable));
    }

    /**
     * The ExtraLaunchTask gets code 1 and the source name, but the key is built from the title, so
     * duplicates are judged by title.
     */
    public MenuItem valueTableItem(String label, String sourceName, String title) {
        MenuItem item = new MenuItem(
                1, label + "\u2026",
                new ExtraLaunchTask(this, sourceName, 1), 0);
        item.key = "v:" + title;
        return item;
    }

    /**
     * Reloads the table and warmup lists on every call. Tables are matched on id or m3Condition,
     * unlike buildTableItems, which matches on zChannel. Tables are searched before warmups, which
     * match on h with enable condition i and title a. Only an explicit Boolean.FALSE rejects a
     * match. The result is the given name and its title; it is null for a null name or when
     * nothing enabled matches.
     */
    public String[] lookupTableName(String sourceName) {
        String sig = TuneUtil.getSignatureFromPrefs(activity);
        List<LinkedRule> tables =
                ResourceCache.getList(activity, sig);
        List<Profile> warmups =
                WarmupTableSource.load(activity, sig);
        if (sourceName != null) {
            if (tables != null)
                for (LinkedRule ti : tables) {
                    if ((sourceName.equals(ti.id) ||
                            sourceName.equals(ti.m3Condition)) &&
                            !Boolean.FALSE.equals(ValueCache.evaluate(sig, ti.enabled)))
                        return new String[]{sourceName, ti.title};
                }
            if (warmups != null)
                for (Profile wi : warmups) {
                    if (sourceName.equals(wi.h) &&
                            !Boolean.FALSE.equals(ValueCache.evaluate(sig, wi.i)))
                        return new String[]{sourceName, wi.a};
                }
        }
        return null;
    }

    /**
     * The checks run in order: a trusted package gives 2218 whatever the verification result. A
     * verified tune gives 2219 when isTypeTwo is true and 2220 otherwise. Anything else gives
     * 2221.
     */
    public String tuneStatusLabel() {
        String sig = TuneUtil.getSignatureForDisplay(activity);
        if (SignatureVerifier.isTrustedPackage(activity, sig))
            return TuneUtil.getStringOrFallback(activity, 2218);
        if (SignatureVerifier.isVerified(activity, sig) &&
                TuneUtil.isTypeTwo())
            return TuneUtil.getStringOrFallback(activity, 2219);
        else if (SignatureVerifier.isVerified(activity, sig))
            return TuneUtil.getStringOrFallback(activity, 2220);
        else
            return TuneUtil.getStringOrFallback(activity, 2221);
    }
}
