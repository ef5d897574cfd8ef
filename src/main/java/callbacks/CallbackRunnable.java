package callbacks;

import java.util.Map;

import channel.ResultCallback;

/** Replies a push token request on the thread it is posted to: {token, reason}. kind 3 is that reply. */
public final class CallbackRunnable implements Runnable {
    public final ResultCallback result;
    public final String token;
    public final String reason;
    public final int kind;

    public CallbackRunnable(ResultCallback result, String token, String reason, int kind) {
        this.result = result;
        this.token = token;
        this.reason = reason;
        this.kind = kind;
    }

    @Override
    public void run() {
        Map<String, Object> reply = new java.util.LinkedHashMap<>(2);
        reply.put("token", token);
        reply.put("reason", reason);
        result.success(reply);
    }
}
