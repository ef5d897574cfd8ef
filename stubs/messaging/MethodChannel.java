// Stand-in for the Flutter engine's MethodChannel: a named channel whose handler Dart calls and through which the app calls Dart.
package messaging;

public class MethodChannel {
    public final Messenger messenger;
    public final String name;

    public MethodChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Takes a MethodCallHandler, ChannelCallHandler or w3.l_2, or null to remove the handler. */
    public void setHandler(Object handler) {
        messenger.setMethodHandler(name, handler);
    }

    /** A call toward Dart; result (a ResultCallback or null) gets Dart's reply. */
    public void invokeMethod(String method, Object arguments, Object result) {
        messenger.sendToDart(name, method, arguments, result);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void send(String method, Object arguments, Object result) {
        invokeMethod(method, arguments, result);
    }
}
