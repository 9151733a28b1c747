/*
 * Builds Geoapify URLs for geocoding, routing and raster tiles, each ending with the stored API
 * key as the apiKey query parameter. The API and tile hosts are read from preferences on every
 * call and fall back to the public hosts. customTileUrl instead fills a caller-supplied template.
 * The constructor turns null arguments into empty strings, so no method here ever sees a null
 * field.
 */
package unnamed;

import android.content.Context;

import java.net.HttpURLConnection;

public final class GeoapifyProvider extends MapServiceProvider {

    public final String apiKey;

    public final String urlTemplate;

    public GeoapifyProvider(String apiKey, String urlTemplate) {
        // A blank key such as "  " trims to "", so isConfigured reports false for it.
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.urlTemplate = urlTemplate == null ? "" : urlTemplate;
    }

    // The "geoapifyApi" and "geoapifyMaps" settings point the service elsewhere, such as a stand-in
    // on this machine.
    private String api(String setting, String host) {
        // Reads the private "dashforge" preferences on every call, so a changed host takes effect
        // on the next URL. The superclass field must really be a Context, or this cast throws.
        return ((Context) unsafe).getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString(setting, host);
    }

    @Override
    public final void applySetting(String value) {}

    @Override
    public final String geocodeUrl(String path, String params) {
        // params is appended raw after "?", so it must already be a query string. For example,
        // path "search" and params "text=a" give ".../v1/geocode/search?text=a&apiKey=K".
        return api("geoapifyApi", "https://api.geoapify.com") + "/v1/geocode/" + path + "?" + params + "&apiKey=" + apiKey;
    }

    @Override
    public final String label() {
        return TuneUtil.get((Context) unsafe, 2567);
    }

    @Override
    public final boolean isConfigured() {
        return apiKey.length() > 0;
    }

    @Override
    public final String routingUrl(String query) {
        return Utils.newBuilderTriple(api("geoapifyApi", "https://api.geoapify.com") + "/v1/routing?", query, "&apiKey=").append(apiKey).toString();
    }

    @Override
    public final void prepareConnection(HttpURLConnection connection) {}

    @Override
    public final String tileUrl(String style, int z, int x, int y) {
        // For example, style "s" with z=3, x=4, y=5 gives ".../v1/tile/s/3/4/5.png?apiKey=K".
        return api("geoapifyMaps", "https://maps.geoapify.com") + "/v1/tile/" + style + "/" + z + "/" + x + "/" + y + ".png?apiKey=" + apiKey;
    }

    @Override
    public final boolean isDebug() {
        return false;
    }

    @Override
    public final String customTileUrl(int z, int x, int y) {
        String key = this.apiKey;
        // Every occurrence of each placeholder is replaced, and the key goes in first. A template
        // without placeholders comes back unchanged, and an empty template gives "".
        return urlTemplate.replace("{key}", key).replace("{z}", "" + z).replace("{x}", "" + x).replace("{y}", "" + y);
    }
}
