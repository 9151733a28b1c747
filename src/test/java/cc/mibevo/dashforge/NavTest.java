package cc.mibevo.dashforge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.widget.Button;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cc.mibevo.dashforge.stubs.MapServicesStub;

import unnamed.AutocompleteTask;
import unnamed.BackgroundTask7;
import unnamed.DashForgeUtils;
import unnamed.DashPrefs;
import unnamed.DialPaths;
import unnamed.DispatchTask2;
import unnamed.GeoapifyProvider;
import unnamed.MapStyle;
import unnamed.MapTileRenderer;
import unnamed.MapView;
import unnamed.NavGeoTask;
import unnamed.NavStep;
import unnamed.PayloadBuffer;
import unnamed.RelayController;
import unnamed.RequestHook;
import unnamed.RouteFetchTask;
import unnamed.RoutingApi;
import unnamed.SyncUtil;
import unnamed.TaskRunnable;
import unnamed.TileCache;
import unnamed.TtsInitListener;
import unnamed.VectorFeature;
import unnamed.VectorTileDecoder;
import unnamed.VectorTileSource;
import unnamed.VoiceGuidance;

/**
 * Navigation. NavActivity is a paid screen and sends to the upsell (DrivingTest shows it),
 * so its own logic classes are tested directly against the map services stand-in: the place
 * search, the route, the autocomplete and street lookups and the vector tiles. Their results are
 * taken off the main thread's queue unrun, since running them lands in the locked screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NavTest {
    // The stand-in's town: crossing (row, col) lies at LAT0 + row * DLAT, LON0 + col * DLON.
    private static final double LAT0 = MapServicesStub.LAT0, LON0 = MapServicesStub.LON0;
    private static final double DLAT = MapServicesStub.DLAT, DLON = MapServicesStub.DLON;
    private Application app;
    private RequestHook client;

    @Before
    public void plugIn() throws Exception {
        AppStart.plugInStandIns();
        app = RuntimeEnvironment.getApplication();
        // The user's own map service and key (not a licence): the hosted source needs a subscription.
        DashPrefs.setMapSource(app, "own");
        DashPrefs.migrateLegacyPrefs(app).edit().putString("geoapifyKey", "user-key").commit();
        client = DashForgeUtils.createMapProvider(app);
    }

    /** The last runnable of this type that a background task posted to the main thread. */
    private static <T> T posted(Class<T> type) {
        T found = null;
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (type.isInstance(m.getCallback())) found = type.cast(m.getCallback());
        }
        if (found == null) fail("nothing posted of " + type.getSimpleName());
        return found;
    }

    @Test
    public void placeSearchFindsThePlaceAndTheRouteThereComesBackWithItsTurns() throws Exception {
        assertTrue(client.isConnected());
        // The search box's lookup (task 21), as NavActivity's search dialog starts it.
        new TaskRunnable(client, "town hall", null, 21).run();
        NavGeoTask place = posted(NavGeoTask.class);
        assertEquals(LAT0 + 2 * DLAT, place.lat, 1e-9);
        assertEquals(LON0 + 2 * DLON, place.lon, 1e-9);
        assertTrue(((String) place.payload).startsWith("Town Hall, "));

        // Route from the Mill Lane / Quarry Way crossing to it: north along Quarry Way, right into Main Street.
        new RouteFetchTask(client, LAT0, LON0, place.lat, place.lon, null).run();
        DispatchTask2 done = posted(DispatchTask2.class);
        assertEquals(0, done.kind);
        NavStep route = (NavStep) done.arg;
        // lengths/times hold the polyline's latitudes/longitudes, start, crossings, destination.
        assertArrayEquals(new double[] {LAT0, LAT0, LAT0 + DLAT, LAT0 + 2 * DLAT, LAT0 + 2 * DLAT, LAT0 + 2 * DLAT, place.lat},
                route.lengths, 1e-9);
        assertArrayEquals(new double[] {LON0, LON0, LON0, LON0, LON0 + DLON, LON0 + 2 * DLON, place.lon}, route.times, 1e-9);
        assertArrayEquals(new String[] {"Head along Quarry Way", "Turn right onto Main Street", "You have arrived"}, route.texts);
        // codes: the vertex each step starts at; flags: the turn (0 straight, 2 right, 10 arrival).
        assertArrayEquals(new int[] {0, 3, 6}, route.codes);
        assertArrayEquals(new int[] {0, 2, 10}, route.flags);
        // The destination rides along for rerouting and the recents list.
        assertEquals(place.lat, route.totalDistance, 0);
        assertEquals(place.lon, route.totalDuration, 0);
    }

    @Test
    public void guidanceSpeaksTheTurnsAlongTheRouteAndReroutesWhenOffIt() throws Exception {
        // Locked: onCreate stops at the gate. Behind it, the parts onCreate builds for guidance.
        NavActivity nav = Robolectric.buildActivity(NavActivity.class).create().get();
        assertTrue(nav.isFinishing());
        nav.routeController = new RelayController(nav, nav.handler, nav.routeCallback);
        nav.mapView = new MapView(nav);
        nav.stopButton = new Button(nav);
        nav.voiceGuide = new VoiceGuidance(nav, nav.handler);
        TextToSpeech tts = nav.voiceGuide.tts = new TextToSpeech(nav, new TtsInitListener(nav.voiceGuide));
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the phone's speech engine starts
        // From the Mill Lane / Quarry Way crossing to the town hall: north, then right into Main Street.
        nav.userLat = LAT0;
        nav.userLon = LON0;
        nav.requestRoute(LAT0 + 2 * DLAT, LON0 + 2 * DLON, "Town Hall", true);
        DashboardTest.runUntil(() -> nav.route != null, 100, 100);
        NavStep first = nav.route;
        // Fixes along it: 150 m and 20 m before the turn, then along Main Street to 30 m from the town hall.
        double[][] fixes = {{LAT0 + 2 * DLAT - 0.00135, LON0}, {LAT0 + 2 * DLAT - 0.0002, LON0},
                {LAT0 + 2 * DLAT, LON0 + 1.5 * DLON}, {LAT0 + 2 * DLAT, LON0 + 1.88 * DLON}};
        for (double[] f : fixes) nav.updateProgress(f[0], f[1]);
        assertEquals(Arrays.asList("In 0.3 mi, Turn right onto Main Street", "In 500 ft, Turn right onto Main Street",
                "Turn right onto Main Street", "In 450 ft, You have arrived", "You have arrived at Town Hall."),
                shadowOf(tts).getSpokenTextList());
        // Well off the route (six fixes in a row, 15 s after the last reroute): a new route from there.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(16));
        nav.userLat = LAT0;
        nav.userLon = LON0 + 4 * DLON;
        for (int i = 0; i < 6; i++) nav.updateProgress(nav.userLat, nav.userLon);
        assertEquals("Off route, rerouting\u2026", ShadowToast.getTextOfLatestToast());
        DashboardTest.runUntil(() -> nav.route != first, 100, 100);
        assertEquals(LAT0, nav.route.lengths[0], 1e-9);
        assertEquals(LON0 + 4 * DLON, nav.route.times[0], 1e-9);
        assertEquals(LAT0 + 2 * DLAT, nav.route.totalDistance, 0);
    }

    @Test
    public void autocompleteRanksByProximityAndReverseLookupNamesTheStreet() throws Exception {
        // Standing at the top row (Lake Road), "road" ranks Lake Road before Station Road and Harbour Road.
        double userLat = LAT0 + 4 * DLAT, userLon = LON0 + 2 * DLON;
        new AutocompleteTask("road", userLat, userLon, client, null).run();
        BackgroundTask7 shown = posted(BackgroundTask7.class);
        @SuppressWarnings("unchecked")
        ArrayList<String[]> places = (ArrayList<String[]>) ReflectionHelpers.getField(shown, "target");
        assertEquals(3, places.size());
        assertEquals("Lake Road, Testville", places.get(0)[2]);
        assertEquals(userLat, Double.parseDouble(places.get(0)[0]), 1e-9);
        // Standing at the bottom row, Station Road (row 1) comes first.
        new AutocompleteTask("road", LAT0, userLon, client, null).run();
        places = ReflectionHelpers.getField(posted(BackgroundTask7.class), "target");
        assertEquals("Station Road, Testville", places.get(0)[2]);

        // The street label for a fix halfway along Church Street (row 3).
        new NavGeoTask(client, LAT0 + 3 * DLAT, LON0 + 1.5 * DLON, null, 1).run();
        assertEquals("Church Street", posted(DispatchTask2.class).arg);
    }

    @Test
    public void failedLookupsPostAMessageAndNoResult() throws Exception {
        new TaskRunnable(client, "nowhere at all", null, 21).run();
        DispatchTask2 none = posted(DispatchTask2.class);
        assertEquals(2, none.kind);
        assertTrue(String.valueOf(none.target).contains("nowhere at all"));

        // A refused key (401) and an unreachable service each give their own message.
        RequestHook noKey = new GeoapifyProvider("", "");
        noKey.unsafe = app;
        assertFalse(noKey.isConnected());
        new RouteFetchTask(noKey, LAT0, LON0, LAT0 + DLAT, LON0, null).run();
        DispatchTask2 refused = posted(DispatchTask2.class);
        assertEquals(3, refused.kind);
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        app.getSharedPreferences("dashforge", 0).edit().putString("geoapifyApi", "http://127.0.0.1:" + closedPort).commit();
        new RouteFetchTask(client, LAT0, LON0, LAT0 + DLAT, LON0, null).run();
        DispatchTask2 unreachable = posted(DispatchTask2.class);
        assertEquals(3, unreachable.kind);
        assertNotEquals(refused.target, unreachable.target);

        // The hosted map service stays locked without a subscription.
        DashPrefs.setMapSource(app, "track");
        assertFalse(DashForgeUtils.createMapProvider(app).isConnected());
    }

    @Test
    public void routeJsonJoinsLegsAndDropsEmptySteps() throws Exception {
        // Two legs as a MultiLineString: the second leg's step indices shift by the first leg's length.
        JSONObject json = new JSONObject("{\"features\":[{\"geometry\":{\"type\":\"MultiLineString\",\"coordinates\":"
                + "[[[8.0,47.0],[8.1,47.0]],[[8.1,47.0],[8.1,47.1],[8.2,47.1]]]},\"properties\":{\"legs\":["
                + "{\"steps\":[{\"from_index\":0,\"instruction\":{\"type\":\"StartAt\",\"text\":\"Go\"}},"
                + "{\"from_index\":1,\"instruction\":{\"type\":\"StopoverReached\",\"text\":\"\"}}]},"
                + "{\"steps\":[{\"from_index\":1,\"instruction\":{\"type\":\"TurnLeft\",\"text\":\"Left\"}},"
                + "{\"from_index\":2,\"instruction\":{\"type\":\"DestinationReached\",\"text\":\"Arrive\"}}]}]}}]}");
        NavStep r = RoutingApi.parseRoute(json);
        assertArrayEquals(new double[] {47.0, 47.0, 47.0, 47.1, 47.1}, r.lengths, 0);
        assertArrayEquals(new double[] {8.0, 8.1, 8.1, 8.1, 8.2}, r.times, 0);
        assertArrayEquals(new String[] {"Go", "Left", "Arrive"}, r.texts);
        assertArrayEquals(new int[] {0, 3, 4}, r.codes);
        assertArrayEquals(new int[] {0, 1, 10}, r.flags);
        assertNull(RoutingApi.parseRoute(new JSONObject("{\"features\":[]}")));
        assertNull(RoutingApi.parseRoute(new JSONObject("{\"features\":[{\"properties\":{}}]}")));
    }

    @Test
    public void turnCodesComeFromTheTypeFirstThenTheText() {
        String[] types = {"TurnLeft", "SharpRight", "SlightLeft", "RoundaboutLeft", "UTurnRight", "MergeLeft",
                "DestinationReached", "StartAt", "", "", "", ""};
        String[] words = {"", "", "", "", "", "", "", "", "Keep left", "Make a U-turn", "At the roundabout turn right", "Go on"};
        int[] codes = new int[types.length];
        for (int i = 0; i < types.length; i++) codes[i] = NavStep.classifyTurn(types[i], words[i]);
        assertArrayEquals(new int[] {1, 6, 3, 8, 7, 9, 10, 0, 3, 7, 8, 0}, codes);
    }

    @Test
    public void vectorTilesComeFromTheServiceAndKeepOnlyTheStylesLayers() throws Exception {
        // The tile at zoom 15 that holds the town's centre.
        double lat = LAT0 + 2 * DLAT, lon = LON0 + 2 * DLON;
        int z = 15, x = (int) (SyncUtil.lonToTileX(lon) * (1 << z)), y = (int) (SyncUtil.latToTileY(lat) * (1 << z));
        VectorTileSource roadsOnly = new VectorTileSource(app, client, new MapStyle("plain", 0, 0f, 0f, 0f, 1f, 0f, 1f, false));
        Object tile = null;
        for (int i = 0; i < 100 && (tile = roadsOnly.getOrFetch(z, x, y, null)) == null; i++) Thread.sleep(50);
        VectorTileDecoder roads = (VectorTileDecoder) tile;
        assertEquals(Arrays.asList("transportation", "transportation_name"),
                Arrays.asList(roads.layers.get(0).label, roads.layers.get(1).label));
        assertEquals(2, roads.layers.size());
        PayloadBuffer names = roads.layers.get(1);
        assertEquals(4096, names.capacity);
        boolean mainStreet = false;
        for (VectorFeature f : names.entries) {
            assertEquals(2, f.geomType);
            int[] line = f.geometry.get(0);
            assertEquals(4, line.length);
            // The grid's streets run east-west (one y) or north-south (one x).
            String street = f.tags.get("name");
            boolean eastWest = Arrays.asList(MapServicesStub.ROWS).contains(street);
            assertEquals(street, eastWest ? line[1] : line[0], eastWest ? line[3] : line[2]);
            mainStreet |= street.equals("Main Street") && "primary".equals(f.tags.get("class"));
        }
        assertTrue(mainStreet);

        // A style that draws the basemap keeps the place layer too: the town's name.
        VectorTileDecoder full = (VectorTileDecoder) new VectorTileSource(app, client,
                new MapStyle("full", 0, 0.5f, 0.5f, 0f, 1f, 0f, 1f, true)).decode(
                TileCache.download(client.formatTime(z, x, y), client));
        assertEquals(3, full.layers.size());
        // The renderer draws the primary and residential roads and labels the town.
        DialPaths drawn = MapTileRenderer.parseTile(full);
        assertTrue(drawn.segmentPaths[1] != null && drawn.segmentPaths[3] != null);
        assertEquals(1, drawn.tickCount);
        assertEquals("TESTVILLE", drawn.labels[0]);
    }
}
