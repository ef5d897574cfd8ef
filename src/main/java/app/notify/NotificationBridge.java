/*
 * Connects a Dart-side method channel to Android notifications. onMethodCall handles the show,
 * cancel, permission-request, access-status and click-ready commands, and handleLaunchIntent turns
 * the extras of a tapped notification into a click event. A tap arrives through the intent that
 * notify.show attaches to each notification it posts, carrying its id and optional route. The
 * static fields hold the shared state: context sources, the event sink, one buffered click with
 * its timestamp, the clicksReady flag and one outstanding permission result.
 * createNotificationChannels must run before notify.show on Android 8.0+, because show reports
 * channel_missing when the channel does not exist.
 */
package app.notify;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import tuple.Pair;

import collections.MapBuilder;

import compat.NotificationBuilder;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import ru.welbelix.app.MainActivity;
import ru.welbelix.app.R;

import channel.ResultCallback;

import codec.MatchResult;

import messaging.MethodChannel;
import messaging.MethodCallHandler;
import androidx.core.app.NotificationManagerCompat;

/**
 * INSTANCE is the MethodCallHandler, and every field it reads is static and shared with the static
 * methods.
 */
public final class NotificationBridge implements MethodCallHandler {
    public static final NotificationBridge INSTANCE = new NotificationBridge();

    /**
     * Must equal the id built in NotificationChannels.createServiceChannel, since show and access
     * look the channel up by this string.
     */
    private static final String NOTIFY_CHANNEL_SERVICE = "service_v2";

    /**
     * Must equal the id built in NotificationChannels.createPromoChannel.
     */
    private static final String NOTIFY_CHANNEL_PROMO = "promo";

    /**
     * Private SharedPreferences file holding the asked flag and the id counter.
     */
    private static final String PREFS = "welbelix.notifications";

    /**
     * Committed as true just before the system permission dialog is requested. notify.access reads
     * its absence to allow the first request.
     */
    private static final String PREF_ASKED = "asked";

    /**
     * Next notification id to hand out, cycling through 1..ID_MAX.
     */
    private static final String PREF_NEXT_ID = "nextId";

    /**
     * Request code passed with the POST_NOTIFICATIONS permission request.
     */
    private static final int REQUEST_POST_NOTIFICATIONS = 37122;

    /**
     * Written by notify.show into the tap intent, and read and removed by handleLaunchIntent.
     */
    private static final String EXTRA_ID = "ru.welbelix.notify.id";

    private static final String EXTRA_ROUTE = "ru.welbelix.notify.route";

    /**
     * After ID_MAX the counter wraps to 1, so ids stay positive. handleLaunchIntent depends on
     * this to tell notification taps (id > 0) from other launches.
     */
    private static final int ID_MAX = 1_000_000;

    /**
     * Fallback for onMethodCall when mainActivity is null or has no application context.
     */
    public static Context appContext;

    /**
     * The single buffered click map. A newer click replaces an older undelivered one.
     */
    public static Object pendingClick;

    /**
     * elapsedRealtime at the moment pendingClick was stored, used for the age check in
     * notify.clicksReady.
     */
    public static long pendingClickTime;

    /**
     * Becomes true on notify.clicksReady. After that, clicks go straight to eventSink.
     */
    public static boolean clicksReady;

    public static MainActivity mainActivity;

    public static MethodChannel eventSink;

    /**
     * The one outstanding requestPermission result. A second request answers the earlier one with
     * false before replacing it.
     */
    public static ResultCallback pendingResult;

    /**
     * The id is -1 when the extra or the intent is missing, and such launches are ignored. Both
     * extras are removed so that handling the same intent again finds no id and returns without
     * firing a second click.
     */
    public static void handleLaunchIntent(final Intent intent) {
        final int id = intent != null ? intent.getIntExtra(EXTRA_ID, -1) : -1;
        if (id <= 0) return;
        final String route = intent.getStringExtra(EXTRA_ROUTE);
        intent.removeExtra(EXTRA_ID);
        intent.removeExtra(EXTRA_ROUTE);
        // route is null when show had an empty route, because show only adds that extra when the
        // route is non-empty.
        final Map<String, Object> click = MapBuilder.mapOf(
                new Pair<String, Object>("id", id),
                new Pair<String, Object>("route", route));
        // eventSink is read once into a local so that the check and the call use the same
        // reference.
        final MethodChannel sink = eventSink;
        if (clicksReady && sink != null) {
            sink.invokeMethod("notify.click", click, null);
            return;
        }
        // Kept until the Dart side reports "notify.clicksReady".
        pendingClick = click;
        // elapsedRealtime is monotonic, so changes to the wall clock cannot distort the two-minute
        // age check.
        pendingClickTime = SystemClock.elapsedRealtime();
    }

    /**
     * Does nothing below Android 8.0, where channels do not exist. Any throw is swallowed. A
     * failure while building the service channel also skips the promo channel, while a failure
     * deleting the legacy channel has its own catch so the promo channel is still created.
     */
    public static void createNotificationChannels(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final NotificationManager manager = context.getSystemService(
                NotificationManager.class);
        if (manager == null) return;
        try {
            NotificationChannels.ensureNotificationsSupported();
            final NotificationChannel service = NotificationChannels.createServiceChannel();
            NotificationChannels.setSupportDescription(service);
            NotificationChannels.enableVibration(service);
            // Sound and vibration are set before createNotificationChannel because the system
            // keeps a channel's behavior settings once the channel exists.
            final Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            service.setSound(sound, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
            manager.createNotificationChannel(service);

            try {
                NotificationChannels.deleteLegacyServiceChannel(manager);
            } catch (final Throwable ignored) {
            }

            NotificationChannels.ensureNotificationsSupported();
            final NotificationChannel promo = NotificationChannels.createPromoChannel();
            NotificationChannels.setPromoDescription(promo);
            manager.createNotificationChannel(promo);
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Below Android 13 there is no runtime notification permission, so this returns true. It does
     * not cover the user's app-wide switch, which show checks separately.
     */
    public static boolean canPostNotifications(final Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onMethodCall(final MatchResult call, final ResultCallback result) {
        final String method = call.method;
        if (method.equals("notify.clicksReady")) {
            clicksReady = true;
            final Object click = pendingClick;
            Object out = null;
            if (click != null) {
                // The click is cleared whether or not it is returned, so it is delivered at most
                // once. Example: a click stored 90000 ms earlier is returned, one stored 120001 ms
                // earlier yields null, and a negative age also yields null.
                long ageMs = SystemClock.elapsedRealtime() - pendingClickTime;
                pendingClick = null;
                pendingClickTime = 0L;
                // Clicks older than two minutes are dropped.
                if (0L <= ageMs && ageMs < 120001L) {
                    out = click;
                }
            }
            result.success(out);
            return;
        }
        Context context = mainActivity != null
                ? mainActivity.getApplicationContext()
                : null;
        if (context == null) {
            context = appContext;
        }
        if (context == null) {
            result.error("no_context", "контекста приложения нет", null);
            return;
        }
        switch (method) {
            // Missing title, body and route become empty strings, an empty tag or publicTitle
            // becomes null, and a non-numeric timeoutAfterMs becomes 0. Any channel other than
            // "promo", including null, posts to the service channel.
            case "notify.show": {
                final String channel = (String) call.argument("channel");
                final boolean promo = channel != null && channel.equals("promo");
                String title = (String) call.argument("title");
                if (title == null) title = "";
                String body = (String) call.argument("body");
                if (body == null) body = "";
                String route = (String) call.argument("route");
                if (route == null) route = "";
                String tag = (String) call.argument("tag");
                if (tag != null && tag.length() <= 0) tag = null;
                String pub = (String) call.argument("publicTitle");
                if (pub != null && pub.length() <= 0) pub = null;
                final Object t = call.argument("timeoutAfterMs");
                final long timeout = t instanceof Number ? ((Number) t).longValue() : 0L;
                final SharedPreferences prefs = context.getSharedPreferences(PREFS,
                        Context.MODE_PRIVATE);
                // The stored value is clamped into 1..ID_MAX, and its successor is committed
                // synchronously before posting, so an id is used up even when posting is refused.
                // Example: stored 1000000 gives id 1000000 and stores 1; stored 0 gives id 1 and
                // stores 2.
                final int id = RangesKt.coerceIn(prefs.getInt(PREF_NEXT_ID, 1), 1, ID_MAX);
                prefs.edit()
                        .putInt(PREF_NEXT_ID, id >= ID_MAX ? 1 : id + 1)
                        .commit();
                // Checks run in order: permission, the app-wide switch, then the target channel on
                // Android 8.0+. The first failing check sets the reason, and null means posting
                // may proceed.
                String reason;
                if (!canPostNotifications(context)) {
                    reason = "permission_denied";
                } else if (!NotificationManagerCompat.from(context)
                        .areNotificationsEnabled()) {
                    reason = "notifications_disabled";
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final NotificationManager manager = context.getSystemService(
                            NotificationManager.class);
                    if (manager != null) {
                        final NotificationChannel c = manager.getNotificationChannel(
                                promo ? NOTIFY_CHANNEL_PROMO : NOTIFY_CHANNEL_SERVICE);
                        if (c == null) {
                            reason = "channel_missing";
                        } else {
                            reason = c.getImportance() == NotificationManager.IMPORTANCE_NONE
                                    ? "channel_blocked" : null;
                        }
                    } else {
                        reason = "channel_missing";
                    }
                } else {
                    reason = null;
                }
                Map<String, Object> out;
                if (reason != null) {
                    out = MapBuilder.mapOf(
                            new Pair<>("posted", false),
                            new Pair<String, Object>("id", id),
                            new Pair<>("reason", reason));
                } else {
                    try {
                        // NEW_TASK allows the start from a non-activity context. SINGLE_TOP lets a
                        // MainActivity already on top receive the intent instead of a new instance
                        // being created.
                        final Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra(EXTRA_ID, id);
                        if (route.length() > 0) intent.putExtra(EXTRA_ROUTE, route);
                        // Android 12 and later require an explicit mutability flag on a
                        // PendingIntent.
                        final int flags = PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_IMMUTABLE
                                : 0);
                        final NotificationBuilder builder = new NotificationBuilder(
                                context,
                                promo ? NOTIFY_CHANNEL_PROMO : NOTIFY_CHANNEL_SERVICE);
                        builder.contentTitle = NotificationBuilder.textOf(title);
                        builder.contentText = NotificationBuilder.textOf(body);
                        // Priority and defaults apply only before Android 8.0, after which the
                        // channel settings rule.
                        builder.priority = Notification.PRIORITY_HIGH;
                        builder.notification.defaults =
                                Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                        builder.category = Notification.CATEGORY_MESSAGE;
                        builder.notification.icon = R.drawable.ic_stat_welbelix;
                        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                        // Using the id as the request code keeps each notification's PendingIntent
                        // distinct. Extras do not count toward PendingIntent equality, so with
                        // FLAG_UPDATE_CURRENT a shared code would overwrite the id and route of
                        // earlier notifications.
                        builder.contentIntent = PendingIntent.getActivity(context, id, intent, flags);
                        // With VISIBILITY_PRIVATE, a secure lock screen shows this public version,
                        // holding only the public title, in place of the real content.
                        if (pub != null) {
                            final NotificationBuilder vb = new NotificationBuilder(
                                    context,
                                    promo ? NOTIFY_CHANNEL_PROMO : NOTIFY_CHANNEL_SERVICE);
                            vb.contentTitle = NotificationBuilder.textOf(pub);
                            vb.notification.icon = R.drawable.ic_stat_welbelix;
                            vb.category = Notification.CATEGORY_MESSAGE;
                            final Notification pubN = vb.build();
                            builder.visibility = Notification.VISIBILITY_PRIVATE;
                            builder.publicVersion = pubN;
                        }
                        // Zero or negative means no timeout, so the notification stays until it is
                        // dismissed or cancelled.
                        if (timeout > 0L) {
                            builder.timeoutAfter = timeout;
                        }
                        final NotificationManagerCompat manager = NotificationManagerCompat.from(
                                context);
                        // Every tagged notification uses id 1, so a new one with the same tag
                        // replaces the previous one. Untagged notifications use the unique counter
                        // id, and the returned id is the counter value in both cases.
                        if (tag != null) {
                            manager.notify(tag, 1, builder.build());
                        } else {
                            manager.notify(null, id, builder.build());
                        }
                        out = MapBuilder.mapOf(
                                new Pair<>("posted", true),
                                new Pair<String, Object>("id", id),
                                new Pair<>("reason", null));
                    } catch (final Throwable error) {
                        // The reason is the exception's simple class name, for example
                        // "SecurityException".
                        out = MapBuilder.mapOf(
                                new Pair<>("posted", false),
                                new Pair<String, Object>("id", id),
                                new Pair<>("reason", error.getClass().getSimpleName()));
                    }
                }
                result.success(out);
                return;
            }
            case "notify.cancel": {
                // Cancels every active notification whose tag equals the argument and returns how
                // many were cancelled. A missing or empty tag cancels nothing and returns 0.
                String tag = (String) call.argument("tag");
                if (tag == null) tag = "";
                int removed = 0;
                if (tag.length() != 0) {
                    final NotificationManager manager = context.getSystemService(
                            NotificationManager.class);
                    if (manager != null) {
                        try {
                            // If listing or cancelling throws, the catch falls through and the
                            // result is the count reached before the failure.
                            final StatusBarNotification[] active = manager.getActiveNotifications();
                            for (final StatusBarNotification entry: active) {
                                if (Intrinsics.areEqual(entry.getTag(), tag)) {
                                    manager.cancel(entry.getTag(), entry.getId());
                                    removed += 1;
                                }
                            }
                            result.success(removed);
                            return;
                        } catch (final Throwable ignored) {
                        }
                        // Listing failed: cancel the fixed id used for tagged notifications.
                        try {
                            manager.cancel(tag, 1);
                        } catch (final Throwable ignored) {
                        }
                    }
                }
                result.success(removed);
                return;
            }
            // Returns false without an activity, true when permission is already granted, and
            // false below Android 13. Otherwise the result is held in pendingResult and the system
            // request starts, so no answer is sent from this method.
            case "notify.requestPermission": {
                if (mainActivity == null) {
                    result.success(false);
                    return;
                }
                final Context ctx = mainActivity.getApplicationContext();
                if (canPostNotifications(ctx)) {
                    result.success(true);
                    return;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    result.success(false);
                    return;
                }
                if (pendingResult != null) {
                    pendingResult.success(false);
                }
                pendingResult = result;
                try {
                    // The flag is committed before the dialog appears, so notify.access sees that
                    // a request has been made.
                    mainActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(PREF_ASKED, true)
                            .commit();
                    mainActivity.requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQUEST_POST_NOTIFICATIONS);
                } catch (final Throwable error) {
                    // Clearing pendingResult stops a later request from answering this result a
                    // second time, since it was already answered with false.
                    pendingResult = null;
                    result.success(false);
                }
                return;
            }
            case "notify.access": {
                // Without a manager, which is always the case below Android 8.0, both channels
                // count as not blocked. A channel that does not exist also counts as not blocked.
                final NotificationManager manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? context.getSystemService(
                        NotificationManager.class)
                        : null;
                boolean serviceBlocked;
                if (manager != null) {
                    final NotificationChannel c = manager.getNotificationChannel(
                            NOTIFY_CHANNEL_SERVICE);
                    serviceBlocked = false;
                    if (c != null) {
                        if (c.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                            serviceBlocked = true;
                        }
                    }
                } else {
                    serviceBlocked = false;
                }
                boolean promoBlocked;
                if (manager != null) {
                    final NotificationChannel c = manager.getNotificationChannel(
                            NOTIFY_CHANNEL_PROMO);
                    promoBlocked = false;
                    if (c != null) {
                        if (c.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                            promoBlocked = true;
                        }
                    }
                } else {
                    promoBlocked = false;
                }
                boolean canAsk = false;
                // canAsk is true on Android 13+ with an activity when permission is not granted
                // and either the system wants a rationale shown or no request was ever made.
                // Example: on the first run the asked flag is false, so canAsk is true.
                if (mainActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    final Context ctx = mainActivity.getApplicationContext();
                    if (!canPostNotifications(ctx)
                            && (mainActivity.shouldShowRequestPermissionRationale(
                            Manifest.permission.POST_NOTIFICATIONS)
                            || !mainActivity.getSharedPreferences(PREFS,
                            Context.MODE_PRIVATE).getBoolean(PREF_ASKED, false))) {
                        canAsk = true;
                    }
                }
                // granted and enabled use the resolved context, which may be appContext, unlike
                // canAsk, which needs the activity.
                final Map<String, Object> out = MapBuilder.mapOf(
                        new Pair<>("granted", canPostNotifications(context)),
                        new Pair<>("enabled", NotificationManagerCompat.from(context)
                                .areNotificationsEnabled()),
                        new Pair<>("serviceBlocked", serviceBlocked),
                        new Pair<>("promoBlocked", promoBlocked),
                        new Pair<>("canAsk", canAsk));
                result.success(out);
                return;
            }
            // Any unlisted method name is reported to the Dart side as not implemented.
            default:
                result.notImplemented();
        }
    }
}
