// Stand-in for the Flutter engine's EventChannel.StreamHandler: start when Dart listens, stop when it cancels.
package app.service;

public interface ServiceCallbacks {
    void start(EventSink sink);

    void stop();
}
