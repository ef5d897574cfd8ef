// Stand-in for the Flutter engine's KeyEventChannel.EventResponseHandler: told whether the framework handled a key.
package app.keys;

public interface KeyEventCallback {
    void handle(boolean handled);
}
