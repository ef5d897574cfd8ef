/*
 * Holds two handles on the notification service: the androidx wrapper that posts notifications,
 * and the platform NotificationManager exposed for direct queries such as
 * Api24Impl.areNotificationsEnabled.
 */
package compat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * androidx.core NotificationManagerCompat as UpdateHelper spells it: the platform manager is
 * reachable as mNotificationManager, notify hands on to the androidx class.
 */
public final class NotificationManagerCompat {
    public final NotificationManager mNotificationManager;
    private final androidx.core.app.NotificationManagerCompat compat;

    public NotificationManagerCompat(Context context) {
        // Both handles are fetched once here from the same context and kept for the object's
        // lifetime.
        this.compat = androidx.core.app.NotificationManagerCompat.from(context);
        this.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @SuppressWarnings("MissingPermission")
    public void notify(String tag, int id, Notification notification) {
        compat.notify(tag, id, notification);
    }

    public static final class Api24Impl {
        private Api24Impl() {
        }

        /**
         * Queries the platform manager directly; this call exists from API level 24.
         */
        public static boolean areNotificationsEnabled(NotificationManager manager) {
            return manager.areNotificationsEnabled();
        }
    }
}
