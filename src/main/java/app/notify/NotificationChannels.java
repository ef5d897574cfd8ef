/*
 * Static helpers that build and configure Android notification channels, with a few extra helpers
 * for JobInfo constraints, java.time formatting and Locale ranges. The service and promo factories
 * produce the channels that NotificationBridge registers, and their ids must stay equal to the
 * bridge's constants because the bridge looks channels up by them. The two ensure methods have
 * empty bodies and perform no check. Every channel helper needs Android 8.0 or later, where
 * NotificationChannel exists.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public abstract class NotificationChannels {
    public static void ensureJobsSupported() {
    }

    public static void setStorageNotLowRequired(final JobInfo.Builder builder, final boolean value) {
        builder.setRequiresStorageNotLow(value);
    }

    public static void setBatteryNotLowRequired(final JobInfo.Builder builder, final boolean value) {
        builder.setRequiresBatteryNotLow(value);
    }

    public static void ensureNotificationsSupported() {
    }

    public static void setSupportDescription(final NotificationChannel channel) {
        channel.setDescription("Ответы поддержки, продление подписки, состояние подключения");
    }

    public static void enableVibration(final NotificationChannel channel) {
        channel.enableVibration(true);
    }

    /**
     * IMPORTANCE_HIGH lets the system show heads-up alerts. Importance and sound take effect only
     * when the channel is first created.
     */
    public static NotificationChannel createServiceChannel() {
        return new NotificationChannel(
                "service_v2",
                "Поддержка и подписка",
                NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Removes the channel with the id "service". Deleting an id that does not exist has no effect.
     */
    public static void deleteLegacyServiceChannel(final NotificationManager manager) {
        manager.deleteNotificationChannel("service");
    }

    public static void setPromoDescription(final NotificationChannel channel) {
        channel.setDescription("Предложения и скидки. Можно выключить, поддержка останется");
    }

    public static void hideBadge(final NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static Locale.LanguageRange languageRangeOf(String range) {
        return new Locale.LanguageRange(range);
    }

    /**
     * Formats only the date, in yyyy-MM-dd form, dropping the time.
     */
    public static String isoLocalDate(LocalDateTime time) {
        return time.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    public static OffsetDateTime utcOffsetDateTime(Instant instant) {
        return instant.atOffset(ZoneOffset.UTC);
    }

    /**
     * IMPORTANCE_LOW shows notifications without sound.
     */
    public static NotificationChannel createPromoChannel() {
        return new NotificationChannel(
                "promo",
                "Акции и скидки",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createUpdatesChannel(String name) {
        return new NotificationChannel("updates", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createTunnelChannel() {
        return new NotificationChannel(
                "tunnel",
                "Подключение",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static void setTunnelStatusDescription(NotificationChannel channel) {
        channel.setDescription("Состояние туннеля, пока он работает");
    }

    /**
     * Returns null when no channel with this id has been created.
     */
    public static NotificationChannel findAvailabilityChannel(
            NotificationManager manager) {
        return manager.getNotificationChannel(
                "com.google.android.gms.availability");
    }

    public static NotificationChannel createAvailabilityChannel(String name) {
        return new NotificationChannel(
                "com.google.android.gms.availability",
                name,
                NotificationManager.IMPORTANCE_HIGH);
    }
}
