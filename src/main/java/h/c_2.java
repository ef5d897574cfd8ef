package h;

import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

/** androidx NotificationCompat.Action under its shortened name. */
public final class c_2 extends NotificationCompat.Action {
    public c_2(int icon, CharSequence title, PendingIntent intent) {
        super(icon, title, intent);
    }
}
