package compat;

import androidx.core.app.NotificationManagerCompat;

/** areNotificationsEnabled of androidx NotificationManagerCompat. */
public final class NotificationUtil {
    public static boolean areEnabled(NotificationManagerCompat manager) {
        return manager.areNotificationsEnabled();
    }
}
