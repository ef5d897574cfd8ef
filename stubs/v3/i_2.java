// Stand-in for the Flutter engine's MethodChannel.Result under its shortened name: d = success, a = error, b = notImplemented.
package v3;

import channel.ResultCallback;

public interface i_2 extends ResultCallback {
    default void d(Object result) {
        success(result);
    }

    default void a(String errorCode, String errorMessage, Object errorDetails) {
        error(errorCode, errorMessage, errorDetails);
    }

    default void b() {
        notImplemented();
    }
}
