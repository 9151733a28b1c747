package unnamed;

import java.net.HttpURLConnection;

/**
 * A map service run for the app (the hosted backend): it builds its own URLs and headers, and
 * the map code reaches it through the RequestHook calls, which hand on to these.
 */
public abstract class MapBackend extends RequestHook {
    public abstract String clientKey();
    public abstract String vectorTileUrl(int zoom, int x, int y);
    public abstract String tileUrl(String style, int zoom, int x, int y);
    public abstract String routingUrl(String query);
    public abstract String geocodeUrl(String path, String query);
    public abstract boolean isEnabled();
    public abstract boolean isAllowed();
    public abstract void addHeaders(HttpURLConnection connection);
    public abstract void onRequestRefused(String reason);

    // The backend's error replies carry a message worth showing.
    @Override
    public final boolean isDebug() {
        return true;
    }

    @Override
    public final String getPreference(String path, String query) {
        return geocodeUrl(path, query);
    }

    @Override
    public final void applyHeaders(HttpURLConnection connection) {
        addHeaders(connection);
    }

    @Override
    public final String getUserAgent() {
        return clientKey();
    }

    @Override
    public final boolean isConnected() {
        return isEnabled() && isAllowed();
    }

    @Override
    public final String encodeUrl(String query) {
        return routingUrl(query);
    }

    @Override
    public final void logMessage(String reason) {
        onRequestRefused(reason);
    }

    @Override
    public final String formatDate(String style, int zoom, int x, int y) {
        return tileUrl(style, zoom, x, y);
    }

    @Override
    public final String formatTime(int zoom, int x, int y) {
        return vectorTileUrl(zoom, x, y);
    }
}
