/*
 * Shows a live map of the user's position and heading, lets the user pick tile styles and map
 * sources, and gives turn-by-turn guidance along a route. Location fixes reach updateProgress,
 * which matches the position to the route held in navState (a GeoMath) and produces a NavTick.
 * That tick drives the turn banner, the dashboard status in LocationState, spoken prompts, arrival
 * and off-route rerouting. Routes come in through setRoute, and requestRoute fetches them on a
 * worker thread; setRoute also saves each route to saved_route.bin so onCreate can offer to resume
 * it within two hours. The "role" preference decides the mode: role 2 is a receiving HUD display
 * that never speaks, persists routes or reroutes. onCreate must build the views before any other
 * method runs, onResume starts the relay and location updates, onPause stops them unless a route
 * is active, and onDestroy tears everything down.
 */
package cc.mibevo.dashforge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppForeground;
import unnamed.SyncUtil;
import unnamed.AtomicHelper;
import unnamed.DashForgeUtils;
import unnamed.DashPrefs;
import unnamed.FileUtil2;
import unnamed.DiagnosticLog;
import unnamed.DialogClickHandler4;
import unnamed.DialogButtonListener;
import unnamed.FloatingBadge;
import unnamed.ForgeBaseActivity;
import unnamed.GeoMath;
import unnamed.HandlerTask;
import unnamed.LapTracker;
import unnamed.HudReceiver;
import unnamed.ReportingService;
import unnamed.GaugeImageLoader;
import unnamed.LocaleManager;
import unnamed.LocationDispatcher;
import unnamed.LocationState;
import unnamed.MapStyle;
import unnamed.MapTileRenderer;
import unnamed.MapView;
import unnamed.NavLifecycleHandler;
import unnamed.NavGestureListener;
import unnamed.NavMenuClickListener;
import unnamed.NavMenuListener;
import unnamed.NavStep;
import unnamed.NavTick;
import unnamed.PermissionHelper;
import unnamed.RelayController;
import unnamed.ResultHandler;
import unnamed.RouteFetchTask;
import unnamed.RoutingApi;
import unnamed.SettingsObserver;
import unnamed.SubscriptionManager;
import unnamed.ThemeColors;
import unnamed.TouchHelper;
import unnamed.TripFuelTracker;
import unnamed.TtsInitListener;
import unnamed.TuneLongClick;
import unnamed.TuneUtil;
import unnamed.UnitConverter;
import unnamed.RequestHook;
import unnamed.Utils;
import unnamed.VectorTileSource;
import unnamed.VoiceGuidance;

/** Map navigation screen: live position/heading on OpenStreetMap tiles, map gestures, themes and turn-by-turn guidance. */
public class NavActivity extends Activity {

    /** Tile styles: {style spec, raster light-tile flag}. */
    public static final String[][] tileStyles = {
            {"toner",       "true"},
            {"toner-grey",  "true"},
            {"positron",    "true"},
            {"dark-matter", "false"},
            {"VECTOR",      "false"},
            {"VECTOR:bold", "false"},
            {"VECTOR:light","false"},
    };
    /** String ids for each tile style, parallel to tileStyles. */
    public static final int[] styleLabelIds = {2580, 2581, 2582, 2583, 2584, 2585, 2586};
    /**
     * Indexed by round(heading / 45) % 8, so each entry covers a 45° sector clockwise from north;
     * for example, a heading of 100° gives round(2.22) = 2, which is "E".
     */
    public static final String[] compassPoints = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /**
     * Paired with userLat; only userLat is tested for NaN to decide whether a position is known.
     */
    public double userLon;
    public double lastQueryLon;
    public long lastQueryTime;
    public double tempLon;
    public long tempTime;
    /**
     * Set to true by updateProgress whenever the upcoming maneuver step changes.
     */
    public boolean routeChanged;
    /**
     * Created in onCreate, started with the current role in onResume and told to push fresh state
     * whenever the route is set or cleared.
     */
    public RelayController routeController;
    /**
     * True when the role is 2, recomputed on every onResume. It suppresses voice prompts, arrival
     * and reroute handling, route persistence and location-permission warnings.
     */
    public boolean hudActive;
    /**
     * Used only while hudActive and useCustomColor are both set; see applyAccentColor.
     */
    public int customColor;
    public boolean useCustomColor;
    /**
     * Used by applyTheme only in HUD mode with themeOverride set; the "theme" preference can still
     * force day or night.
     */
    public boolean nightTheme;
    public boolean themeOverride;
    /**
     * Null while not navigating; finishWithTransition and onPause use this to decide whether to
     * keep the activity and location updates alive.
     */
    public NavStep route;
    /**
     * Kept across setRoute calls that pass a null label, and cleared by stopNavigation.
     */
    public String routeLabel;
    /**
     * Created in onCreate and given its TextToSpeech engine at the end of onCreate; speak does
     * nothing until its ready flag is set.
     */
    public VoiceGuidance voiceGuide;
    public LinearLayout turnBanner;
    public TextView turnArrow;
    public TextView turnDistance;
    public MapView mapView;
    public TextView turnStreet;
    public FrameLayout mapContainer;
    public GradientDrawable bannerBackground;
    public LinearLayout buttonBar;
    public boolean rerouting; // an off-route recalculation is in flight
    public String mapStyleKey; // last-applied map source spec
    public TextView panelToggle;
    /**
     * At most one of rasterLayer and vectorLayer is non-null after reloadMapStyle, which closes
     * both before building the one the current style needs.
     */
    public GaugeImageLoader rasterLayer;
    public boolean setupDone; // set once onCreate has built the UI; onDestroy skips teardown otherwise
    public VectorTileSource vectorLayer;
    /**
     * A location-permission warning set by requestLocationUpdates; updateStatus shows it only when
     * no higher-priority message applies.
     */
    public String statusText;
    public TextView statusLabel;
    public boolean navRunning; // this device has a navigation role
    public TextView attributionText;
    public TextView speedText;
    public TextView infoText;
    public LinearLayout infoPanel;
    public GradientDrawable infoBackground;
    /**
     * True between onResume and onPause; stopNavigation uses it to decide whether to release the
     * relay and location updates.
     */
    public boolean resumed;
    public Button trailButton;
    public Button offlineButton;
    /**
     * While set, setRoute does not run an immediate progress update from the last known position.
     */
    public boolean routeLocked;
    public Button recenterButton;
    public Button headingButton;
    public Button stopButton;
    /**
     * Built in onCreate; dispatchTouchEvent feeds every touch to its detector before normal
     * dispatch.
     */
    public TouchHelper gestures;
    public boolean controlsVisible = true;
    /**
     * Every Button in this list is recoloured by applyTextColor. makeButton adds its buttons here,
     * and onCreate adds the re-center button directly.
     */
    public final ArrayList buttons = new ArrayList<>();
    /**
     * Main-thread handler for the refresh, auto-hide and delayed-start tasks; onDestroy removes
     * all of its pending callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * NaN means unknown, and updateInfoPanel leaves out any value that is NaN; the same holds for
     * the three fields below.
     */
    public double speed = Double.NaN;
    public double temperature = Double.NaN;
    public double liveFuelRate = Double.NaN;
    public double fuelEconomy = Double.NaN;
    /**
     * Degrees; any range is accepted, because updateInfoPanel normalises it into 0..360 before
     * use.
     */
    public double heading = 0.0;
    /**
     * NaN until the first fix; requestRoute and setRoute check it to decide whether a position is
     * known.
     */
    public double userLat = Double.NaN;
    /**
     * A far-negative start value, so the time elapsed since this stamp is huge until it is first
     * updated.
     */
    public long lastStaleLog = -2305843009213693952L;
    public double lastQueryLat = Double.NaN;
    public double tempLat = Double.NaN;
    /**
     * Watches the system "car_mode" setting; registered in onResume and unregistered in onPause.
     */
    public final SettingsObserver carModeObserver = new SettingsObserver(this, new Handler(Looper.getMainLooper()), 1);
    public int styleIndex = -1;
    /**
     * -1 means no active location request, so the next requestLocationUpdates call always
     * registers. It is reset to -1 wherever updates stop or must be re-registered.
     */
    public long gpsIntervalMs = -1L;
    /**
     * Holds the route, its label, the current step, the three announcement markers, the arrival
     * latch and the off-route counter that updateProgress reads and writes.
     */
    public final GeoMath navState = new GeoMath(this);
    public final LocationDispatcher gpsListener = new LocationDispatcher(4, this);
    public final HandlerTask delayedStartTask = new HandlerTask(this, 0);
    /**
     * Starts far in the past, so updateStatus sees elapsedRealtime() - lastGpsTime far above 5000
     * ms and treats GPS as stale until a fix updates it.
     */
    public long lastGpsTime = -2305843009213693952L;
    /**
     * Posted on resume and removed on pause; removing it before each post keeps only one copy
     * queued.
     */
    public final HandlerTask refreshHolder = new HandlerTask(this, 1);
    /**
     * Posted 4 s after each scheduleHideControls call.
     */
    public final HandlerTask hideNavHolder = new HandlerTask(this, 2);
    /**
     * Shown on resume (started once through its showing flag) and hidden on pause.
     */
    public final FloatingBadge floatingBadge = new FloatingBadge(this);
    /**
     * Added to AppForeground.listeners in onCreate and removed in onDestroy.
     */
    public final NavLifecycleHandler themeListener = new NavLifecycleHandler(this);
    /**
     * Callback given to the RelayController built in onCreate.
     */
    public final NavGestureListener routeCallback = new NavGestureListener(this, 8);

    /** Sets the active route, persists it for a later resume and optionally records it as a recent destination. */
    public static void setRoute(NavActivity self,
                                NavStep r,
                                String routeLabel,
                                boolean delayBeforeAlert2) {
        // The same NavStep object goes to the activity, navState, the map and LocationState, so
        // all of them describe one route.
        self.route = r;
        // A null label keeps the previous one, so callers that only swap the geometry keep the
        // destination name.
        if (routeLabel != null) self.routeLabel = routeLabel;
        self.navState.setRoute(r, self.routeLabel);
        self.mapView.setRoute(r);                     // MapView draws line + destination
        LocationState.session = r;                    // so the dashboard "Navigation" section can show it
        // Switches the stop button to its active-navigation text; stopNavigation restores text
        // 710.
        self.stopButton.setText(TuneUtil.getStringOrFallback(self, 711));
        self.routeController.pushRefresh();
        NavStep current = self.route;
        if (current != null && !self.hudActive) {         // remember the route to ask "resume?" next start
            try {
                // The route is encoded and turned into bytes; a null result leaves the earlier
                // saved copy and its preferences untouched.
                byte[] units = AtomicHelper.encodeCurves(AtomicHelper.thinCurve(current, 0xFFFF), 0xFFFF);
                if (units != null) {
                    // Write the blob to an internal file and store only a marker in prefs.
                    SyncUtil.writeBytes(new File(self.getFilesDir(), "saved_route.bin"), units);
                    // A missing label is stored as an empty string; onCreate then shows the
                    // fallback text 741 in the resume prompt.
                    String label = self.routeLabel != null ? self.routeLabel : "";
                    // "savRoute" holds only the marker "file", which tells onCreate to read
                    // saved_route.bin instead of decoding a Base64 blob. "savRouteTime" starts the
                    // two-hour resume window.
                    DashPrefs.migrateLegacyPrefs(self).edit().putString("savRoute", "file")
                            .putString("savRouteLabel", label)
                            .putLong("savRouteTime", System.currentTimeMillis()).apply();
                }
            } catch (Throwable t) { /* best-effort persistence */ }
        }
        // Runs one progress update right away with the last known fix, so the banner appears
        // without waiting for the next location update.
        if (!Double.isNaN(self.userLat) && !self.routeLocked) self.updateProgress(self.userLat, self.userLon);
        // Only callers passing true record the destination in recents and show the confirmation
        // toast.
        if (delayBeforeAlert2) {
            if (self.routeLabel != null) {
                // Record this as a recent destination, de-duped (most recent first, capped at 8).
                String label = self.routeLabel.replace('\t', ' ').replace('\n', ' ').trim();
                if (label.length() != 0) {
                    double destLat = r.totalDistance;
                    double destLon = r.totalDuration;
                    ArrayList existing = DashPrefs.getRecents(self);
                    StringBuilder sb = new StringBuilder();
                    // The new destination is written first, for example "47.6\t-122.3\tHome", so
                    // it becomes the most recent entry.
                    sb.append(destLat).append('\t').append(destLon).append('\t').append(label);
                    // Counts entries written so far, starting at 1 for the new one; the loop stops
                    // once 8 are written, so older entries beyond that are dropped.
                    int added = 1;
                    for (int i = 0, n = existing.size(); i < n && added < 8; i++) {
                        // Each stored entry is read as a three-element array of latitude,
                        // longitude and label.
                        String[] entry = (String[]) existing.get(i);
                        // Labels match ignoring case, so an older "home" entry is dropped even if
                        // its coordinates differ from the new one.
                        if (entry[2].equalsIgnoreCase(label)) continue; // replaced by the new entry at the front
                        sb.append('\n').append(entry[0]).append('\t').append(entry[1]).append('\t').append(entry[2]);
                        added++;
                    }
                    // Overwrites the whole list with the rebuilt string.
                    DashPrefs.migrateLegacyPrefs(self).edit().putString("recents", sb.toString()).apply();
                }
                // Shown whenever a label exists, even one that trimmed to empty and was not
                // recorded.
                Toast.makeText(self, TuneUtil.formatText(self, 738, self.routeLabel), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Shows the API-key fields: the Geoapify field only when {@code withGeoapify}, the Google field always. */
    public static void showRouteDialog(NavActivity activity, boolean withGeoapify) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(activity.dp(16), activity.dp(4), activity.dp(16), 0);
        EditText geoapifyKey = new EditText(activity);
        geoapifyKey.setInputType(524433);
        geoapifyKey.setHint(TuneUtil.getStringOrFallback(activity, 753));
        geoapifyKey.setText(DashPrefs.getGeoapifyKey(activity));
        // The Geoapify field is always created and filled; it is only added to the layout when
        // requested, but the positive-button handler receives it in both cases.
        if (withGeoapify) layout.addView(geoapifyKey);
        EditText googleKey = new EditText(activity);
        googleKey.setInputType(524433);
        // The Google field's hint, the title and the note all depend on the fallback flag and on
        // withGeoapify.
        googleKey.setHint(FileUtil2.isHeadUnitPreferred(activity) ? TuneUtil.getStringOrFallback(activity, 754)
                : TuneUtil.getStringOrFallback(activity, 755));
        googleKey.setText(DashPrefs.getGoogleKey(activity));
        layout.addView(googleKey);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.getStringOrFallback(activity, withGeoapify ? 756 : 757));
        String note = TuneUtil.getStringOrFallback(activity, FileUtil2.isHeadUnitPreferred(activity) ? 759 : 760);
        // With Geoapify the note is wrapped in template 758; otherwise it is the whole message.
        // The negative button only dismisses.
        builder.setMessage(withGeoapify ? TuneUtil.formatText(activity, 758, note) : note).setView(layout)
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 605),
                        new DialogClickHandler4(activity, googleKey, withGeoapify, geoapifyKey, 1))
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null).show();
    }

    /** The saved map style index (0 when out of range); style 5 on the TrackMap source unless a vector style is chosen. */
    public static int getNavStyleIndex(Context context) {
        SharedPreferences prefs = DashPrefs.dashPrefs(context);
        // An out-of-range stored index falls back to 0; for example, a stored 9 becomes 0, the
        // "toner" style.
        int s = prefs.getInt("navStyleIdx", 0);
        if (s < 0 || s >= NavActivity.tileStyles.length) s = 0;
        // On the TrackMap source a raster choice is replaced by index 5, the bold vector style; a
        // stored vector index such as 6 is kept as is.
        if (DashForgeUtils.isTrackMapSource(context) && !isVectorStyle(s)) return 5;
        return s;
    }

    /** True for the vector styles. */
    public static boolean isVectorStyle(int s) {
        // No bounds check is done here; callers pass indices from getNavStyleIndex, which is
        // always in range.
        return tileStyles[s][0].startsWith("VECTOR");
    }

    /** Appends one value to the info panel, separated by a middle-dot. Omits null. */
    public static void appendInfo(StringBuilder sb, String part) {
        if (part == null) return;
        // The separator is only added between parts, for example "NE 045°   ·   38 mph".
        if (sb.length() > 0) sb.append("   \u00b7   ");
        sb.append(part);
    }

    /** Formats fuel economy, null when unknown: MPG as is, or converted to L/100 km (235.215 / MPG) when metric. */
    public static String formatEconomy(double mpg, boolean metric) {
        // Zero, negative and NaN values yield null, so appendInfo leaves economy out.
        if (Double.isNaN(mpg) || mpg <= 0) return null;
        // Imperial values are rounded to whole MPG; for example, 29.6 becomes "30".
        if (!metric) return String.format(Locale.US, "%.0f", mpg);
        // For example, 30 MPG gives 235.215 / 30 = 7.84, shown as "7.8".
        return String.format(Locale.US, "%.1f", 235.215 / mpg);
    }

    /**
     * Matches the position to the route, updates the turn banner, speaks prompts and handles
     * arrival and off-route rerouting.
     */
    public final void updateProgress(double lat, double lon) {
        // Distance units come from the "nav.distance" key, separate from the speed and economy
        // unit settings.
        boolean metric = UnitConverter.isMetric(this, "nav.distance");
        VoiceGuidance guide = voiceGuide;
        // Prompts need a ready TTS engine and the "navVoice" preference, which defaults to on.
        boolean voice = guide.ttsReady && guide.tts != null
                && getSharedPreferences("dashforge", MODE_PRIVATE).getBoolean("navVoice", true);
        // Offer an off-route reroute only when not mid-reroute, not offline, and the provider is connected.
        boolean canRoute = !rerouting && !getSharedPreferences("dashforge", MODE_PRIVATE).getBoolean("navOffline", false)
                && DashForgeUtils.createMapProvider(this).isConnected();
        // On a receiving display no prompt is spoken, arrival does not end navigation and no
        // reroute starts.
        boolean noPrompt = hudActive;
        // A monotonic clock, so the 15 s reroute spacing is not affected by wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        GeoMath nav = navState;
        NavActivity owner = nav.activity;
        NavStep navRoute = nav.route;
        NavTick t = null;
        // A route needs at least two points to form a segment; otherwise t stays null and the
        // banner is cleared below.
        if (navRoute != null && navRoute.lengths.length >= 2) {
            int[] stepEnds = navRoute.codes;
            double[] lats = navRoute.lengths;
            int[] maneuvers = navRoute.flags;
            double[] lons = navRoute.times;
            t = new NavTick();
            int nearest = 0;
            double nearestDist = Double.MAX_VALUE;
            double stepDist = 0.0;
            // Nearest route segment, on a local flat projection in metres around the position.
            for (int i = 0; i + 1 < lats.length; i++) {
                double lat0 = lats[i];
                double lon0 = lons[i];
                double lat1 = lats[i + 1];
                double lon1 = lons[i + 1];
                // One degree of latitude is taken as 111320 m, and longitude is scaled by
                // cos(latitude); at 60° a degree of longitude is about 55660 m.
                double metresPerLon = Math.cos(Math.toRadians(lat)) * 111320.0;
                // The position is the origin: (x0, y0) is the segment start relative to the user,
                // and (dx, dy) is the segment vector.
                double x0 = (lon0 - lon) * metresPerLon;
                double y0 = (lat0 - lat) * 111320.0;
                double dx = (lon1 - lon) * metresPerLon - x0;
                double dy = (lat1 - lat) * 111320.0 - y0;
                double len2 = dy * dy + dx * dx;
                double along;
                if (len2 <= 0.0) {
                    along = 0.0;
                } else {
                    // The projection of the origin onto the segment's line, as a fraction of its
                    // length; a zero-length segment uses its start point.
                    along = -(y0 * dy + x0 * dx) / len2;
                }
                // Clamps the fraction to 0..1 so the closest point stays on the segment; for
                // example, 1.4 becomes 1, the segment end.
                double clamped = 0.0;
                if (!(along < 0.0)) {
                    clamped = 1.0;
                    if (!(along > 1.0)) {
                        clamped = along;
                    }
                }
                // Worked example: x0=-20, y0=10, dx=40, dy=0 gives along = 800/1600 = 0.5, closest
                // point (0, 10), distance 10 m.
                double dist = Math.hypot(dx * clamped + x0, clamped * dy + y0);
                // A strict comparison keeps the first segment on ties, so the earlier part of the
                // route wins.
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = i;
                }
            }
            // minimum is the off-route distance to the route line; maximum is the straight-line
            // distance to the destination.
            t.minimum = nearestDist;
            t.maximum = LapTracker.haversineDistance(lat, lon, navRoute.totalDistance, navRoute.totalDuration);
            // The next step after the nearest vertex that carries a maneuver.
            int step = -1;
            // stepEnds holds the vertex index where each step ends. The first step ending past the
            // nearest vertex with a nonzero maneuver is the target, so maneuver-0 steps are
            // skipped.
            for (int s = 0; s < stepEnds.length; s++) {
                if (stepEnds[s] > nearest && maneuvers[s] != 0) {
                    step = s;
                    break;
                }
            }
            if (step >= 0) {
                // Distance to the next vertex, then along the polyline to the step's end; for
                // example, nearest=3 and stepEnds[step]=6 give d(pos,v4)+d(v4,v5)+d(v5,v6).
                // stepDist stays 0 when there is no step.
                int v = nearest + 1;
                if (v < lats.length) {
                    stepDist = LapTracker.haversineDistance(lat, lon, lats[v], lons[v]);
                    while (v < stepEnds[step] && v + 1 < lats.length) {
                        stepDist += LapTracker.haversineDistance(lats[v], lons[v], lats[v + 1], lons[v + 1]);
                        v++;
                    }
                }
            }
            // Arrival is declared within 25 m, but with voice on only after the arrival prompt has
            // been spoken, which happens under 40 m on an earlier fix.
            if (!noPrompt && t.maximum < 25.0 && (nav.arrivalAnnounced || !voice)) {
                t.enabled = true;
            } else {
                // Beyond 30 m with a maneuver ahead, the banner shows that step. Otherwise it
                // shows the destination with maneuver code 10 and the straight-line distance.
                if (!(t.maximum < 30.0) && step >= 0) {
                    t.count = maneuvers[step];
                    t.label = navRoute.texts[step];
                    t.average = stepDist;
                } else {
                    t.count = 10;
                    String destName = nav.label;
                    t.label = destName != null ? TuneUtil.formatText(owner, 2594, destName)
                            : TuneUtil.getStringOrFallback(owner, 2593);
                    t.average = t.maximum;
                }
                // Any change of step, including to or from -1, sets the inverted flag, which
                // updateProgress turns into routeChanged.
                if (step != nav.currentStep) {
                    nav.currentStep = step;
                    t.inverted = true;
                }
                if (!noPrompt && voice) {
                    String prompt;
                    // Under 40 m only the arrival prompt is possible, and the arrivalAnnounced
                    // latch makes it play once.
                    if (t.maximum < 40.0) {
                        if (!nav.arrivalAnnounced) {
                            nav.arrivalAnnounced = true;
                            String destName = nav.label;
                            prompt = destName != null ? TuneUtil.formatLocalized(owner, 2597, destName)
                                    : TuneUtil.formatLocalized(owner, 2596);
                        } else {
                            prompt = null;
                        }
                    } else if (step >= 0) {
                        // Near and far ranges: metric 250 m and 3000 m, imperial 240 m and 3218.7
                        // m (2 miles).
                        double nearRange = metric ? 250.0 : 240.0;
                        double farRange = metric ? 3000.0 : 3218.7;
                        NavStep held = nav.route;
                        prompt = held.texts[step];
                        // Within 55 m the bare instruction plays once per step. The final step
                        // with maneuver 10 plays the arrival prompt instead. Setting all three
                        // markers to the step stops the far and near prompts from firing
                        // afterwards.
                        if (stepDist <= 55.0) {
                            if (step == held.codes.length - 1 && held.flags[step] == 10) {
                                nav.announcedFar = step;
                                nav.announcedNear = step;
                                nav.announcedNow = step;
                                if (!nav.arrivalAnnounced) {
                                    nav.arrivalAnnounced = true;
                                    String destName = nav.label;
                                    prompt = destName != null ? TuneUtil.formatLocalized(owner, 2597, destName)
                                            : TuneUtil.formatLocalized(owner, 2596);
                                } else {
                                    prompt = null;
                                }
                            } else if (nav.announcedNow != step) {
                                nav.announcedFar = step;
                                nav.announcedNear = step;
                                nav.announcedNow = step;
                            } else {
                                prompt = null;
                            }
                        } else if (stepDist <= nearRange) {
                            // The near prompt fills template 2595 with the formatted distance and
                            // the instruction; it also marks the far stage as done so the far
                            // prompt cannot follow it.
                            if (nav.announcedNear != step) {
                                nav.announcedFar = step;
                                nav.announcedNear = step;
                                prompt = TuneUtil.formatLocalized(owner, 2595, GeoMath.formatDistance(owner, stepDist, metric), prompt);
                            } else {
                                prompt = null;
                            }
                        } else if (stepDist <= farRange && nav.announcedFar != step) {
                            nav.announcedFar = step;
                            prompt = TuneUtil.formatLocalized(owner, 2595, GeoMath.formatDistance(owner, stepDist, metric), prompt);
                        } else {
                            prompt = null;
                        }
                    } else {
                        prompt = null;
                    }
                    // The prompt travels in the tick's unit field and is spoken after the banner
                    // is updated.
                    t.unit = prompt;
                }
                // Count consecutive fixes more than 50 m off the route; reroute after 6, at most every 15 s.
                int offCount;
                // Any fix within 50 m resets the counter, so only consecutive off-route fixes
                // count.
                if (nearestDist > 50.0) {
                    offCount = nav.offRouteCount + 1;
                } else {
                    offCount = 0;
                }
                nav.offRouteCount = offCount;
                // While rerouting is blocked, the counter keeps growing, so a reroute can fire on
                // the first fix after it is unblocked if 15 s have passed since the last one.
                if (!noPrompt && canRoute && offCount >= 6 && now - nav.lastRerouteTime > 15000L) {
                    nav.lastRerouteTime = now;
                    // The counter resets once a reroute is decided, so a further reroute needs six
                    // new off-route fixes.
                    nav.offRouteCount = 0;
                    t.visible = true;
                }
            }
        }
        // No usable route: hide the banner and publish the empty status -1 for the dashboard.
        if (t == null) {
            if (turnBanner != null) turnBanner.setVisibility(View.GONE);
            LocationState.setStatus(-1, "", "");
            return;
        }
        if (t.enabled) {                                   // arrived at the destination
            DiagnosticLog.log("NAV", "arrived (" + Math.round(t.maximum) + "m) \u2014 ending navigation");
            // The label is read before stopNavigation clears it, so the arrival toast can still
            // name the destination.
            String dest = routeLabel;
            stopNavigation();
            Toast.makeText(this, dest != null ? TuneUtil.formatText(this, 744, dest)
                    : TuneUtil.getStringOrFallback(this, 743), Toast.LENGTH_LONG).show();
            return;
        }
        int instruction = t.count;
        String street = t.label;
        double distance = t.average;
        String distStr;
        if (!metric) {
            // Under 1000 ft the value is rounded to 10 ft; for example, 152 m is 498.7 ft, which
            // rounds to "500 ft". 500 m is 1640 ft and becomes "0.3 mi".
            double ft = distance * 3.28084;
            if (ft < 1000) {
                distStr = (Math.round(ft / 10) * 10) + " ft";
            } else {
                double mi = distance / 1609.344;
                distStr = String.format(Locale.US, "%.1f mi", mi);
            }
        } else {
            // Example: 1234 m becomes "1.2 km", while 996 m rounds to round(99.6)*10, shown as
            // "1000 m".
            if (distance < 1000) {
                // Rounded to the nearest 10 m.
                distStr = (Math.round(distance / 10) * 10) + " m";
            } else {
                double km = distance / 1000.0;
                distStr = String.format(Locale.US, "%.1f km", km);
            }
        }
        // Publish the current maneuver for the dashboard's "Navigation" section.
        LocationState.setStatus(instruction, street, distStr);
        // Update the top banner (arrow + distance to the next maneuver + street).
        if (turnBanner != null) {
            String arrow;
            // Maps the maneuver code to an arrow glyph. Code 10 is the destination flag set above;
            // 0 and any unknown code show a straight-ahead arrow.
            switch (instruction) {
                case 1:  arrow = "\u2190"; break;
                case 2:  arrow = "\u2192"; break;
                case 3:  arrow = "\u2196"; break;
                case 4:  arrow = "\u2197"; break;
                case 5:  arrow = "\u21b0"; break;
                case 6:  arrow = "\u21b1"; break;
                case 7:  arrow = "\u21a9"; break;
                case 8:  arrow = "\u21bb"; break;
                case 9:  arrow = "\u2934"; break;
                case 10: arrow = "\u2691"; break;
                default: arrow = "\u2191"; break;
            }
            turnArrow.setText(arrow);
            turnStreet.setText(street);
            turnDistance.setText(distStr);
            turnBanner.setVisibility(View.VISIBLE);
        }
        // The upcoming step changed.
        if (t.inverted) {
            routeChanged = true;
        }
        // noPrompt already keeps unit null in HUD mode, and speak also returns early there.
        if (t.unit != null) speak(t.unit);
        // Off route with a reroute available: announce it, then fetch a new route to the destination.
        if (t.visible) {
            DiagnosticLog.log("NAV", "off route " + Math.round(t.minimum) + "m \u2014 rerouting");
            Toast.makeText(this, TuneUtil.getStringOrFallback(this, 745), Toast.LENGTH_SHORT).show();
            NavStep cur = route;
            // notifyFailure is false, so a failed reroute shows no dialog or toast. requestRoute
            // sets rerouting, which stops canRoute from offering another reroute while this one is
            // pending.
            requestRoute(cur.totalDistance, cur.totalDuration, routeLabel, false);
        }
    }

    /**
     * Rebuilds the bottom panel from direction, speed, temperature and fuel economy; it hides each
     * missing part and hides the whole panel when both lines are empty.
     */
    public final void updateInfoPanel() {
        if (infoText == null) return;
        // Direction of travel as a compass point + degrees, e.g. "NE 045°". Only shown while moving.
        String dir = "";
        // Direction is only shown while speed is above 0.5 and the heading is known.
        if (!Double.isNaN(speed) && speed > 0.5 && !Double.isNaN(heading)) {
            // Normalises into 0..360; for example, -30 becomes 330, and 350 gives round(7.78) % 8
            // = 0, shown as "N 350°".
            double h = heading % 360;
            if (h < 0) h += 360;
            int idx = (int) Math.round(h / 45) % 8;
            dir = String.format(Locale.US, "%s %03d\u00B0", compassPoints[idx], (int) Math.round(h));
        }
        // Fuel economy: relayed values on the HUD, the local trip tracker otherwise.
        TripFuelTracker trips = TripFuelTracker.instance;
        // The HUD shows the relayed values; otherwise the trip tracker supplies them, and with no
        // tracker they are NaN and left out.
        double rec = hudActive ? liveFuelRate
                : (trips != null ? trips.recentEconomy() : Double.NaN);
        double trip = hudActive ? fuelEconomy
                : (trips != null ? trips.tripMpg(trips.activeTrip) : Double.NaN);
        StringBuilder info = new StringBuilder(dir);
        String speedPart = null;
        // A negative speed is treated as unknown, just like NaN.
        if (!Double.isNaN(speed) && !(speed < 0)) {
            boolean speedMetric = UnitConverter.isMetric(this, "nav.speed");
            speedPart = String.format(Locale.US, "%.0f %s", UnitConverter.convertUnit(2, speedMetric, speed),
                    UnitConverter.unitLabel(2, speedMetric));
        }
        appendInfo(info, speedPart);
        // Temperature appears only when "navTemp" is on (default on) and a value is known, which
        // matches when buildAttribution adds the weather credit.
        appendInfo(info, DashPrefs.dashPrefs(this).getBoolean("navTemp", true)
                && !Double.isNaN(temperature) ? UnitConverter.formatValue(this, "nav.temp", temperature, 0) : null);
        boolean metric = UnitConverter.isMetric(this, "nav.economy");
        String fuel = formatEconomy(rec, metric), fuelTrip = formatEconomy(trip, metric);
        String fuelText = null;
        // With both values the result reads "recent/trip unit"; with only one, that one is shown
        // with its unit.
        if (fuel != null || fuelTrip != null) {
            String unit = UnitConverter.unitLabel(4, metric);
            if (fuel != null && fuelTrip != null) fuelText = fuel + "/" + fuelTrip + " " + unit;
            else fuelText = (fuel == null ? fuelTrip : fuel) + " " + unit;
        }
        appendInfo(info, fuelText);
        infoText.setText(info.toString());
        infoText.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);
        // speedText is filled outside this method; the panel is visible if either line has text.
        boolean hasSpeed = speedText.getText() != null && speedText.getText().length() > 0;
        speedText.setVisibility(hasSpeed ? View.VISIBLE : View.GONE);
        infoPanel.setVisibility(hasSpeed || info.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** Apply night/day: the HUD uses its own toggle unless the theme mode forces day or night. */
    public final void applyTheme() {
        boolean night;
        // In HUD mode with the override set, the relayed nightTheme is used unless the "theme"
        // preference forces day (1) or night (2); otherwise the system night mode decides.
        if (hudActive && themeOverride) {
            night = nightTheme;
            int tm = DashPrefs.dashPrefs(this).getInt("theme", 0);
            if (tm == 1) night = false;
            else if (tm == 2) night = true;
        } else {
            night = ThemeColors.isNightMode(this);
        }
        ThemeColors.applyBrightness(this, night, getSharedPreferences("dashforge", MODE_PRIVATE).getBoolean("hud", false));
    }

    /** Paints the map and all UI elements in the active text colour. */
    public final void applyAccentColor() {
        // The relayed custom colour applies only on the HUD; otherwise the theme's text colour for
        // the current night mode is used.
        int c = (hudActive && useCustomColor) ? customColor : ThemeColors.load(this).getTextColor(ThemeColors.isNightMode(this));
        applyTextColor(c);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch, including touches on buttons, goes to the gesture detector first; normal
        // dispatch then runs and its result is returned.
        if (gestures != null && gestures.detector != null) gestures.detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /** Map attribution: OpenStreetMap, OpenMapTiles for vector styles, Geoapify, and Google while a temperature is shown. */
    public final String buildAttribution() {
        // Uses getNavStyleIndex so the vector credit follows the TrackMap override. setTemperature
        // refreshes this text when the temperature starts or stops being known.
        return "\u00A9 OpenStreetMap contributors" + (isVectorStyle(getNavStyleIndex(this)) ? "  \u00B7  \u00A9 OpenMapTiles" : "")
                + "  \u00B7  Powered by Geoapify"
                + (getSharedPreferences("dashforge", MODE_PRIVATE).getBoolean("navTemp", true) && !Double.isNaN(temperature) ? "  \u00B7  Weather: Google" : "");
    }

    /** Styles a row button and registers it so it follows the accent colour. */
    public final Button makeButton(String label, View.OnClickListener onClick) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        // A default light colour until applyTextColor recolours every registered button.
        b.setTextColor(0xFFE8EAED);
        b.setOnClickListener(onClick);
        ForgeBaseActivity.enforceMinTouchSize(b);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.rightMargin = dp(6);
        b.setLayoutParams(p);
        // Registered buttons follow later accent colour changes.
        buttons.add(b);
        return b;
    }

    /** Clears the held route and its saved copy. */
    public final void stopNavigation() {
        // Clears the route in every place setRoute put it, so the map, the banner and the
        // dashboard all drop it.
        route = null;
        routeLabel = null;
        navState.setRoute(null, null);
        mapView.setRoute(null);
        LocationState.setSession(null);
        if (turnBanner != null) turnBanner.setVisibility(View.GONE);
        if (stopButton != null) stopButton.setText(TuneUtil.getStringOrFallback(this, 710));
        routeController.pushRefresh();
        // Removes the saved copy as well, so the next start does not offer to resume.
        DashPrefs.clearSavedRoute(this);                 // user ended nav — stop offering to resume it
        // Not on screen: release the relay and location updates.
        if (!resumed) {
            // Reached when navigation ends while paused, because onPause kept updates alive for
            // the active route. On the HUD the relay keeps running.
            if (!hudActive) routeController.stop();
            stopLocationUpdates();
        }
    }

    /** Fetches a route from the current position to (lat,lon) on a worker thread; the result goes to ResultHandler. */
    public final void requestRoute(final double lat, final double lon, final String rerouteLabel, final boolean notifyFailure) {
        final RequestHook provider = DashForgeUtils.createMapProvider(this);
        // With no connected provider the request is dropped; the access dialog only appears for
        // requests the user started directly.
        if (!provider.isConnected()) { if (notifyFailure) showAccessDialog(); return; }
        // A route needs a start position, so nothing is requested before the first fix.
        if (Double.isNaN(userLat)) {
            if (notifyFailure) Toast.makeText(this, TuneUtil.getStringOrFallback(this, 735), Toast.LENGTH_SHORT).show();
            return;
        }
        // Blocks off-route reroutes in updateProgress until this request completes.
        rerouting = true;
        if (notifyFailure) Toast.makeText(this, TuneUtil.getStringOrFallback(this, 737), Toast.LENGTH_SHORT).show();
        // The start point is copied now, so later fixes do not change the request in flight.
        final double fLat = userLat, fLon = userLon;
        ResultHandler callback = new ResultHandler(this, rerouteLabel, notifyFailure);
        // Loads RoutingApi and its main-thread handler before the worker starts.
        Handler mainHandler = RoutingApi.mainHandler;
        // ResultHandler receives the label and notifyFailure, so it can report failures only for
        // requests the user started.
        new Thread(new RouteFetchTask(provider, fLat, fLon, lat, lon, callback)).start();
    }

    /** Converts dp to pixels using the display density. */
    public final int dp(float value) { return TuneUtil.dpToPixels(getResources(), value); }

    /** Leaves the screen: to the dashboard while a route is active, otherwise back to the previous page. */
    public final void finishWithTransition() {
        // With an active route on a sending device, this opens the dashboard instead of finishing,
        // leaving this activity and its location updates alive.
        if (route != null && !hudActive) {
            startActivity(new Intent(this, DashActivity.class));
        } else {
            finish();
        }
        // Animations are looked up by name; a missing one gives id 0, which means no animation.
        overridePendingTransition(getResources().getIdentifier("slide_in_bottom", "anim", getPackageName()),
                getResources().getIdentifier("slide_out_top", "anim", getPackageName()));
    }

    /** This Activity's feature. */
    public final DashFeature currentMode() {
        // Reads the "role" preference directly: role 2 is the HUD feature, any other role is
        // navigation.
        if (DashPrefs.dashPrefs(this).getInt("role", 0) == 2) {
            return DashFeature.HUD;
        }
        return DashFeature.NAVIGATION;
    }

    @Override
    public final void onBackPressed() { finishWithTransition(); }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A configuration change such as a night-mode switch can change the text colour and
        // brightness, so both are re-applied.
        applyAccentColor();
        applyTheme();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DashPrefs.applyRotation(this);
        InstallIds.init(this);
        LocaleManager.applySavedLocale(this);     // force app-private locale before any getString()
        boolean allowed;
        // On the HUD role a denied check only finishes; other roles are first redirected elsewhere
        // and then finished.
        if (getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("role", 0) == 2) {
            allowed = InstallIds.isAllowed(this, currentMode());
        } else {
            DashFeature mode = currentMode();
            allowed = InstallIds.isAllowed(this, mode);
            if (!allowed) {
                InstallIds.redirect(this, mode, null);
                finish();
            }
        }
        // Returning before setupDone is set makes onDestroy skip the teardown of views and
        // services that were never built.
        if (!allowed) {
            if (!isFinishing()) finish();
            return;
        }
        setupDone = true;
        DashPrefs.applyWindowFlags(this);
        gestures = new TouchHelper(this, new NavGestureListener(this, 9));

        // The contains check keeps this listener from being registered twice.
        ArrayList listeners = AppForeground.listeners;
        if (!listeners.contains(themeListener)) {
            listeners.add(themeListener);
        }
        // The relay and the voice guidance share the main-thread handler.
        routeController = new RelayController(this, handler, routeCallback);
        voiceGuide = new VoiceGuidance(this, handler);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        // Map container: MapView + info panel + turn banner.
        mapContainer = new FrameLayout(this);
        root.addView(mapContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mapView = new MapView(this);
        mapContainer.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Bottom-centre info panel: speed line above, info line below.
        infoPanel = new LinearLayout(this);
        infoPanel.setOrientation(LinearLayout.VERTICAL);
        infoPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        infoPanel.setPadding(dp(16), dp(6), dp(16), dp(8));
        infoBackground = new GradientDrawable();
        infoBackground.setColor(0xB0000000);
        infoBackground.setCornerRadius(dp(10));
        infoBackground.setStroke(dp(1), 0x40FFFFFF);
        infoPanel.setBackground(infoBackground);
        // Hidden until updateInfoPanel finds something to show.
        infoPanel.setVisibility(View.GONE);

        speedText = new TextView(this);
        speedText.setTextSize(20);
        speedText.setTypeface(speedText.getTypeface(), Typeface.BOLD);
        speedText.setGravity(Gravity.CENTER);
        infoPanel.addView(speedText);

        infoText = new TextView(this);
        infoText.setTextSize(26);
        infoText.setTypeface(infoText.getTypeface(), Typeface.BOLD);
        infoText.setGravity(Gravity.CENTER);
        infoPanel.addView(infoText);
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        infoParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        infoParams.bottomMargin = dp(6);
        infoPanel.setLayoutParams(infoParams);
        infoPanel.setOnLongClickListener(new TuneLongClick(1, this));
        mapContainer.addView(infoPanel);

        // Top banner: turn arrow, distance to the next maneuver, street. Only visible while guiding.
        turnBanner = new LinearLayout(this);
        turnBanner.setOrientation(LinearLayout.HORIZONTAL);
        turnBanner.setGravity(Gravity.CENTER_VERTICAL);
        turnBanner.setPadding(dp(14), dp(8), dp(16), dp(8));
        bannerBackground = new GradientDrawable();
        bannerBackground.setColor(0xC8000000);
        bannerBackground.setCornerRadius(dp(12));
        bannerBackground.setStroke(dp(1), 0x40FFFFFF);
        turnBanner.setBackground(bannerBackground);
        // Hidden until updateProgress has a route tick.
        turnBanner.setVisibility(View.GONE);

        turnArrow = new TextView(this);
        turnArrow.setTextSize(38);
        turnArrow.setTypeface(turnArrow.getTypeface(), Typeface.BOLD);
        turnArrow.setPadding(0, 0, dp(14), 0);
        turnBanner.addView(turnArrow);

        LinearLayout bannerText = new LinearLayout(this);
        bannerText.setOrientation(LinearLayout.VERTICAL);
        turnDistance = new TextView(this);
        turnDistance.setTextSize(26);
        turnDistance.setTypeface(turnDistance.getTypeface(), Typeface.BOLD);
        bannerText.addView(turnDistance);
        turnStreet = new TextView(this);
        turnStreet.setTextSize(17);
        bannerText.addView(turnStreet);
        turnBanner.addView(bannerText);

        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        bannerParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        bannerParams.topMargin = dp(10);
        turnBanner.setLayoutParams(bannerParams);
        mapContainer.addView(turnBanner);

        // Button bar at the top left.
        buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        barParams.gravity = Gravity.TOP | Gravity.LEFT;
        buttonBar.setLayoutParams(barParams);
        buttonBar.setPadding(dp(8), dp(6), dp(8), 0);

        buttonBar.addView(makeButton(TuneUtil.getStringOrFallback(this, 709), new NavMenuClickListener(this, 6)));
        // The trail, offline and heading buttons take their starting labels from their stored
        // preferences.
        trailButton = makeButton(TuneUtil.getStringOrFallback(this, DashPrefs.dashPrefs(this).getBoolean("navTrail", false)
                ? 714 : 715), new NavMenuClickListener(this, 7));
        buttonBar.addView(trailButton);
        offlineButton = makeButton(TuneUtil.getStringOrFallback(this, DashPrefs.dashPrefs(this).getBoolean("navOffline", false)
                ? 719 : 718), new NavMenuClickListener(this, 8));
        buttonBar.addView(offlineButton);
        headingButton = makeButton(TuneUtil.getStringOrFallback(this, DashPrefs.dashPrefs(this).getBoolean("navHeadingUp", false)
                ? 716 : 717), new NavMenuClickListener(this, 9));
        buttonBar.addView(headingButton);
        stopButton = makeButton(TuneUtil.getStringOrFallback(this, 710), new NavMenuClickListener(this, 10));
        buttonBar.addView(stopButton);
        // The source button also has a long-press action.
        Button source = makeButton(TuneUtil.getStringOrFallback(this, 712), new NavMenuClickListener(this, 0));
        source.setOnLongClickListener(new TuneLongClick(0, this));
        buttonBar.addView(source);
        buttonBar.addView(makeButton(TuneUtil.getStringOrFallback(this, 713), new NavMenuClickListener(this, 1)));

        View closeButton = makeButton("\u2715", new NavMenuClickListener(this, 2));
        closeButton.setContentDescription(TuneUtil.getStringOrFallback(this, 721));
        buttonBar.addView(closeButton);
        root.addView(buttonBar);

        // Re-center button, top right; shown only while the map is not following the position.
        recenterButton = new Button(this);
        recenterButton.setText(TuneUtil.getStringOrFallback(this, 722));
        recenterButton.setAllCaps(false);
        recenterButton.setTextColor(0xFFE8EAED);
        // setControlsVisible shows it only while the map is not following the position.
        recenterButton.setVisibility(View.GONE);
        recenterButton.setOnClickListener(new NavMenuClickListener(this, 3));
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        rp.gravity = Gravity.TOP | Gravity.RIGHT;
        rp.topMargin = dp(6);
        rp.rightMargin = dp(8);
        recenterButton.setLayoutParams(rp);
        // Created without makeButton, so it gets no margin or minimum touch size, but it is still
        // registered for recolouring.
        buttons.add(recenterButton);
        root.addView(recenterButton);

        MapView mv = mapView;
        // The map's drag, tap and label callbacks all go to NavGestureListener with different
        // codes.
        mv.dragListener = new NavGestureListener(this, 0);
        mv.tapListener = new NavGestureListener(this, 1);
        mv.labelListener = new NavGestureListener(this, 2);

        // Map status line, bottom-left.
        statusLabel = new TextView(this);
        statusLabel.setTextColor(0xFF8A9099);
        statusLabel.setTextSize(12);
        statusLabel.setPadding(dp(8), dp(8), dp(8), dp(8));
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        slp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        statusLabel.setLayoutParams(slp);
        // Starts with text 723, the same text updateStatus shows when there has been no recent
        // fix.
        statusLabel.setText(TuneUtil.getStringOrFallback(this, 723));
        statusLabel.setOnClickListener(new NavMenuClickListener(this, 4));
        root.addView(statusLabel);

        // Small map attribution, bottom-right.
        attributionText = new TextView(this);
        attributionText.setText(buildAttribution());
        attributionText.setTextColor(0x66FFFFFF);
        attributionText.setTextSize(10);
        attributionText.setPadding(dp(6), dp(6), dp(6), dp(6));
        FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        alp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        attributionText.setLayoutParams(alp);
        root.addView(attributionText);

        // Chevron tab on the left edge.
        panelToggle = new TextView(this);
        panelToggle.setText("\u2039");
        panelToggle.setTextColor(0xCCFFFFFF);
        panelToggle.setTextSize(30);
        panelToggle.setGravity(Gravity.CENTER);
        GradientDrawable tabBg = new GradientDrawable();
        tabBg.setColor(0x99000000);
        // GradientDrawable radii run top-left, top-right, bottom-right, bottom-left, so only the
        // right-hand corners are rounded.
        tabBg.setCornerRadii(new float[]{0, 0, dp(12), dp(12), dp(12), dp(12), 0, 0});
        panelToggle.setBackground(tabBg);
        panelToggle.setContentDescription(TuneUtil.getStringOrFallback(this, 724));
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(dp(44), dp(120));
        tlp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        panelToggle.setLayoutParams(tlp);
        panelToggle.setOnClickListener(new NavMenuClickListener(this, 5));
        root.addView(panelToggle);

        setContentView(root);
        // Pads the root for system insets and registers the back handling.
        PermissionHelper.applyInsetPadding(root, false);
        PermissionHelper.registerBackCallback(this);

        // Restore zoom from the last session (see onPause()), clamped to 3..19.
        int savedZoom = DashPrefs.dashPrefs(this).getInt("navZoom", 15);
        // For example, a saved 22 becomes 19 and a saved 1 becomes 3.
        mapView.zoom = Math.max(3, Math.min(19, savedZoom));
        mapView.invalidate();

        // Restore trail and heading-up from prefs.
        if (!(mapView.trailEnabled = getSharedPreferences("dashforge", MODE_PRIVATE).getBoolean("navTrail", false))) {
            mapView.trailSampleCount = 0;
        }
        mapView.invalidate();
        // A receiving display does not apply the stored heading-up choice.
        if (InstallIds.currentRole(this) != 2) {
            boolean headingUp = getSharedPreferences("dashforge", MODE_PRIVATE).getBoolean("navHeadingUp", false);
            if (headingUp != mapView.headingUp) {
                mapView.headingUp = headingUp;
                mapView.invalidate();
            }
        }

        // Stored so onResume can detect a changed source and rebuild the tiles.
        mapStyleKey = DashForgeUtils.getMapSourceSpec(this);
        reloadMapStyle();
        applyAccentColor();

        if (mapContainer != null) DashPrefs.applyHudMirror(mapContainer, this);

        applyTheme();
        // Controls start visible and hide after 4 s.
        scheduleHideControls();
        DashPrefs.hideSystemUi(this);

        // Asks for a map source right away when the provider is not connected.
        if (!DashForgeUtils.createMapProvider(this).isConnected()) showAccessDialog();

        VoiceGuidance guide = voiceGuide;
        Activity owner = guide.navActivity;
        // The engine starts here; speech waits for the ready flag that its init listener sets.
        guide.audioManager = (AudioManager) owner.getSystemService(Context.AUDIO_SERVICE);
        guide.tts = new TextToSpeech(owner, new TtsInitListener(guide));

        // Resume prompt: if a route was saved in the last 2 h, offer to resume it (never on a receiving device).
        if (route != null || InstallIds.currentRole(this) == 2) {
            return;
        }
        // Either the "file" marker written by setRoute or a Base64 blob.
        String blob = DashPrefs.migrateLegacyPrefs(this).getString("savRoute", "");
        if (blob != null && blob.length() != 0) {
            // A negative age (clock moved back) or an age above 7,200,000 ms (2 h) falls through
            // and the saved route is cleared.
            long when = System.currentTimeMillis() - DashPrefs.migrateLegacyPrefs(this).getLong("savRouteTime", 0L);
            if (when >= 0 && when <= 7_200_000L) {
                NavStep saved = null;
                try {
                    byte[] inner;
                    if ("file".equals(blob)) inner = FileUtil2.readFileBytes(new File(getFilesDir(), "saved_route.bin"));
                    else inner = Base64.decode(blob, Base64.NO_WRAP); // legacy in-prefs blob
                    // Any read or parse failure is caught and leaves saved null.
                    saved = AtomicHelper.parseCurves(inner);
                } catch (Throwable t) { /* unreadable — cleared below */ }
                if (saved == null) {
                    DashPrefs.clearSavedRoute(this);                     // don't re-prompt to load garbage forever
                    return;
                }
                // The resume prompt shows the saved label, or fallback text 741 when the label is
                // empty.
                String savedLabel = DashPrefs.migrateLegacyPrefs(this).getString("savRouteLabel", "");
                new AlertDialog.Builder(this)
                        .setTitle(TuneUtil.getStringOrFallback(this, 739))
                        .setMessage(TuneUtil.formatText(this, 740, savedLabel.length() > 0 ? savedLabel : TuneUtil.getStringOrFallback(this, 741)))
                        .setPositiveButton(TuneUtil.getStringOrFallback(this, 742),
                                new DialogButtonListener(this, saved, savedLabel, 15))
                        .setNegativeButton(TuneUtil.getStringOrFallback(this, 604),
                                new NavMenuListener(this, 0))
                        .show();
                return;
            }
            DashPrefs.clearSavedRoute(this);
        }
    }

    @Override
    public final void onDestroy() {
        if (!setupDone) { super.onDestroy(); return; } // onCreate bailed before building UI — nothing to tear down
        // Clears the route from the dashboard before services stop.
        LocationState.setSession(null);
        routeController.stop();
        VoiceGuidance guide = voiceGuide;
        try {
            // stop and shutdown are guarded; the fields are reset even if either one throws.
            TextToSpeech tts = guide.tts;
            if (tts != null) {
                tts.stop();
                guide.tts.shutdown();
            }
        } catch (Throwable t) { }
        guide.tts = null;
        guide.ttsReady = false;
        guide.release();
        // Location updates stop even when onPause kept them running for an active route.
        PermissionHelper.stopLocationUpdates(this, gpsListener);
        gpsIntervalMs = -1L;
        // Drops the pending refresh, auto-hide and delayed-start tasks.
        handler.removeCallbacksAndMessages(null);
        // Tile sources hold a provider connection; close them explicitly.
        if (vectorLayer != null) { vectorLayer.close(); vectorLayer = null; }
        if (rasterLayer != null) { rasterLayer.close(); rasterLayer = null; }
        // Unregisters the listener added in onCreate.
        AppForeground.listeners.remove(themeListener);
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same guard as onCreate.
        if (!InstallIds.isAllowed(this, currentMode())) finish();
    }

    @Override
    public final void onPause() {
        // Hides the badge shown in onResume.
        floatingBadge.hide();
        // While navigating, keep location updates and the relay alive in the background.
        boolean navigating = route != null && !hudActive;
        resumed = false;
        // Stops the refresh loop that onResume posted.
        handler.removeCallbacks(refreshHolder);
        try { getContentResolver().unregisterContentObserver(carModeObserver); } catch (Throwable t) { }
        // Releases the audio that guidance may hold.
        voiceGuide.release();
        // Location updates only stop when no route is active on a sending device.
        if (!navigating) stopLocationUpdates();
        // Remember the zoom for the next launch.
        int zoom = (int) Math.round(mapView.zoom);
        getSharedPreferences("dashforge", MODE_PRIVATE).edit().putInt("navZoom", zoom).apply();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result from PermissionHelper decides the local-network branch for request 4102: when
        // granted, the current access state is logged, and otherwise the helper's
        // requestedLocalNetwork flag is cleared.
        boolean finePermissionGranted = PermissionHelper.onPermissionResult(requestCode, permissions, grantResults);
        if (requestCode == 4102) {
            if (finePermissionGranted) {
                Utils.logAppendTwo(new StringBuilder("local network access "),
                        PermissionHelper.hasLocalNetwork(this) ? "allowed" : "denied", " (Nav)", "HUD");
            } else {
                PermissionHelper.localNetRequested = false;
            }
        }
        // Re-evaluate the status line after the user's allow/deny choice.
        updateStatus();
    }

    @Override
    public final void onResume() {
        super.onResume();
        FloatingBadge badge = floatingBadge;
        // The showing flag makes the badge start only once.
        if (!badge.visible) {
            badge.visible = true;
            badge.handler.post(badge.hideTask);
        }
        resumed = true;
        // Rebuild the tile source if the map source spec changed.
        if (mapStyleKey != null && !mapStyleKey.equals(DashForgeUtils.getMapSourceSpec(this))) reloadStyle();
        if (DashForgeUtils.isTrackMapSource(this)) SubscriptionManager.refreshIfNeeded(this);
        int resumeRole = InstallIds.currentRole(this);
        // The role is read again on every resume: 2 makes a receiving HUD, and 0 means no
        // navigation role.
        hudActive = (resumeRole == 2);
        navRunning = resumeRole != 0;
        // The delayed start runs 1.2 s later, and only when a prompt can be shown and the device
        // is not locked.
        if (navRunning && PermissionHelper.canShowPrompt(this) && !ForgeBaseActivity.isDeviceLocked(this)) {
            handler.postDelayed(delayedStartTask, 1200);
        }
        applyAccentColor();
        if (mapContainer != null) DashPrefs.applyHudMirror(mapContainer, this);
        applyTheme();
        scheduleHideControls();
        DashPrefs.hideSystemUi(this);
        // The relay is started with the current role.
        routeController.start(resumeRole);
        // Clearing the stored interval forces requestLocationUpdates to register again, even if
        // the interval is the same as before the pause.
        gpsIntervalMs = -1L;
        // Receiving with an active relay: a slow own-position marker is enough.
        requestLocationUpdates(hudActive && routeController.isActive() ? 10000L : 500L);
        // Removing the task before posting keeps only one refresh loop running.
        handler.removeCallbacks(refreshHolder);
        handler.post(refreshHolder);
        if (attributionText != null) attributionText.setText(buildAttribution());
        try {
            // Watches the system "car_mode" setting; registration failures are ignored.
            getContentResolver().registerContentObserver(Settings.System.getUriFor("car_mode"), false, carModeObserver);
        } catch (Throwable t) { }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the system bars again whenever the window regains focus.
        if (hasFocus) DashPrefs.hideSystemUi(this);
    }

    /** Lets the user pick the map source and see which API keys are set. */
    public final void showAccessDialog() {
        // 1 when the TrackMap source is active, 0 otherwise.
        int src = DashForgeUtils.isTrackMapSource(this) ? 1 : 0;
        String trackMapStatus = TuneUtil.getStringOrFallback(this, SubscriptionManager.hasToken(this) ? 747 : 748);
        String geoapifyStatus = TuneUtil.getStringOrFallback(this, DashPrefs.getGeoapifyKey(this).isEmpty() ? 749 : 750);
        String googleStatus = TuneUtil.getStringOrFallback(this, DashPrefs.getGoogleKey(this).isEmpty() ? 751 : 752);
        // The checked item is src ^ 1, so TrackMap marks item 0 and any other source marks item 1;
        // the three items show the status of each service.
        new AlertDialog.Builder(this)
                .setTitle(TuneUtil.getStringOrFallback(this, 746))
                .setSingleChoiceItems(new String[]{trackMapStatus, geoapifyStatus, googleStatus}, src ^ 1, new NavMenuListener(this, 1))
                .setNegativeButton(TuneUtil.getStringOrFallback(this, 11), null)
                .show();
    }

    /** Rebuilds the tile source for the selected style (vector or raster). */
    public final void reloadMapStyle() {
        // Both sources are closed first, so at most one is open afterwards.
        if (rasterLayer != null) { rasterLayer.close(); rasterLayer = null; }
        if (vectorLayer != null) { vectorLayer.close(); vectorLayer = null; }
        int idx = getNavStyleIndex(this);
        boolean vector = isVectorStyle(idx);
        if (attributionText != null) attributionText.setText(buildAttribution());
        mapView.useVectorTiles = vector;
        mapView.invalidate();
        if (vector) {
            MapView mv = mapView;
            MapStyle style = MapTileRenderer.styleFor(tileStyles[idx][0]);
            MapTileRenderer renderer = mv.renderer;
            // Resets the renderer only when the style actually changes; styleDirty and a zero load
            // time make the map restyle.
            if (style != renderer.style) {
                renderer.applyStyle(style, mv.color, mv.backgroundPaint.getColor());
                mv.labelsDirty = true;
                mv.lastLabelTime = 0L;
                mv.invalidate();
            }
            vectorLayer = new VectorTileSource(this, DashForgeUtils.createMapProvider(this), MapTileRenderer.styleFor(tileStyles[idx][0]));
            // Each new source takes the stored offline choice.
            vectorLayer.setOffline(getSharedPreferences("dashforge", MODE_PRIVATE).getBoolean("navOffline", false));
            mapView.tileSource = vectorLayer;
            // -1 invalidates the current label zoom so labels are laid out again.
            mapView.lastLabelZoom = -1;
            mapView.invalidate();
        } else {
            rasterLayer = new GaugeImageLoader(this, tileStyles[idx][0], DashForgeUtils.createMapProvider(this));
            rasterLayer.setOffline(getSharedPreferences("dashforge", MODE_PRIVATE).getBoolean("navOffline", false));
            // Layers are rebuilt only when the light-tile flag changes.
            boolean lightTiles = "true".equals(tileStyles[idx][1]);
            if (lightTiles != mapView.nightMode) {
                mapView.nightMode = lightTiles;
                mapView.updateColors();
                mapView.invalidate();
            }
            mapView.rasterSource = rasterLayer;
            mapView.invalidate();
        }
        // Re-checks the status line, since the new source's health may differ.
        updateStatus();
    }

    /**
     * Picks one status message in priority order: broken tiles, missing local-network access on a
     * navigation role, a HUD waiting for its relay, a stored permission warning, no recent fix;
     * with none of these the line is hidden.
     */
    public final void updateStatus() {
        if (statusLabel == null) return;
        boolean tilesBroken = (vectorLayer != null && !vectorLayer.isHealthy())
                || (rasterLayer != null && !rasterLayer.isHealthy());
        // A GPS fix within the last 5 s.
        boolean recentGps = SystemClock.elapsedRealtime() - lastGpsTime < 5000L;
        String msg;
        if (tilesBroken) msg = TuneUtil.getStringOrFallback(this, 725);
        else if (navRunning && !PermissionHelper.hasLocalNetwork(this)) msg = TuneUtil.getStringOrFallback(this, 1344);
        else if (hudActive && !routeController.isActive()) msg =
                TuneUtil.getStringOrFallback(this, recentGps ? 726 : 727);
        else if (!hudActive && statusText != null) msg = statusText;
        else if (!hudActive && !recentGps) msg = TuneUtil.getStringOrFallback(this, 723);
        else msg = null;
        if (msg == null) { statusLabel.setVisibility(View.GONE); }
        else { statusLabel.setText(msg); statusLabel.setVisibility(View.VISIBLE); }
    }

    /** Re-shows the map buttons and restarts the auto-hide countdown. */
    public final void scheduleHideControls() {
        setControlsVisible(true);
        // Removing the task before posting keeps only one hide countdown pending.
        handler.removeCallbacks(hideNavHolder);
        handler.postDelayed(hideNavHolder, 4000);
    }

    /** Shows or hides the map buttons, the re-center button, and the panel toggle together. */
    public final void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        if (buttonBar != null) buttonBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (panelToggle != null) panelToggle.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The re-center button needs both visible controls and a map that is not following the
        // position.
        if (recenterButton != null) recenterButton.setVisibility(controlsVisible && !mapView.followLocation ? View.VISIBLE : View.GONE);
    }

    /** Stores the latest outside temperature and refreshes the info panel; ignores changes under 0.05. */
    public final void setTemperature(double degC) {
        boolean hadTemp = !Double.isNaN(temperature);
        boolean nowTemp = !Double.isNaN(degC);
        // Stays NaN when already NaN; a change from known to unknown or the reverse always passes.
        if (Double.isNaN(temperature) && Double.isNaN(degC)) return;
        // For example, 21.30 to 21.33 is ignored.
        if (!Double.isNaN(temperature) && !Double.isNaN(degC) && Math.abs(degC - temperature) < 0.05) return;
        temperature = degC;
        updateInfoPanel();
        if (hadTemp != nowTemp && attributionText != null) attributionText.setText(buildAttribution()); // Google credit flips in/out
    }

    /** Re-reads the map source spec and rebuilds the tiles. */
    public final void reloadStyle() { mapStyleKey = DashForgeUtils.getMapSourceSpec(this); reloadMapStyle(); mapView.invalidate(); }

    /** Speaks a guidance prompt through TTS when voice guidance is on. */
    public final void speak(String text) {
        // A receiving display never speaks.
        if (hudActive) return;
        VoiceGuidance guide = voiceGuide;
        // Gives up silently when there is no engine or the "navVoice" preference is off.
        if (guide.tts == null || !guide.navActivity.getSharedPreferences("dashforge", MODE_PRIVATE).getBoolean("navVoice", true)) return;
        if (!guide.ttsReady) { DiagnosticLog.log("NAV", "speak skipped \u2014 TTS not ready"); return; }
        // Lowers other audio before the prompt starts.
        guide.duckAudio();
        try {
            Bundle p = new Bundle();
            p.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, guide.voiceStream);
            p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
            DiagnosticLog.log("NAV", "speak (" + text.length() + " chars)");
            // QUEUE_FLUSH cuts off any prompt still playing, so the newest one always wins.
            guide.tts.speak(text, TextToSpeech.QUEUE_FLUSH, p, "nav");
        } catch (Throwable t) {
            DiagnosticLog.log("NAV", "speak failed: " + t.getMessage());
            guide.release(); // don't strand audio ducked on an engine failure
        }
    }

    /** Starts location updates at the given interval, skipping calls whose interval has not changed. */
    public final void requestLocationUpdates(long intervalMs) {
        // The same interval is skipped; -1 never matches a real interval, so a reset always
        // re-registers.
        if (gpsIntervalMs == intervalMs) return;
        gpsIntervalMs = intervalMs;
        int r = PermissionHelper.startLocationUpdates(this, gpsListener, intervalMs);
        // Receiving displays show no permission warning.
        if (hudActive) return; // no warning on a receiving display
        if (r == 1) {
            // No fine permission: coarse only, or none at all.
            statusText = PermissionHelper.hasCoarseLocationOnly(this)
                    ? TuneUtil.getStringOrFallback(this, 728)
                    : TuneUtil.getStringOrFallback(this, 729);
            updateStatus();
        } else if (r == 3 || r == 2) {
            statusText = TuneUtil.getStringOrFallback(this, 730);
            updateStatus();
        } else if (statusText != null) {
            statusText = null;
            updateStatus();
        }
    }

    /** Stops location updates, the guidance voice and the relay. */
    public final void stopLocationUpdates() {
        // Resetting to -1 lets the next requestLocationUpdates call register again.
        PermissionHelper.stopLocationUpdates(this, gpsListener);
        gpsIntervalMs = -1L;
        // Any speech in progress is stopped and audio released.
        try { if (voiceGuide.tts != null) voiceGuide.tts.stop(); } catch (Throwable t) { }
        voiceGuide.release();
        RelayController relay = routeController;
        // Stops the relay's polling and shuts down its receiver and sender, nulling them so they
        // are rebuilt on the next start.
        relay.handler.removeCallbacks(relay.stopRunnable);
        HudReceiver receiver = relay.client;
        if (receiver != null) {
            receiver.stop();
            relay.client = null;
        }
        ReportingService sender = relay.source;
        if (sender != null) {
            sender.stop();
            relay.source = null;
        }
        // Clears the dashboard's navigation section.
        LocationState.setStatus(-1, "", "");
    }

    /** Recolour the map accent and every panel/button text. */
    public final void applyTextColor(int c) {
        // The map's layers are rebuilt only when the colour actually changes.
        if (mapView != null && c != mapView.color) { mapView.color = c; mapView.updateColors(); mapView.invalidate(); }
        // Buttons
        for (int i = 0, n = buttons.size(); i < n; i++) ((Button) buttons.get(i)).setTextColor(c);
        // The status line uses the colour at alpha 0xB0 and the attribution at 0x77, so both stay
        // fainter than the buttons.
        if (statusLabel != null) statusLabel.setTextColor(ThemeColors.withAlpha(c, 0xB0));
        if (attributionText != null) attributionText.setTextColor(ThemeColors.withAlpha(c, 0x77));
        // Info panel
        if (speedText != null) speedText.setTextColor(c);
        if (infoText != null) infoText.setTextColor(c);
        // The panel and banner borders use the colour at alpha 0x80.
        if (infoBackground != null) infoBackground.setStroke(dp(1), ThemeColors.withAlpha(c, 0x80));
        // Top turn banner
        if (turnArrow != null) turnArrow.setTextColor(c);
        if (turnDistance != null) turnDistance.setTextColor(c);
        if (turnStreet != null) turnStreet.setTextColor(c);
        if (bannerBackground != null) bannerBackground.setStroke(dp(1), ThemeColors.withAlpha(c, 0x80));
    }
}
