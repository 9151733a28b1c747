package unnamed;

import android.content.Context;

import java.net.HttpURLConnection;

/**
 * A map and routing service as the map code uses it: the URLs it builds (geocoding by path and
 * query, routing, raster tiles by style, vector tiles), the headers it adds, whether it may be
 * used and whether it wants the server's error text. unsafe holds the Context it works for.
 */
public abstract class RequestHook {
    public Object unsafe;

    public abstract boolean isDebug();
    public abstract String getPreference(String name, String defaultValue);
    public abstract void applyHeaders(HttpURLConnection connection);
    public abstract String getUserAgent();
    public abstract boolean isConnected();
    public abstract String encodeUrl(String url);
    public abstract void logMessage(String message);
    public abstract String formatDate(String pattern, int year, int month, int day);
    public abstract String formatTime(int hour, int minute, int second);

    /**
     * What the dashboard's map element shows when no tiles can be drawn, as the map view's
     * banner words it: no access to the chosen source, or tiles that could not be loaded.
     */
    public String unavailableText() {
        Context context = (Context) unsafe;
        return TuneUtil.getStringOrFallback(context, isConnected() ? 2589 : DashForgeUtils.isTrackMapSource(context) ? 2587 : 2588);
    }
}
