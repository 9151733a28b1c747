/*
 * Background job whose mode picks one of three tasks. Mode 0 hands a picked place to a
 * NavGestureListener, which either saves it as home or routes to it. Mode 1 reverse-geocodes lat
 * and lon into a street label. Any other mode fetches the current outside temperature for lat and
 * lon, using the API key held in payload. Network results return through RoutingApi.mainHandler as
 * DispatchTask2 or DeferredCall2 posts, and failures in modes 1 and 2 are logged under NAV rather
 * than thrown.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.NavActivity;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NavGeoTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final double lat;
    public final double lon;
    /**
     * Holds a String for mode 0 and the weather mode, and a RequestHook for mode 1.
     */
    public final Object payload;

    public NavGeoTask(TaskRunnable owner, double lat, double lon, String payload) {
        this.mode = 0;
        this.owner = owner;
        this.lat = lat;
        this.lon = lon;
        this.payload = payload;
    }

    public NavGeoTask(Object payload, double lat, double lon, Object owner, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.lat = lat;
        this.lon = lon;
        this.owner = owner;
    }

    // The "weatherApi" setting points the temperature fetch elsewhere, such as a stand-in on this
    // machine.
    public static String weatherApi() {
        // Falls back to the built-in host when no application context is set yet or the preference
        // is absent.
        Context context = InstallIds.appContext;
        String host = "https://weather.googleapis.com";
        return context == null ? host : context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("weatherApi", host);
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String empty = "";
        double lon = this.lon;
        double lat = this.lat;
        Object payload = this.payload;
        switch (mode) {
            case 0:
                {
                    NavGestureListener gesture = (NavGestureListener) ((TaskRunnable) this.owner).owner;
                    String text = (String) payload;
                    int index = gesture.index;
                    double homeLat = this.lat;
                    double homeLon = this.lon;
                    switch (index) {
                        // Gesture index 6 saves the place as home; every other index starts a
                        // route to it.
                        case 6:
                            {
                                NavActivity activity = gesture.activity;
                                DashPrefs.migrateLegacyPrefs(activity).edit().putString("homeLat", Double.toString(homeLat))
                                        .putString("homeLon", Double.toString(homeLon))
                                        .putString("homeLabel", text.replace('\t', ' ').replace('\n', ' ').trim()).apply();
                                Toast.makeText(activity, TuneUtil.formatText(activity, 734, text), Toast.LENGTH_SHORT).show();
                                break;
                            }
                        default:
                            {
                                NavActivity activity = gesture.activity;
                                String[][] tileStyles = NavActivity.tileStyles;
                                activity.requestRoute(homeLat, homeLon, text, true);
                                break;
                            }
                    }
                    return;
                }
            case 1:
                try {
                    RequestHook accessor = (RequestHook) payload;
                    JSONArray array = RoutingApi.fetchJson(accessor.getPreference("reverse", "lat=" + lat + "&lon=" + lon + "&type=street&limit=1&format=json"),
                            accessor).optJSONArray("results");
                    // A missing or empty results array ends the task silently.
                    if (array != null && array.length() != 0) {
                        String[] parts = new String[3];
                        JSONObject jsonObject = array.getJSONObject(0);
                        parts[0] = jsonObject.optString("street", "");
                        parts[1] = jsonObject.optString("name", "");
                        parts[2] = jsonObject.optString("address_line1", "");
                        // Candidates go to firstNonEmpty in the order street, name, address_line1;
                        // an empty pick posts nothing.
                        String street = RoutingApi.firstNonEmpty(parts);
                        if (street.length() > 0) {
                            RoutingApi.mainHandler.post(new DispatchTask2(1, this, street));
                        }
                    }
                } catch (Throwable e) {
                    Utils.logThrowable(e, new StringBuilder("reverse geocode failed: "), "NAV");
                }
                return;
            default:
                try {
                    // The key is URL-encoded because it goes directly into the query string.
                    String key = URLEncoder.encode((String) payload, "UTF-8");
                    Locale locale = Locale.US;
                    // Coordinates are cut to two decimals with Locale.US, so 48.137154 becomes
                    // 48.14 with a dot even where the device locale uses a comma.
                    JSONObject response = RoutingApi.fetchJson(weatherApi() + "/v1/currentConditions:lookup?key=" + key
                            + "&location.latitude=" + String.format(locale, "%.2f", Double.valueOf(lat))
                            + "&location.longitude=" + String.format(locale, "%.2f", Double.valueOf(lon))
                            + "&unitsSystem=METRIC", null).optJSONObject("temperature");
                    if (response != null && response.has("degrees")) {
                        double degrees = response.getDouble("degrees");
                        // Metric units are requested, but a reply marked FAHRENHEIT is still
                        // converted: 68 degrees gives (68 - 32) / 1.8 = 20.0. A missing unit is
                        // read as CELSIUS.
                        double celsius = "FAHRENHEIT".equals(response.optString("unit", "CELSIUS")) ? (degrees - 32.0) / 1.8 : degrees;
                        RoutingApi.mainHandler.post(new DeferredCall2(this, celsius));
                    }
                } catch (Throwable e) {
                    // String.valueOf turns a null message into "null", and only a message of
                    // exactly HTTP 403 adds the key hint.
                    String message = String.valueOf(e.getMessage());
                    Utils.logAppend(new StringBuilder("weather fetch failed: ").append(message),
                            "HTTP 403".equals(message)
                            ? " \u2014 the Google key must allow the Weather API, with no Android-app restriction" : empty,
                            "NAV");
                }
                return;
        }
    }
}
