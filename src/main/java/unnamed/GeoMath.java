package unnamed;

import android.content.Context;

import java.util.Locale;

import cc.mibevo.dashforge.NavActivity;

/**
 * The guidance state of one route on the navigation screen: the route and its label, the step
 * being guided, which step each of the far, near and now prompts was last spoken for (-1 none),
 * whether arrival was announced, and the off-route count and last reroute time.
 */
public final class GeoMath {
    public final NavActivity activity;
    public NavStep route;
    public String label;
    public int currentStep = -1;
    public int announcedFar = -1, announcedNear = -1, announcedNow = -1;
    public boolean arrivalAnnounced;
    public int offRouteCount;
    public long lastRerouteTime;

    public GeoMath(NavActivity activity) {
        this.activity = activity;
    }

    /** Starts guiding a new route (or none) from its first step, with nothing announced yet. */
    public void setRoute(NavStep route, String label) {
        this.route = route;
        this.label = label;
        currentStep = -1;
        announcedFar = announcedNear = announcedNow = -1;
        arrivalAnnounced = false;
        offRouteCount = 0;
    }

    /** A distance as spoken in a prompt: metres or kilometres, else feet or miles. */
    public static String formatDistance(Context context, double meters, boolean metric) {
        if (metric) {
            return meters < 1000.0 ? String.format(Locale.US, "%.0f m", Math.round(meters / 10.0) * 10.0)
                    : String.format(Locale.US, "%.1f km", meters / 1000.0);
        }
        double miles = meters / 1609.344;
        return miles < 0.1 ? String.format(Locale.US, "%.0f ft", Math.round(meters * 3.28084 / 50.0) * 50.0)
                : String.format(Locale.US, "%.1f mi", miles);
    }
}
