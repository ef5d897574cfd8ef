// Stand-in for the Flutter engine's EventChannel.EventSink: what the app sends to a Dart stream (onEvent, send and a are success).
package app.service;

public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();

    default void onEvent(Object event) {
        success(event);
    }

    default void send(Object event) {
        success(event);
    }

    default void a(Object event) {
        success(event);
    }
}
