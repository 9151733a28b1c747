/*
 * Runs a place-name lookup off the main thread and posts the outcome back. It builds a query from
 * the search text and an optional position, fetches JSON with RoutingApi using the string that
 * client.getPreference returns for "autocomplete" and that query, and turns each result that has
 * coordinates into a {lat, lon, label} string triple. The outcome goes back by posting a
 * BackgroundTask7 on RoutingApi.mainHandler: kind 28 with an error message on failure, kind 29
 * with the list on success.
 */
package unnamed;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AutocompleteTask implements Runnable {
    public final String query;
    public final double lat;
    public final double lon;
    public final RequestHook client;
    public final CrankingSettingsHolder callback;

    public AutocompleteTask(String query, double lat, double lon, RequestHook client, CrankingSettingsHolder callback) {
        this.query = query;
        this.lat = lat;
        this.lon = lon;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void run() {
        RequestHook client = this.client;
        double lat = this.lat;
        String query = this.query;
        ArrayList<String[]> results = new ArrayList<>();
        try {
            // The text is URL-encoded as UTF-8, and the request asks for at most six results in
            // JSON form.
            String url = "text=" + URLEncoder.encode(query, "UTF-8") + "&limit=6&format=json";
            // A NaN latitude means no position is known, so no proximity bias is added. Longitude
            // is not checked on its own. The bias is sent as lon,lat.
            if (!Double.isNaN(lat)) {
                url = url + "&bias=proximity:" + lon + "," + lat;
            }
            // A failure in the fetch reaches the outer catch, so no partial list is posted.
            JSONObject root = RoutingApi.fetchJson(client.getPreference("autocomplete", url), client);
            JSONArray features = root.optJSONArray("results");
            // A missing "results" array leaves the list empty, and that empty list is still posted
            // as a success.
            if (features != null) {
                for (int i = 0; i < features.length(); i++) {
                    // A malformed entry is dropped on its own and the remaining entries are still
                    // read.
                    try {
                        JSONObject r = features.getJSONObject(i);
                        // Results that lack either coordinate are skipped.
                        if (r.has("lat") && r.has("lon")) {
                            // RoutingApi.firstNonEmpty picks the label from "formatted",
                            // "address_line1" and the typed query, and a missing field counts as
                            // an empty string.
                            String label = RoutingApi.firstNonEmpty(r.optString("formatted", ""), r.optString("address_line1", ""), query);
                            results.add(new String[]{Double.toString(r.getDouble("lat")), Double.toString(r.getDouble("lon")), label});
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        } catch (Throwable t) {
            // Throwable is caught, so runtime errors also end in an error post and do not escape
            // the thread.
            String msg = RoutingApi.errorMessage((Context) client.unsafe, t);
            RoutingApi.mainHandler.post(new BackgroundTask7(28, this, msg));
            return;
        }
        RoutingApi.mainHandler.post(new BackgroundTask7(29, this, results));
    }
}
