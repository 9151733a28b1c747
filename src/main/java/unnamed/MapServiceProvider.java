/*
 * Binds each RequestHook call to one of eight abstract methods and makes the bindings final, so a
 * provider only supplies its geocoding, routing and tile URLs, its connection setup, its label,
 * its configured flag and the handler for logged messages.
 */
package unnamed;

import java.net.HttpURLConnection;

/**
 * A map service the user brings a key for: it builds its own URLs, and the map code reaches it
 * through the RequestHook calls, which hand on to these.
 */
public abstract class MapServiceProvider extends RequestHook {
    public abstract void applySetting(String value);
    public abstract String geocodeUrl(String path, String params);
    public abstract String label();
    public abstract boolean isConfigured();
    public abstract String routingUrl(String query);
    public abstract void prepareConnection(HttpURLConnection connection);
    public abstract String tileUrl(String style, int z, int x, int y);
    public abstract String customTileUrl(int z, int x, int y);

    @Override
    public final String getPreference(String path, String params) {
        return geocodeUrl(path, params);
    }

    @Override
    public final void applyHeaders(HttpURLConnection connection) {
        prepareConnection(connection);
    }

    @Override
    public final String getUserAgent() {
        return label();
    }

    /**
     * Connected here means only that the provider is configured; no network check is made.
     */
    @Override
    public final boolean isConnected() {
        return isConfigured();
    }

    @Override
    public final String encodeUrl(String query) {
        return routingUrl(query);
    }

    @Override
    public final void logMessage(String message) {
        applySetting(message);
    }

    @Override
    public final String formatDate(String style, int z, int x, int y) {
        return tileUrl(style, z, x, y);
    }

    /**
     * The tile call without a style goes to the provider's custom tile URL.
     */
    @Override
    public final String formatTime(int z, int x, int y) {
        return customTileUrl(z, x, y);
    }
}
