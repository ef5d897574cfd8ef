/*
 * Collects notification settings in public fields and in z's icon and flags; a() copies them into
 * the Builder's setters and builds. The fields take effect only through a(), so they must be set
 * before it is called.
 */
package h;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * androidx NotificationCompat.Builder under its shortened name, with the builder fields as the
 * shortened code writes them; a() hands them to the real setters and builds.
 */
public final class i_2 extends NotificationCompat.Builder {
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int j;
    public boolean k = true;
    public String q;
    public int x;
    public final ArrayList<NotificationCompat.Action> b = new ArrayList<>();
    public final Notification z = new Notification();

    public i_2(Context context, String channelId) {
        super(context, channelId);
    }

    public static CharSequence b(CharSequence text) {
        return limitCharSequenceLength(text);
    }

    /**
     * Sets or clears one bit of z.flags; c(FLAG_ONGOING_EVENT, true) makes a() mark the
     * notification ongoing.
     */
    public void c(int flag, boolean on) {
        if (on) {
            z.flags |= flag;
        } else {
            z.flags &= ~flag;
        }
    }

    public Notification a() {
        setContentTitle(e).setContentText(f).setContentIntent(g).setSmallIcon(z.icon).setShowWhen(k)
                .setOngoing((z.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((z.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setPriority(j).setCategory(q).setForegroundServiceBehavior(x);
        // Actions are added in the list's order, after the other settings.
        for (NotificationCompat.Action action : b) {
            addAction(action);
        }
        return build();
    }
}
