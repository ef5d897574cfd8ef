// Stand-in for Firebase's datatransport TransportRegistrar: a(container) is its TransportFactory component factory.
package com.google.firebase.datatransport;

import g3.y_2;

public final class TransportRegistrar {
    /** Stand-in for datatransport's TransportFactory: no events are sent here. */
    public static final class TransportFactory {
        public final Object context;

        TransportFactory(Object context) {
            this.context = context;
        }
    }

    public static Object a(y_2 container) {
        return new TransportFactory(container.get(android.content.Context.class));
    }
}
