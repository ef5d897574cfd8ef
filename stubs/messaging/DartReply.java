// Stand-in for the Dart side of a Flutter method call: holds the one reply the app's handler gives.
package messaging;

import channel.ResultCallback;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import v3.i_2;

/** kind is "success", "error" or "notImplemented" once answered, null before. A second answer is refused. */
public final class DartReply implements i_2 {
    public final String channel;
    public final String method;
    private final ResultCallback callback;
    private final CountDownLatch answered = new CountDownLatch(1);
    public volatile String kind;
    public volatile Object result;
    public volatile String errorCode;
    public volatile String errorMessage;
    public volatile Object errorDetails;

    DartReply(String channel, String method, ResultCallback callback) {
        this.channel = channel;
        this.method = method;
        this.callback = callback;
    }

    private synchronized void answer(String kind) {
        if (this.kind != null) {
            throw new IllegalStateException("Reply already submitted");
        }
        this.kind = kind;
        answered.countDown();
    }

    @Override
    public void success(Object result) {
        synchronized (this) {
            this.result = result;
            answer("success");
        }
        if (callback != null) {
            callback.success(result);
        }
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        synchronized (this) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
            answer("error");
        }
        if (callback != null) {
            callback.error(errorCode, errorMessage, errorDetails);
        }
    }

    @Override
    public void notImplemented() {
        answer("notImplemented");
        if (callback != null) {
            callback.notImplemented();
        }
    }

    public boolean isAnswered() {
        return kind != null;
    }

    /** Waits up to timeoutMs for the answer; true when answered. */
    public boolean await(long timeoutMs) throws InterruptedException {
        return answered.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** {"channel", "method", "reply": kind or "pending", "result"} or, for an error, {..., "code", "message", "details"}. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("channel", channel);
        map.put("method", method);
        String k = kind;
        map.put("reply", k == null ? "pending" : k);
        if ("success".equals(k)) {
            map.put("result", result);
        } else if ("error".equals(k)) {
            map.put("code", errorCode);
            map.put("message", errorMessage);
            map.put("details", errorDetails);
        }
        return map;
    }
}
