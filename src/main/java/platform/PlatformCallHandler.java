package platform;

import android.content.Context;

import java.util.Map;

import app.network.NetworkMonitor;
import app.platform.CommonUtils;
import app.vpn.flags.IdentityProvider;
import app.welbelix.WelbelixUtils;
import channel.ResultCallback;
import codec.MatchResult;
import messaging.MethodCallHandler;

/**
 * The "welbelix/platform" handler of the headless engine. It has no activity, so it answers only
 * the methods that need just a context (identity, form, clock, secure storage, network state,
 * environment, poll), with the same replies as the activity's channel; anything else is not
 * implemented.
 */
public final class PlatformCallHandler implements MethodCallHandler {
    public final Context context;

    public PlatformCallHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onMethodCall(MatchResult call, ResultCallback result) {
        String m = call.method;
        Map map = call.arguments instanceof Map ? (Map) call.arguments : null;
        try {
            // The first handler that knows the method answers.
            Object reply = IdentityProvider.getIdentity(context, m);
            if (reply == null) {
                reply = CommonUtils.rememberForm(m, map, context);
            }
            if (reply == null) {
                reply = CommonUtils.getClockInfo(context, m);
            }
            if (reply == null) {
                reply = WelbelixUtils.handleSecureCommand(m, map, context);
            }
            if (reply == null) {
                reply = NetworkMonitor.handleRequest(context, m);
            }
            if (reply == null) {
                reply = WelbelixUtils.collectEnvironment(context, m);
            }
            if (reply == null) {
                reply = WelbelixUtils.handlePoll(context, m);
            }
            if (reply == null) {
                result.notImplemented();
                return;
            }
            result.success(reply);
        } catch (Throwable th) {
            result.error("platform_error", m + ": " + th.getClass().getSimpleName(), null);
        }
    }
}
