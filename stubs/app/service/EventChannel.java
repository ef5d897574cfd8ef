// Stand-in for the Flutter engine's EventChannel: a named stream from the app to Dart over a messenger.
package app.service;

import messaging.Messenger;

public class EventChannel {
    public final Messenger messenger;
    public final String name;

    public EventChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Takes a ServiceCallbacks, or null to remove the handler (a listening stream is cancelled first). */
    public void setStreamHandler(Object handler) {
        messenger.setStreamHandler(name, (ServiceCallbacks) handler);
    }
}
