// Stand-in for the Flutter engine's BinaryMessenger: keeps the app's handlers per channel name and lets a caller play the Dart side.
package messaging;

import android.util.Log;

import app.plugin.ChannelCallHandler;
import app.service.EventSink;
import app.service.ServiceCallbacks;

import channel.ResultCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import w0.c_2;
import w3.l_2;

/**
 * App side: channels register their handlers here (setMethodHandler / setStreamHandler) and send
 * toward Dart (sendToDart, and the event sinks handed to stream handlers).
 * Dart side (launcher, tests): invokeFromDart calls a method channel's handler and gives its reply;
 * listen / cancel open and close an event stream (a stream is opened as soon as its handler is set,
 * as the Dart UI subscribes at once); drainOutbox hands over, in order, everything the app sent
 * toward Dart: {"channel", "method", "args"} for a method call, {"channel", "event"} for an event,
 * {"channel", "error": {code, message, details}} and {"channel", "endOfStream": true}.
 */
public class Messenger {
    private final Map<String, Object> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, ServiceCallbacks> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, StreamSink> openStreams = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> outbox = new ArrayList<>();
    public boolean autoListen = true;

    // ---- app side

    public void setMethodHandler(String channel, Object handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else if (handler instanceof l_2 || handler instanceof MethodCallHandler || handler instanceof ChannelCallHandler) {
            methodHandlers.put(channel, handler);
        } else {
            throw new IllegalArgumentException("not a method call handler: " + handler.getClass().getName());
        }
    }

    public void setStreamHandler(String channel, ServiceCallbacks handler) {
        cancel(channel);
        if (handler == null) {
            streamHandlers.remove(channel);
            return;
        }
        streamHandlers.put(channel, handler);
        if (autoListen) {
            listen(channel);
        }
    }

    /** A method call toward Dart. No Dart runs here, so a given result is answered notImplemented. */
    public void sendToDart(String channel, String method, Object arguments, Object result) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("channel", channel);
        entry.put("method", method);
        entry.put("args", arguments);
        post(entry);
        if (result instanceof ResultCallback) {
            ((ResultCallback) result).notImplemented();
        }
    }

    private void post(Map<String, Object> entry) {
        synchronized (outbox) {
            outbox.add(entry);
        }
    }

    // ---- Dart side

    public boolean hasMethodHandler(String channel) {
        return methodHandlers.containsKey(channel);
    }

    public boolean hasStreamHandler(String channel) {
        return streamHandlers.containsKey(channel);
    }

    /** Calls the channel's handler on this thread; the returned reply fills when the handler answers. */
    public DartReply invokeFromDart(String channel, String method, Object arguments) {
        return invokeFromDart(channel, method, arguments, null);
    }

    /** As above; callback (may be null) also gets the reply. */
    public DartReply invokeFromDart(String channel, String method, Object arguments, ResultCallback callback) {
        DartReply reply = new DartReply(channel, method, callback);
        Object handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        c_2 call = new c_2(method, arguments);
        try {
            if (handler instanceof l_2) {
                ((l_2) handler).m(call, reply);
            } else if (handler instanceof MethodCallHandler) {
                ((MethodCallHandler) handler).onMethodCall(call, reply);
            } else {
                ((ChannelCallHandler) handler).handleCall(call, reply);
            }
        } catch (RuntimeException e) {
            // As the engine does: an uncaught exception becomes an error reply.
            Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
        return reply;
    }

    /** Dart subscribes to an event channel: the stream handler is started with a sink. */
    public boolean listen(String channel) {
        ServiceCallbacks handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        cancel(channel);
        StreamSink sink = new StreamSink(channel);
        openStreams.put(channel, sink);
        handler.start(sink);
        return true;
    }

    /** Dart cancels its subscription: the stream handler is stopped and the old sink goes dead. */
    public void cancel(String channel) {
        StreamSink sink = openStreams.remove(channel);
        if (sink == null) {
            return;
        }
        sink.open = false;
        ServiceCallbacks handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.stop();
        }
    }

    /** Everything sent toward Dart since the last drain, oldest first. */
    public List<Map<String, Object>> drainOutbox() {
        synchronized (outbox) {
            List<Map<String, Object>> out = new ArrayList<>(outbox);
            outbox.clear();
            return out;
        }
    }

    /** Drops every handler (engine destroyed). */
    public void clear() {
        for (String channel : new ArrayList<>(openStreams.keySet())) {
            cancel(channel);
        }
        methodHandlers.clear();
        streamHandlers.clear();
    }

    private final class StreamSink implements EventSink {
        final String channel;
        volatile boolean open = true;

        StreamSink(String channel) {
            this.channel = channel;
        }

        private void send(String key, Object value) {
            if (!open) {
                return;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("channel", channel);
            entry.put(key, value);
            post(entry);
        }

        @Override
        public void success(Object event) {
            send("event", event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", errorCode);
            error.put("message", errorMessage);
            error.put("details", errorDetails);
            send("error", error);
        }

        @Override
        public void endOfStream() {
            send("endOfStream", Boolean.TRUE);
            open = false;
        }
    }
}
