/*
 * Builds the request URLs of a hosted map service (vector tiles, raster tiles, routing and
 * geocoding) under a base URL read from preferences on each call. Requests carry a bearer token
 * from SubscriptionManager when one exists, plus an install ID header. A refused request is logged
 * and then leads either to a refresh check or to a token renewal, depending on whether the stored
 * token has ended.
 */
package unnamed;

import android.content.Context;

import cc.mibevo.dashforge.InstallIds;

import java.net.HttpURLConnection;

public final class HostedMapBackend extends MapBackend {
    public final Context context;

    public HostedMapBackend(Context context) {
        this.context = context;
    }

    // The "mapApi" setting points the hosted map service elsewhere, such as a stand-in on this machine.
    private String api() {
        // The preference is read on every call, so a changed setting takes effect on the next URL
        // without recreating this object.
        return context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("mapApi", "https://api.maps.example");
    }

    @Override // unnamed.MapBackend
    public final String clientKey() {
        Context context = this.context;
        // The text comes from TuneUtil.formatText with resource id 2568 and the current
        // subscription status message.
        return TuneUtil.formatText(context, 2568, SubscriptionManager.getStatusMessage(context));
    }

    @Override // unnamed.MapBackend
    public final String vectorTileUrl(int zoom, int x, int y) {
        return Utils.appendIntAndTextTo(new StringBuilder(api() + "/v1/tile/vector/").append(zoom).append("/").append(x)
                .append("/"), y, "");
    }

    @Override // unnamed.MapBackend
    public final String tileUrl(String style, int zoom, int x, int y) {
        // Example: style "dark", zoom 3, x 4, y 5 gives the base URL followed by
        // /v1/tile/dark/3/4/5.png.
        return api() + "/v1/tile/" + style + "/" + zoom + "/" + x + "/" + y + ".png";
    }

    @Override // unnamed.MapBackend
    public final String routingUrl(String query) {
        // The query is appended after "?" as passed; this method does no encoding.
        return api() + "/v1/routing?" + query;
    }

    @Override // unnamed.MapBackend
    public final String geocodeUrl(String path, String query) {
        return api() + "/v1/geocode/" + path + "?" + query;
    }

    @Override // unnamed.MapBackend
    public final boolean isEnabled() {
        return true;
    }

    @Override // unnamed.MapBackend
    public final boolean isAllowed() {
        return SubscriptionManager.isActive(this.context);
    }

    @Override // unnamed.MapBackend
    public final void addHeaders(HttpURLConnection connection) {
        Context context = this.context;
        String token = SubscriptionManager.loadToken(context).token;
        // Without a token the Authorization header is left out, while X-Install-Id is set on every
        // request.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer ".concat(token));
        }
        connection.setRequestProperty("X-Install-Id", InstallIds.getInstallId(context));
    }

    @Override // unnamed.MapBackend
    public final void onRequestRefused(String reason) {
        Context context = this.context;
        LicenseToken holder = SubscriptionManager.cachedToken;
        DiagnosticLog.log("TRACK", "map request refused: " + reason);
        // An ended token only gets refreshIfNeeded; otherwise renewal uses the application
        // context, falling back to the given context when that is null.
        if (SubscriptionManager.loadToken(context).ended) {
            SubscriptionManager.refreshIfNeeded(context);
            return;
        }
        Context applicationContext = context.getApplicationContext();
        SubscriptionManager.renewToken(applicationContext != null ? applicationContext : context, null);
    }
}
