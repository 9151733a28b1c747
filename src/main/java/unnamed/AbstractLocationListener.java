/*
 * Gives empty bodies for LocationListener's status and provider callbacks so subclasses override
 * only what they need; onStatusChanged is final and cannot be overridden.
 */
package unnamed;

import android.location.LocationListener;
import android.os.Bundle;

public abstract class AbstractLocationListener implements LocationListener {
    @Override // android.location.LocationListener
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override // android.location.LocationListener
    public void onProviderEnabled(String provider) {
    }

    @Override // android.location.LocationListener
    public void onProviderDisabled(String provider) {
    }
}
