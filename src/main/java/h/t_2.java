package h;

import android.app.NotificationManager;

/** Outlined NotificationManagerCompat.areNotificationsEnabled on the platform manager. */
public final class t_2 {
    private t_2() {
    }

    public static boolean a(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
