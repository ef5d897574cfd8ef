// Stand-in for the Flutter engine's MethodChannel.MethodCallHandler (the handleCall spelling).
package app.plugin;

import channel.ResultCallback;
import codec.MatchResult;

public interface ChannelCallHandler {
    void handleCall(MatchResult call, ResultCallback result);
}
