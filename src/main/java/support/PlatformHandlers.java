package support;

import app.notify.NotificationBridge;
import channel.ResultCallback;
import codec.MatchResult;
import messaging.MethodCallHandler;

/**
 * Merged channel handlers of the headless engine; kind picks the target. 27: the notification
 * calls (notify.*), answered by NotificationBridge.
 */
public final class PlatformHandlers implements MethodCallHandler {
    public final int kind;

    public PlatformHandlers(int kind) {
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MatchResult call, ResultCallback result) {
        switch (kind) {
            case 27:
                ((MethodCallHandler) NotificationBridge.INSTANCE).onMethodCall(call, result);
                return;
            default:
                result.notImplemented();
        }
    }
}
