/*
 * Stand-in for the event transport library's CCT backend factory (the library is not on Maven
 * Central). The backend it makes adds nothing to an event before it is stored; no upload
 * server is reached from here.
 */
package com.google.android.datatransport.cct;

import unnamed.BackendContext;
import unnamed.EventInternal;
import unnamed.TransportBackend;

public class CctBackendFactory {
    public CctBackendFactory() {
    }

    public TransportBackend create(final BackendContext context) {
        return new TransportBackend() {
            @Override
            public EventInternal decorate(EventInternal event) {
                return event;
            }
        };
    }
}
