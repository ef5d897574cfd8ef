package handlers;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import channel.ResultCallback;
import codec.MatchResult;
import messaging.MethodCallHandler;

/**
 * Merged channel handlers of the headless engine; kind picks the body. 5: the "welbelix/poll"
 * channel. The Dart entrypoint asks for its input with "poll.input" (the reply is json) and
 * reports its outcome with "poll.done" (a String, or a map with "result"); the outcome is stored
 * in result and the waiting worker is released through latch.
 */
public final class CallHandlers implements MethodCallHandler {
    public final Map json;
    public final AtomicReference result;
    public final CountDownLatch latch;
    public final int kind;

    public CallHandlers(Map json, AtomicReference result, CountDownLatch latch, int kind) {
        this.json = json;
        this.result = result;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MatchResult call, ResultCallback reply) {
        if (kind != 5) {
            reply.notImplemented();
            return;
        }
        switch (call.method) {
            case "poll.input":
                reply.success(json);
                return;
            case "poll.done": {
                Object args = call.arguments;
                Object outcome = args instanceof Map ? ((Map) args).get("result") : args;
                // Only a text outcome is kept; the latch is released either way, so the worker
                // never waits for a report that came in another shape.
                if (outcome instanceof String) {
                    result.set(outcome);
                }
                latch.countDown();
                reply.success(Boolean.TRUE);
                return;
            }
            default:
                reply.notImplemented();
        }
    }
}
