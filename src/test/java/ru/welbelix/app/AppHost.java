/*
 * Drives the app under Robolectric from a line-based script: run() reads each command, fills in
 * placeholders and dispatches to launching, Dart calls, intents, broadcasts, results and waits,
 * and hands any other line to the platform, VPN and background hosts. Time moves only through
 * pump(), which sleeps in steps of at most 20 ms, idles the main looper by the same amount, and
 * starts or stops the services the app asked for. Each reply and event goes through print(), which
 * writes one JSON line both to stdout and to the text run() returns. A reply that is still pending
 * waits in late until a later events or result command prints it.
 */
package ru.welbelix.app;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import messaging.DartReply;
import messaging.Messenger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: Android starting MainActivity, the services the app starts and the
 * work it enqueues, answering activity results and permission requests; and the Dart UI's part through the
 * Flutter stand-in's messenger. Each command of a script ({@link #run}) prints one JSON line per reply and event.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> activity;
    /**
     * Started services keyed by class name; startIds holds the latest start id given to each,
     * counted from 1 by startService.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> startIds = new HashMap<>();
    /**
     * Replies printed while still pending; printLate() prints each one again once it is answered.
     */
    private final List<DartReply> late = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();
    /**
     * The shadow keeps returning the last permission request even after it is answered, so the
     * answered one is remembered and compared by identity.
     */
    private ShadowActivity.PermissionsRequest answeredPermissions;

    public AppHost() {
        HostKeyStore.install();
        app.getApplicationInfo().processName = app.getPackageName(); // as Android's package parser does (WorkManager checks it)
        WorkManagerImpl current = WorkManagerImpl.getInstance();
        // The existing WorkManager is kept only when it was made for this Application; otherwise a
        // new one with the default Configuration becomes the delegate.
        if (current == null || current.getApplicationContext() != app) {
            // On a device androidx.startup's provider does this at process start; each test is a new process, so the
            // WorkManager of an earlier one (its Application, database and work) stops and goes.
            if (current != null) current.cancelAllWork();
            WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, new Configuration.Builder().build()));
        }
    }

    /** Launches MainActivity with the given intent (null: the launcher's MAIN intent). */
    public MainActivity launch(Intent intent) {
        // With no intent, the launcher's MAIN intent is used.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // The component is always MainActivity, whatever action the intent carries.
        intent.setComponent(new ComponentName(app, MainActivity.class));
        // Robolectric's setup() takes the activity through create, start and resume; pump(0) then
        // runs one looper and service pass, because pump's loop always runs at least once.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        pump(0);
        return activity.get();
    }

    public MainActivity activity() {
        // The first use launches MainActivity, so commands can run before an explicit launch.
        return activity != null ? activity.get() : launch(null);
    }

    public Messenger messenger() {
        return activity().getFlutterEngine().executor.messenger;
    }

    /** Dart calls a method; waits (pumping the app) up to 10 s for the reply, or until it waits on the system's answer. */
    public DartReply call(String channel, String method, Object args) {
        // Read before the call: if a request was already pending, the loop is not stopped by it.
        // Otherwise the wait ends as soon as the call makes the app start an activity for a result
        // or ask for permissions, because no reply can come until result() answers that request.
        boolean awaited = awaitingAnswer();
        DartReply reply = messenger().invokeFromDart(channel, method, args);
        // A wall-clock limit: after 10 s the reply is returned unanswered, and run() keeps it in
        // late.
        long end = System.currentTimeMillis() + 10_000;
        while (!reply.isAnswered() && System.currentTimeMillis() < end && (awaited || !awaitingAnswer())) {
            pump(20);
        }
        return reply;
    }

    /** An activity result or permission request of the activity that `result` has not answered yet. */
    private boolean awaitingAnswer() {
        ShadowActivity shadow = shadowOf((Activity) activity());
        ShadowActivity.PermissionsRequest permissions = shadow.getLastRequestedPermission();
        // The && binds tighter than ||: pending means an activity started for a result that has
        // not been taken yet, or a permission request other than the one already answered.
        return shadow.peekNextStartedActivityForResult() != null || permissions != null && permissions != answeredPermissions;
    }

    /** Lets real time pass: the main looper (and its clock), started services and work keep running. */
    public void pump(long ms) {
        // With ms = 50 the steps come out at about 20, 20 and 10 ms; each sleep is matched by
        // idling the looper for the same span, so its clock keeps pace with real time.
        long end = System.currentTimeMillis() + ms;
        do {
            // The clamp stops a negative step once the clock has passed end; a step of 0 skips the
            // sleep but still idles the looper and handles services.
            long step = Math.max(0, Math.min(20, end - System.currentTimeMillis()));
            if (step > 0) {
                try {
                    Thread.sleep(step);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again and pump returns early, so the caller can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            startServices();
        } while (System.currentTimeMillis() < end);
    }

    private void startServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent started;
        // Drains every startService request the app made since the last pass.
        while ((started = shadowApp.getNextStartedService()) != null) {
            startService(started.getComponent().getClassName(), started);
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            org.robolectric.shadows.ShadowService shadow = shadowOf(entry.getValue().get());
            // 0 when the service was never started here.
            int last = startIds.getOrDefault(entry.getKey(), 0);
            // Android stops a service on stopSelf() or stopSelf(id)/stopSelfResult(id) with the latest start id only.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfResultId() == last || shadow.getStopSelfId() == last
                    || shadow.getStopSelfResultId() == 0 && shadow.getStopSelfId() == 0)) {
                // The entry is removed but its startIds count is not, so a service started again
                // gets a new instance and its ids carry on from the old count.
                entry.getValue().destroy();
                it.remove();
            }
        }
        Intent stopped;
        while ((stopped = shadowApp.getNextStoppedService()) != null) {
            // A stop for a service never started here gives null and is ignored.
            ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** Android (creating it when needed) starts the service with this intent, or restarts it sticky when intent is null. */
    @SuppressWarnings("unchecked")
    public void startService(String name, Intent started) {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // create() runs onCreate only when the service is built; later starts reuse the
                // controller.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
            } catch (ClassNotFoundException e) {
                // A name that is not on the classpath is a script error and stops the run.
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        // The first start of a name gives id 1, the next 2, and so on.
        int id = startIds.merge(name, 1, Integer::sum);
        if (started == null) {
            // With no intent, onStartCommand is called directly with null; flags are 0 in both
            // branches.
            controller.get().onStartCommand(null, 0, id);
        } else {
            controller.withIntent(started).startCommand(0, id);
        }
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Null when the service is not running.
        return controller == null ? null : controller.get();
    }

    /** Answers the pending startActivityForResult or permission request with this request code. */
    public void result(int requestCode, boolean ok, Uri data) {
        ShadowActivity shadow = shadowOf((Activity) activity());
        ShadowActivity.PermissionsRequest permissions = shadow.getLastRequestedPermission();
        // The permission branch is taken only when the latest permission request is still
        // unanswered and has this code; anything else is looked up among activities started for a
        // result.
        if (permissions != null && permissions != answeredPermissions && permissions.requestCode == requestCode) {
            answeredPermissions = permissions;
            int[] grants = new int[permissions.requestedPermissions.length];
            for (int i = 0; i < grants.length; i++) {
                // Every requested permission gets the same outcome; on ok the permissions are also
                // granted to the app, so later permission checks pass.
                grants[i] = ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (ok) {
                    shadowOf(app).grantPermissions(permissions.requestedPermissions[i]);
                }
            }
            // As the system answers: through dispatchActivityResult, which also ends the activity's current request.
            shadow.internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK,
                    new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants));
        } else {
            ShadowActivity.IntentForResult request;
            // Entries are consumed until one matches, so earlier requests with other codes are
            // dropped: with pending codes 5 and 7, answering 7 also discards 5.
            while ((request = shadow.getNextStartedActivityForResult()) != null) {
                if (request.requestCode == requestCode) {
                    break;
                }
            }
            if (request == null) {
                // An empty queue, or no entry with this code, is a script error.
                throw new IllegalStateException("no pending request " + requestCode);
            }
            // A cancelled result still carries the URI when one was given.
            shadow.receiveResult(request.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    data == null ? null : new Intent().setData(data));
        }
        // Lets the activity's result callbacks run before the next command.
        pump(0);
    }

    // ---- the script: one command a line (README, "Start")

    public String run(String script) throws Exception {
        for (String line : script.split("\n")) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // UpdateServer.url is called only when the line names the server; ${files} becomes the
            // app's files directory.
            if (line.contains("${server}")) line = line.replace("${server}", UpdateServer.url(app)); // the update server
            line = line.replace("${files}", app.getFilesDir().getPath());
            // At most four words: the last keeps the rest of the line with its spaces, so JSON
            // arguments stay whole. "call ch m {"a": 1}" gives words[3] = {"a": 1}.
            String[] words = line.split("\\s+", 4);
            switch (words[0]) {
                case "launch": {
                    if (activity != null) {
                        // The old activity goes through pause, stop and destroy before the new one
                        // is built.
                        activity.pause().stop().destroy(); // the activity it replaces goes first
                    }
                    activity = null;
                    launch(intent(words, 1));
                    print(event("launched", MainActivity.class.getName()));
                    break;
                }
                case "call": {
                    String[] parts = line.split("\\s+", 4);
                    // The argument text goes through PlatformHost.files before being parsed as
                    // JSON.
                    DartReply reply = call(parts[1], parts[2], parts.length > 3 ? parse(PlatformHost.files(app, parts[3])) : null);
                    print(reply.toMap());
                    // A pending reply is printed now and printed again once answered.
                    if (!reply.isAnswered()) {
                        late.add(reply);
                    }
                    break;
                }
                case "events":
                    // Runs the app once, prints the replies answered since, then every message
                    // waiting in the messenger's outbox.
                    pump(0);
                    printLate();
                    for (Map<String, Object> entry : messenger().drainOutbox()) {
                        print(entry);
                    }
                    break;
                case "intent":
                    activity();
                    // Delivers the intent to the running activity instead of launching a new one.
                    activity.newIntent(intent(words, 1));
                    pump(0);
                    break;
                case "broadcast": {
                    Intent intent = new Intent(words[1]);
                    // Split into three so the JSON extras keep their spaces.
                    putExtras(intent, words.length > 2 ? line.split("\\s+", 3)[2] : null);
                    // Limits delivery to the app's own receivers.
                    intent.setPackage(app.getPackageName());
                    app.sendBroadcast(intent);
                    pump(0);
                    break;
                }
                case "result":
                    // Only the word "ok" counts as success; the fourth word, when present, becomes
                    // the result's data URI.
                    result(Integer.parseInt(words[1]), "ok".equals(words[2]), words.length > 3 ? Uri.parse(PlatformHost.files(app, words[3])) : null);
                    printLate();
                    break;
                case "install":
                    // words[2] and words[3] are passed only when both exist; with exactly three
                    // words, words[2] is dropped and both arguments are null.
                    HostPackages.install(app, words[1], words.length > 3 ? words[2] : null, words.length > 3 ? words[3] : null);
                    break;
                case "installer": // the system answers the committed install session with this status
                    ShadowInstallSession.answer(app, Integer.parseInt(words[1]));
                    pump(0);
                    break;
                case "notifications": // what the status bar shows
                    // One event per active notification: its id and title.
                    for (android.service.notification.StatusBarNotification n : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getActiveNotifications())
                        print(event("notification", n.getId() + " " + n.getNotification().extras.get(android.app.Notification.EXTRA_TITLE)));
                    break;
                case "wait":
                    pump(Long.parseLong(words[1]));
                    break;
                default:
                    // the system's part: for the platform channel (PlatformHost), for the VPN ("system ...", VpnHost),
                    // around the background jobs and the headless engine's Dart side (BackgroundHost)
                    if (!PlatformHost.command(this, line) && !VpnHost.command(this, line) && !BackgroundHost.command(this, line)) {
                        throw new IllegalArgumentException("unknown command: " + line);
                    }
                    pump(0);
            }
        }
        // Every printed line, each ending in a newline.
        return out.toString();
    }

    /** Replies that were still pending when printed, once they are answered. */
    private void printLate() {
        // Answered replies are printed and removed in the order they were added; unanswered ones
        // stay.
        for (Iterator<DartReply> it = late.iterator(); it.hasNext(); ) {
            DartReply reply = it.next();
            if (reply.isAnswered()) {
                it.remove();
                print(reply.toMap());
            }
        }
    }

    /** words[from] = action, then [data] [json-extras]. */
    private static Intent intent(String[] words, int from) throws Exception {
        // No action word gives null, which launch turns into the launcher intent.
        if (words.length <= from) {
            return null;
        }
        Intent intent = new Intent(words[from]);
        // The words after the action are joined with single spaces; the last word already holds
        // the rest of the line as typed.
        String rest = words.length > from + 1 ? String.join(" ", java.util.Arrays.copyOfRange(words, from + 1, words.length)) : null;
        // Text starting with { is extras only; otherwise its first token is the data URI and
        // anything after it is the extras.
        if (rest != null && !rest.startsWith("{")) {
            String[] dataAndExtras = rest.split("\\s+", 2);
            intent.setData(Uri.parse(dataAndExtras[0]));
            rest = dataAndExtras.length > 1 ? dataAndExtras[1] : null;
        }
        putExtras(intent, rest);
        return intent;
    }

    private static void putExtras(Intent intent, String json) throws Exception {
        if (json == null) {
            return;
        }
        Bundle extras = new Bundle();
        // The JSON has to be an object; anything else fails this cast.
        Map<?, ?> map = (Map<?, ?>) parse(json);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = (String) e.getKey();
            Object v = e.getValue();
            // Integer and Long come from parse(); other values, such as a double like 1.5, go in
            // as strings, and nested maps or lists as JSON text.
            if (v instanceof Boolean) {
                extras.putBoolean(key, (Boolean) v);
            } else if (v instanceof Integer) {
                extras.putInt(key, (Integer) v);
            } else if (v instanceof Long) {
                extras.putLong(key, (Long) v);
            } else if (v == null) {
                // A JSON null is stored as a null String extra.
                extras.putString(key, null);
            } else {
                extras.putString(key, v instanceof Map || v instanceof List ? toJson(v).toString() : v.toString());
            }
        }
        intent.putExtras(extras);
    }

    private static Map<String, Object> event(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    void print(Map<String, Object> map) {
        // One compact JSON line, to stdout and to the buffer run() returns.
        String line = toJson(map).toString();
        System.out.println(line);
        out.append(line).append('\n');
    }

    /** JSON text to the values Flutter's standard codec hands the app (Integer when it fits, else Long). */
    public static Object parse(String json) throws Exception {
        // Turns the first JSON value of the text into maps, lists and plain values.
        return fromJson(new JSONTokener(json).nextValue());
    }

    private static Object fromJson(Object v) throws Exception {
        if (v instanceof JSONObject) {
            // A HashMap, so the object's key order is not kept.
            Map<String, Object> map = new HashMap<>();
            JSONObject o = (JSONObject) v;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, fromJson(o.get(k)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                list.add(fromJson(a.get(i)));
            }
            return list;
        }
        if (v == JSONObject.NULL) {
            // JSONObject.NULL becomes a Java null.
            return null;
        }
        // A Long that fits in an int is narrowed: 5 becomes Integer 5, while 5000000000 stays
        // Long.
        if (v instanceof Long && (Long) v == ((Long) v).intValue()) {
            return ((Long) v).intValue();
        }
        // Integers, doubles, strings and booleans pass through unchanged.
        return v;
    }

    public static Object toJson(Object v) {
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                try {
                    // Keys go through String.valueOf, so a null key becomes "null"; a value
                    // JSONObject refuses leaves its key out.
                    o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
                } catch (Exception ignored) {
                    // JSONObject refuses only NaN and infinities.
                }
            }
            return o;
        }
        if (v instanceof Iterable) {
            JSONArray a = new JSONArray();
            for (Object item : (Iterable<?>) v) {
                a.put(toJson(item));
            }
            return a;
        }
        if (v instanceof byte[]) {
            // Bytes become Base64 text with no line breaks.
            return Base64.encodeToString((byte[]) v, Base64.NO_WRAP);
        }
        if (v instanceof Object[]) {
            // Object arrays are turned into lists; primitive arrays other than byte[] fall through
            // to String.valueOf.
            return toJson(java.util.Arrays.asList((Object[]) v));
        }
        // Null becomes JSONObject.NULL; numbers, booleans and strings stay as they are; anything
        // else is written as its toString().
        return v == null ? JSONObject.NULL : v instanceof Number || v instanceof Boolean || v instanceof String ? v : String.valueOf(v);
    }
}
