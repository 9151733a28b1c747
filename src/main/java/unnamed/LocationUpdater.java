/*
 * Passes each non-null location fix's latitude and longitude to OutsideTemperature, but only once
 * its application context has been set.
 */
package unnamed;

import android.content.Context;
import android.location.Location;

public final class LocationUpdater extends AbstractLocationListener {
    @Override
    public final void onLocationChanged(Location loc) {
        if (loc != null) {
            Context context = OutsideTemperature.appContext;
            if (context != null) {
                OutsideTemperature.updateLocation(context, loc.getLatitude(), loc.getLongitude());
            }
        }
    }
}
