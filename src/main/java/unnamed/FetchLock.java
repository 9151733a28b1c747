package unnamed;

import android.location.Location;

/**
 * OutsideTemperature's single location request: the fix it gets is recorded as the phone's
 * position, which fetches the outside temperature when that is due.
 */
public final class FetchLock extends AbstractLocationListener {
    @Override
    public void onLocationChanged(Location location) {
        OutsideTemperature.updateLocation(OutsideTemperature.appContext, location.getLatitude(), location.getLongitude());
    }
}
