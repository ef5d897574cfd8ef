/*
 * Wraps the context's notification services: posting goes through NotificationManagerCompat, while
 * b keeps the platform NotificationManager for calls that need the platform API directly.
 */
package h;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/** androidx NotificationManagerCompat under its shortened name; b is the platform manager. */
public final class y_2 {
    public final NotificationManagerCompat compat;
    public final NotificationManager b;

    public y_2(Context context) {
        compat = NotificationManagerCompat.from(context);
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void a(String tag, int id, Notification notification) {
        compat.notify(tag, id, notification);
    }
}
