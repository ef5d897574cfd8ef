package app.channel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import androidx.lifecycle.d0;
import androidx.lifecycle.t_2;

import app.links.LinkBridge;
import app.thread.AppsBridge;
import app.thread.BackgroundTask;
import app.backend.BackendResponse;
import app.callbacks.QueryFunction;
import codec.MatchResult;
import app.components.ValueProvider;
import app.encoding.EncoderConfig;
import app.json.JsonEncoder;
import app.encoding.EncodingException;
import app.events.EventForwarder;
import app.vpn.flags.IdentityProvider;
import app.keys.KeyEventCallback;
import app.messaging.ReceiverHelper;
import messaging.TunnelState;
import messaging.UplinkMonitor;
import messaging.UplinkRestored;
import app.network.NetworkChecker;
import app.network.NetworkMonitor;
import app.platform.CommonUtils;
import app.plugin.ChannelCallHandler;
import app.plugin.ReplyCallback;
import app.push.PostingCallback;
import channel.ResultCallback;
import transport.Request;
import delivery.Provider;
import queue.TaskQueue;
import app.sync.GuardedSection;
import app.tasks.CompletionListener;
import app.tasks.FailureListener;
import app.tasks.SuccessListener;
import app.tasks.TaskResult;
import app.transport.EncodedPayload;
import app.transport.ResponseParser;
import app.download.UpdateHelper;
import app.welbelix.WelbelixUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.welbelix.app.MainActivity;

// One class serving several callback roles; `kind` selects the behaviour where a role has more than one.
public final class ChannelHandler implements ChannelCallHandler, CompletionListener, GuardedSection, ValueProvider, SuccessListener, FailureListener, ReplyCallback {
    public final int kind;
    public final Object target;

    /**
     * The meaning of target depends on which role this instance serves; each method casts it to
     * the type that role expects.
     */
    public ChannelHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object resolve(UplinkMonitor monitor) {
        return target;
    }

    @Override
    public Object run() {
        // Kind 5 treats target as a Provider; every other kind treats it as UplinkRestored.
        switch (kind) {
            case 5: {
                Provider provider = ((Provider) target);
                SQLiteDatabase db = provider.queue.database();
                // The delete and the timestamp update commit together; endTransaction in finally
                // rolls both back if either statement throws.
                db.beginTransaction();
                try {
                    db.compileStatement("DELETE FROM log_event_dropped").execute();
                    TaskQueue taskQueue = provider.queue;
                    long now = taskQueue.clock.now();
                    // now is a long concatenated into the SQL, so no quoting is needed; with no
                    // WHERE clause every row gets the timestamp.
                    SQLiteStatement updateStatement = db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + now);
                    updateStatement.execute();
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return null;
            }
            default: {
                UplinkRestored uplinkRestored = ((UplinkRestored) target);
                Iterable<Request> keys = (Iterable<Request>) ((TaskQueue) uplinkRestored.store).execute(new QueryFunction(13));
                // Every request the query returns is passed on to the scheduler; an empty result
                // does nothing.
                for (Request request : keys) {
                    d0 view = (d0) uplinkRestored.scheduler;
                    view.o(request, 1, false);
                }
                return null;
            }
        }
    }

    /**
     * Connection and encoding failures come back as 500 and 400 responses rather than exceptions,
     * but getResponseCode and body reading can still throw IOException.
     */
    public BackendResponse upload(d0 request) throws IOException {
        BackendRequest backendRequest = (BackendRequest) target;
        URL url = (URL) request.e;
        String logTag = WelbelixUtils.logTag("CctTransportBackend");
        if (Log.isLoggable(logTag, Log.INFO)) {
            Log.i(logTag, String.format("Making request to: %s", url));
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connect timeout is fixed at 30 seconds; the read timeout comes from the request
        // configuration.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(backendRequest.readTimeoutMs);
        conn.setDoOutput(true);
        // Redirects are not followed; 301, 302 and 307 are returned below with the Location URL
        // for the caller.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.9"));
        // The body is gzip-compressed below to match this header; Accept-Encoding lets the reply
        // be compressed, which the read path handles.
        conn.setRequestProperty("Content-Encoding", "gzip");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) request.g;
        // The key header is sent only when a key is present.
        if (apiKey != null) {
            conn.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // ConnectException and UnknownHostException are IOExceptions, so their catch must precede
        // the general one; any other write failure is reported as 400.
        try (OutputStream out = conn.getOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(out)) {
            t_2 encoding = backendRequest.encoding;
            EncodedPayload payload = (EncodedPayload) request.f;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gz));
            EncoderConfig encoderConfig = (EncoderConfig) encoding.e;
            JsonEncoder encoder = new JsonEncoder(writer, encoderConfig.objectEncoders, encoderConfig.valueEncoders,
                    encoderConfig.fallbackEncoder, encoderConfig.ignoreNullValues);
            encoder.writeValue(payload);
            // The BufferedWriter is never closed, so this flush must run before the resources
            // close, or buffered JSON would be missing from the gzip stream.
            encoder.jsonWriter.flush();
        } catch (ConnectException | UnknownHostException e) {
            WelbelixUtils.logError("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new BackendResponse(500, null, 0L);
        } catch (EncodingException | IOException e) {
            WelbelixUtils.logError("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new BackendResponse(400, null, 0L);
        }
        int responseCode = conn.getResponseCode();
        Integer code = Integer.valueOf(responseCode);
        String logTag2 = WelbelixUtils.logTag("CctTransportBackend");
        if (Log.isLoggable(logTag2, Log.INFO)) {
            Log.i(logTag2, String.format("Status Code: %d", code));
        }
        String contentType = conn.getHeaderField("Content-Type");
        WelbelixUtils.logDebug("CctTransportBackend", "Content-Type: %s", contentType);
        String contentEncoding = conn.getHeaderField("Content-Encoding");
        WelbelixUtils.logDebug("CctTransportBackend", "Content-Encoding: %s", contentEncoding);
        // No body is read for a redirect; the target is taken from the Location header.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            String location = conn.getHeaderField("Location");
            return new BackendResponse(responseCode, new URL(location), 0L);
        } else if (responseCode != 200) {
            return new BackendResponse(responseCode, null, 0L);
        } else {
            try (InputStream stream = conn.getInputStream();
                    InputStream body = "gzip".equals(conn.getHeaderField("Content-Encoding"))
                            ? new GZIPInputStream(stream)
                            : stream) {
                long nextRequestMillis = ResponseParser.parse(new BufferedReader(new InputStreamReader(body))).nextRequestMillis;
                return new BackendResponse(responseCode, null, nextRequestMillis);
            }
        }
    }

    @Override
    public void onMessage(Object ref) {
        // target is itself a ChannelHandler whose own target is the key event callback.
        ChannelHandler handler = (ChannelHandler) this.target;
        boolean handled = false;
        // A null message, or one without a boolean "handled", counts as not handled, so the
        // callback is still called exactly once.
        if (ref != null) {
            try {
                handled = ((JSONObject) ref).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        KeyEventCallback keyEventCallback = (KeyEventCallback) handler.target;
        keyEventCallback.handle(handled);
    }

    @Override
    public void onEvent(Object obj) {
        ((EventForwarder) this.target).deliver(obj);
    }

    @Override
    public void dispose(TaskResult snapshot) {
        // Kind 2 dispatches the intent, kind 3 cancels through TunnelState's handler, and any
        // other kind cancels a ScheduledFuture without interrupting a running task.
        switch (kind) {
            case 2:
                ReceiverHelper.dispatchIntent(((Intent) target));
                return;
            case 3:
                ((TunnelState) target).handler.cancel(null);
                return;
            default:
                ((ScheduledFuture) target).cancel(false);
        }
    }

    @Override
    public void handleCall(MatchResult call, ResultCallback result) {
        MainActivity activity = (MainActivity) this.target;
        String m = call.method;
        Object rawArguments = call.arguments;
        Map map;
        // Non-map arguments, including null, reach every handler as a null map.
        if (rawArguments instanceof Map) {
            map = (Map) rawArguments;
        } else {
            map = null;
        }
        try {
            // Synchronous handlers are tried in turn until one returns a value.
            // The first non-null reply wins, so a method known to two handlers is answered by the
            // earlier one.
            Object reply = IdentityProvider.getIdentity(activity.getApplicationContext(), m);
            if (reply == null) {
                reply = CommonUtils.rememberForm(m, map, activity.getApplicationContext());
            }
            if (reply == null) {
                reply = CommonUtils.getClockInfo(activity.getApplicationContext(), m);
            }
            if (reply == null) {
                reply = WelbelixUtils.handleSecureCommand(m, map, activity.getApplicationContext());
            }
            if (reply == null) {
                reply = LinkBridge.handleCall(m, map, activity);
            }
            // Failure to open the screen yields {"opened": false} rather than an error reply.
            if (reply == null && m.equals("clock.openDateSettings")) {
                boolean opened;
                try {
                    activity.startActivity(new Intent("android.settings.DATE_SETTINGS"));
                    opened = true;
                } catch (ActivityNotFoundException | SecurityException e) {
                    opened = false;
                }
                reply = Collections.singletonMap("opened", opened);
            }
            if (reply == null) {
                reply = NetworkMonitor.handleRequest(activity.getApplicationContext(), m);
            }
            if (reply == null) {
                reply = WelbelixUtils.collectEnvironment(activity.getApplicationContext(), m);
            }
            if (reply == null) {
                reply = WelbelixUtils.handleAutostart(m, map, activity);
            }
            if (reply == null) {
                reply = app.welbelix.util.WelbelixUtils.shareLogFiles(m, map, activity);
            }
            if (reply == null) {
                reply = WelbelixUtils.handlePoll(activity.getApplicationContext(), m);
            }
            // Only synchronous answers are sent here; the handlers below receive result and answer
            // it themselves, possibly later.
            if (reply != null) {
                result.success(reply);
                return;
            }
            if (app.welbelix.util.WelbelixUtils.pickImage(m, map, activity, result)) {
                return;
            }
            Context identityContext = activity.getApplicationContext();
            if (m.equals("identity.read")) {
                Object identity = IdentityProvider.cache;
                // A cached identity is answered at once; otherwise a daemon thread answers later,
                // so it cannot keep the process alive.
                if (identity == null) {
                    Thread thread = new Thread(new BackgroundTask(identityContext.getApplicationContext(), result, 1),
                            "corvane-identity");
                    thread.setDaemon(true);
                    thread.start();
                } else {
                    result.success(identity);
                }
                return;
            }
            Context networkContext = activity.getApplicationContext();
            // This call returns before the reply; the task on the network executor answers result.
            if (m.equals("net.reach")) {
                NetworkChecker.executor.execute(new BackgroundTask(networkContext.getApplicationContext(), result, 2));
                return;
            }
            Context updateContext = activity.getApplicationContext();
            // The update methods share one task type and run on the update executor, so they
            // are answered later.
            if (m.equals("updates.downloadStart") || m.equals("updates.downloadStatus")
                    || m.equals("updates.downloadCancel") || m.equals("updates.install")) {
                Context appContext = updateContext.getApplicationContext();
                Executor executor = UpdateHelper.executor;
                executor.execute(new app.work.BackgroundTask(m, appContext, map, result, 1));
                return;
            }
            if (AppsBridge.dispatch(m, map, activity.getApplicationContext(), result)) {
                return;
            }
            // No handler claimed the method.
            result.notImplemented();
        } catch (Throwable t) {
            result.error("platform_error", m + ": " + t.getClass().getSimpleName(), null);
        }
    }

    @Override
    public void onFailure(Exception exception) {
        PostingCallback postingCallback = (PostingCallback) target;
        // Only the exception's class name is logged before reporting failure with a null value.
        Log.w("CorvanePush",
                "\u0442\u043e\u043a\u0435\u043d \u043d\u0435 \u0432\u044b\u0434\u0430\u043d: " + exception.getClass().getSimpleName());
        postingCallback.invoke(null, "failed");
    }
}
