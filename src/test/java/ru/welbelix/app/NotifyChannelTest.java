/*
 * Tests the welbelix/notify channel through MainActivity: permission requests answered from
 * activity results, the access report, posting and cancelling notifications with their ids,
 * channels and tags, and taps sent to Dart as notify.click. NotificationBridge keeps the kept tap,
 * the clicks-ready flag and the pending permission result in statics, so setUp resets them before
 * building a new AppHost. tearDown destroys any activity a test left up. A tap reaches Dart in one
 * of two ways: pushed as notify.click once clicksReady was called, or kept and returned once by
 * notify.clicksReady when the tap launched the app first.
 */
package ru.welbelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.notify.NotificationBridge;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import messaging.DartReply;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** welbelix/notify through MainActivity's registration: permission, access, show/cancel and taps. */
@RunWith(RobolectricTestRunner.class)
public class NotifyChannelTest {
    private static final String CHANNEL = "welbelix/notify";
    private AppHost host;

    @Before
    public void setUp() {
        // NotificationBridge keeps its state in statics, which outlive a test.
        NotificationBridge.pendingClick = null;
        NotificationBridge.clicksReady = false;
        NotificationBridge.pendingResult = null;
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // One test destroys the activity itself and sets the field to null; this check stops a
        // second destroy.
        if (host.activity != null) {
            host.activity.pause().stop().destroy();
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(NotificationManager.class));
    }

    private Map<?, ?> show(Map<String, Object> args) {
        // A refused post still counts as success: it answers posted false with a reason.
        DartReply reply = host.call(CHANNEL, "notify.show", args);
        assertEquals("success", reply.kind);
        return (Map<?, ?>) reply.result;
    }

    private void grant() {
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void requestPermissionAnswersTheSystemsAnswerOneRequestAfterAnother() {
        host.activity();
        // The reply returns unanswered; it is answered only when the activity result arrives.
        DartReply denied = host.messenger().invokeFromDart(CHANNEL, "notify.requestPermission", null);
        assertFalse(denied.isAnswered());
        // Delivers a denied result under the request code these tests use for permission results.
        host.result(37122, false, null);
        assertEquals(false, denied.result);
        // The first request is over, so the second one reaches the system too (not answered false at once).
        DartReply granted = host.messenger().invokeFromDart(CHANNEL, "notify.requestPermission", null);
        assertFalse(granted.isAnswered());
        host.result(37122, true, null);
        assertEquals(true, granted.result);
    }

    @Test
    public void requestPermissionStillOpenWhenTheActivityIsDestroyedAnswersFalse() {
        host.activity();
        // The request is still waiting when the activity is destroyed; the destroy answers it with
        // success and false.
        DartReply reply = host.messenger().invokeFromDart(CHANNEL, "notify.requestPermission", null);
        host.activity.pause().stop().destroy();
        host.activity = null;
        assertEquals("success", reply.kind);
        assertEquals(false, reply.result);
    }

    @Test
    public void accessTellsWhetherNotificationsMayBeShownAndWhetherToAsk() {
        Map<?, ?> before = (Map<?, ?>) host.call(CHANNEL, "notify.access", null).result;
        // Before any grant the permission is missing and the app may still ask.
        assertEquals(false, before.get("granted"));
        assertEquals(true, before.get("canAsk"));
        grant();
        Map<?, ?> after = (Map<?, ?>) host.call(CHANNEL, "notify.access", null).result;
        assertEquals(true, after.get("granted"));
        assertEquals(true, after.get("enabled"));
        // Once granted there is nothing left to ask for, so canAsk turns false.
        assertEquals(false, after.get("canAsk"));
    }

    @Test
    public void accessAfterADeniedRequestNoLongerOffersToAsk() {
        host.activity();
        DartReply denied = host.messenger().invokeFromDart(CHANNEL, "notify.requestPermission", null);
        host.result(37122, false, null);
        assertEquals(false, denied.result);
        Map<?, ?> access = (Map<?, ?>) host.call(CHANNEL, "notify.access", null).result;
        assertEquals(false, access.get("granted"));
        // After a denied request canAsk is false too, even though the permission is still missing.
        assertEquals(false, access.get("canAsk"));
    }

    @Test
    public void notificationIdsRunUpToAMillionThenWrapToOne() {
        host.activity();
        grant();
        // Sets the stored counter to 1,000,000: the first post gets that id and the next wraps
        // round to 1, and both notifications are still shown.
        host.app.getSharedPreferences("welbelix.notifications", 0).edit().putInt("nextId", 1_000_000).commit();
        assertEquals(1_000_000, show(Map.of("title", "t")).get("id"));
        assertEquals(1, show(Map.of("title", "t")).get("id"));
        assertEquals(2, notifications().size());
    }

    @Test
    public void showPostsOnTheAppsChannelAndCancelRemovesIt() {
        host.activity();
        grant();
        Map<?, ?> posted = show(Map.of("title", "Welbelix", "body", "Connected", "route", "/status"));
        assertEquals(true, posted.get("posted"));
        int id = (Integer) posted.get("id");
        Notification n = notifications().getNotification(null, id);
        assertNotNull(n);
        // A post with no channel argument goes to service_v2.
        assertEquals("service_v2", n.getChannelId());
        assertEquals("Welbelix", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Connected", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent opens MainActivity and carries the id and route as extras, which is how a
        // later tap is recognised.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(id, tap.getIntExtra("ru.welbelix.notify.id", -1));
        assertEquals("/status", tap.getStringExtra("ru.welbelix.notify.route"));

        // A tagged post goes to the named channel and is stored under its tag; the lookup below
        // finds it under tag offer and id 1.
        Map<?, ?> tagged = show(Map.of("channel", "promo", "title", "Offer", "body", "b", "tag", "offer"));
        assertEquals(true, tagged.get("posted"));
        assertEquals("promo", notifications().getNotification("offer", 1).getChannelId());
        // Cancelling by tag answers how many were removed and leaves the untagged notification in
        // place.
        assertEquals(1, host.call(CHANNEL, "notify.cancel", Map.of("tag", "offer")).result);
        assertNull(notifications().getNotification("offer", 1));
        assertNotNull(notifications().getNotification(null, id));
    }

    @Test
    public void showIsRefusedWithoutThePermissionOrOnABlockedChannel() {
        host.activity();
        // Without the permission the post is refused with permission_denied.
        Map<?, ?> denied = show(Map.of("title", "t"));
        assertEquals(false, denied.get("posted"));
        assertEquals("permission_denied", denied.get("reason"));
        grant();
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        // getNotificationChannel answers null for a channel that was never created, so promo must
        // already exist; lowering it to IMPORTANCE_NONE blocks it.
        NotificationChannel promo = manager.getNotificationChannel("promo");
        promo.setImportance(NotificationManager.IMPORTANCE_NONE);
        manager.createNotificationChannel(promo);
        Map<?, ?> blocked = show(Map.of("channel", "promo", "title", "t"));
        assertEquals("channel_blocked", blocked.get("reason"));
        // Every attempt uses up an id.
        assertEquals((Integer) denied.get("id") + 1, blocked.get("id"));
        // Neither refused post reached the notification manager.
        assertEquals(0, notifications().size());
    }

    @Test
    public void cancelOfATagNeverShownChangesNothing() {
        host.activity();
        grant();
        show(Map.of("title", "t", "tag", "offer"));
        // An unknown tag, or a call with no arguments, cancels nothing and answers 0.
        assertEquals(0, host.call(CHANNEL, "notify.cancel", Map.of("tag", "never-shown")).result);
        assertEquals(0, host.call(CHANNEL, "notify.cancel", null).result);
        assertEquals(1, notifications().size());
    }

    @Test
    public void aTapAfterClicksReadyReachesDartAsNotifyClick() {
        host.activity();
        grant();
        int id = (Integer) show(Map.of("title", "t", "route", "/status")).get("id");
        Notification n = notifications().getNotification(null, id);
        // With no kept tap clicksReady answers null and marks Dart as ready; the outbox is emptied
        // so only the tap's message is counted.
        assertNull(host.call(CHANNEL, "notify.clicksReady", null).result);
        host.messenger().drainOutbox();
        // Replays the notification's saved tap intent as a new intent, then runs pending
        // main-thread work so the push happens.
        host.activity.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        host.pump(0);
        List<Map<String, Object>> sent = host.messenger().drainOutbox();
        assertEquals(1, sent.size());
        assertEquals("notify.click", sent.get(0).get("method"));
        assertEquals(Map.of("id", id, "route", "/status"), sent.get(0).get("args"));
    }

    @Test
    public void aTapBeforeClicksReadyIsKeptAndAnsweredOnce() {
        // The app is launched by a tap before Dart is ready: no notify.click is pushed, and the
        // tap is kept for clicksReady, which returns it once.
        host.launch(new Intent(Intent.ACTION_MAIN).putExtra("ru.welbelix.notify.id", 7).putExtra("ru.welbelix.notify.route", "/news"));
        for (Map<String, Object> sent : host.messenger().drainOutbox()) {
            assertFalse(sent.toString(), "notify.click".equals(sent.get("method")));
        }
        assertEquals(Map.of("id", 7, "route", "/news"), host.call(CHANNEL, "notify.clicksReady", null).result);
        assertNull(host.call(CHANNEL, "notify.clicksReady", null).result);
    }

    @Test
    public void aKeptTapOlderThanTwoMinutesIsDropped() {
        host.launch(new Intent(Intent.ACTION_MAIN).putExtra("ru.welbelix.notify.id", 7));
        // Three minutes of main-looper time pass before Dart asks, so the kept tap is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertNull(host.call(CHANNEL, "notify.clicksReady", null).result);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // Unknown methods answer notImplemented.
        assertEquals("notImplemented", host.call(CHANNEL, "notify.nope", null).kind);
    }
}
