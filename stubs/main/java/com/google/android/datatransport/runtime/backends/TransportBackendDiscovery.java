/*
 * Stand-in for the event transport library's backend discovery service (the library is not on
 * Maven Central). It is never bound; the manifest lists the backends in its meta-data, which
 * the backend registry reads.
 */
package com.google.android.datatransport.runtime.backends;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TransportBackendDiscovery extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
