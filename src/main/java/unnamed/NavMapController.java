/*
 * Builds a MapView for a Dashboard host from stored navigation preferences and keeps the tile
 * layer that feeds it. The constructor applies zoom, heading mode and style, then attaches either
 * a vector tile source or a raster loader, never both. styleKey joins the six settings that shape
 * the map into one string, so two keys can be compared to tell whether the map must be rebuilt.
 * release closes whichever layer exists and marks the controller released.
 */
package unnamed;

import android.content.Context;
import android.graphics.Picture;

import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.NavActivity;

/**
 * Holds the navigation map view together with its vector or raster tile source.
 */
public final class NavMapController {

    public final Context context;
    public final Dashboard source;
    public boolean released;
    public boolean visible = true;
    public boolean updating;
    public boolean dirty;
    public GaugeImageLoader offlineLayer;
    public VectorTileSource onlineLayer;
    public final MapView mapView;
    public NavStep route;
    public SampleBuffer crumbs, reference;
    public String trackName;
    public final String styleKey;
    /**
     * Fields are joined with "|", e.g. "0|<map source>|false|15|false|<mode>" for defaults.
     */
    public static String styleKey(Context context) {
        return DashPrefs.dashPrefs(context).getInt("navStyleIdx", 0) + "|"
                + DashForgeUtils.getMapSourceSpec(context) + "|"
                + context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navOffline", false) + "|"
                + DashPrefs.dashPrefs(context).getInt("navZoom", 15) + "|"
                + context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navHeadingUp", false) + "|"
                + InstallIds.getMode(context);
    }
    public NavMapController(Dashboard source, Context context) {
        this.context = context;
        this.source = source;
        // The key is captured at construction, so it reflects the settings this map was built
        // with.
        styleKey = styleKey(context);
        mapView = new MapView(context);
        mapView.hostView = source;
        // Redraw requests from the map are routed through a task bound to this controller and the
        // host view.
        mapView.invalidateCallback = new TaskRunnable2(16, this, source, false);
        int z = DashPrefs.dashPrefs(context).getInt("navZoom", 15);
        // The stored zoom is clamped to 3..19, so 25 becomes 19 and 1 becomes 3.
        mapView.zoom = Math.max(3, Math.min(19, z));
        mapView.invalidate();
        // In mode 2 the stored heading-up setting is not applied.
        if (InstallIds.getMode(context) != 2) {
            boolean hu = context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navHeadingUp", false);
            if (hu != mapView.headingUp) { mapView.headingUp = hu; mapView.invalidate(); }
        }
        int idx = NavActivity.getNavStyleIndex(context);
        boolean vector = NavActivity.isVectorStyle(idx);
        mapView.useVectorTiles = vector;
        mapView.invalidate();

        if (vector) {
            MapStyle s = MapTileRenderer.styleFor(NavActivity.tileStyles[idx][0]);
            // When the style changes, labels are marked dirty and lastLabelTime is zeroed so they
            // are rebuilt on the next draw.
            if (s != mapView.renderer.style) {mapView.renderer.applyStyle(s, mapView.color, mapView.backgroundPaint.getColor());
                mapView.labelsDirty = true; mapView.lastLabelTime = 0;
                mapView.invalidate();
            }
            onlineLayer = new VectorTileSource(context,
                    DashForgeUtils.createMapProvider(context),
                    MapTileRenderer.styleFor(NavActivity.tileStyles[idx][0]));
            onlineLayer.setOffline(DashPrefs.dashPrefs(context).getBoolean("navOffline", false));
            // A lastLabelZoom of -1 matches no real zoom, so labels are laid out anew.
            mapView.tileSource = onlineLayer; mapView.lastLabelZoom = -1;
            mapView.invalidate();
        } else {
            offlineLayer = new GaugeImageLoader(context, NavActivity.tileStyles[idx][0],
                    DashForgeUtils.createMapProvider(context));
            offlineLayer.setOffline(DashPrefs.dashPrefs(context).getBoolean("navOffline", false));
            offlineLayer.limit = Math.max(16, 48);
            // Night mode comes from the style table's second column, compared against the text
            // "true".
            boolean nm = "true".equals(NavActivity.tileStyles[idx][1]);
            if (nm != mapView.nightMode) { mapView.nightMode = nm; mapView.updateColors(); mapView.invalidate(); }
            mapView.rasterSource = offlineLayer;
            mapView.invalidate();
        }
    }
    public final void release() {
        released = true;
        // Each close is wrapped separately, so a failure in one still lets the other close and the
        // fields be cleared.
        try { if (offlineLayer != null) offlineLayer.close(); } catch (final Throwable ignored) {}
        try { if (onlineLayer != null) onlineLayer.close(); } catch (final Throwable ignored) {}
        onlineLayer = null; offlineLayer = null;
    }
    public int roadColor = 0;
    public int routeColor;
    public int arrowColor;
    /**
     * Starts at -1, which is distinct from an empty count of 0.
     */
    public int crumbCount = -1;
    /**
     * Fixed 256-slot coordinate buffers.
     */
    public double[] crumbX = new double[256], crumbY = new double[256];
    public int backgroundColor, width, height;
    public boolean colorsApplied;
    public final Picture picture = new Picture();
    public double[] referenceX, referenceY;
    public boolean recorded;
}
