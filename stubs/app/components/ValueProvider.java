// Stand-in for firebase-components' ComponentFactory, with the container as the files type it.
package app.components;

import messaging.UplinkMonitor;

public interface ValueProvider {
    Object resolve(UplinkMonitor container);
}
