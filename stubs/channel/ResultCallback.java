// Stand-in for the Flutter engine's MethodChannel.Result: the one reply to a method call from Dart.
package channel;

public interface ResultCallback {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();

    default void onResult(Object result) {
        success(result);
    }
}
