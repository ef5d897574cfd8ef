// Stand-in for the Flutter engine's MethodChannel.MethodCallHandler (the onMethodCall spelling).
package messaging;

import channel.ResultCallback;
import codec.MatchResult;

public interface MethodCallHandler {
    void onMethodCall(MatchResult call, ResultCallback result);
}
