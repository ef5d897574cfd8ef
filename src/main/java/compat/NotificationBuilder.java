/*
 * Collects notification parts in public fields and a private flags word, then build() copies them
 * onto a fresh androidx NotificationCompat.Builder in one pass. Only defaults and the small icon
 * are read from the notification field. Auto-cancel and ongoing come from the flags set through
 * setFlag, not from the notification's own flags.
 */
package compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * androidx NotificationCompat.Builder as NotificationBridge spells it: the parts are set as fields
 * (notification holds defaults and the small icon) and build() hands them to the androidx builder.
 */
public final class NotificationBuilder {
    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public int priority;
    public String category;
    public PendingIntent contentIntent;
    public int visibility;
    public Notification publicVersion;
    public long timeoutAfter;
    private int flags;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Text as the builder stores it (NotificationCompat cuts it to 5120 characters). */
    public static CharSequence textOf(CharSequence text) {
        // Null passes through; a 6000-character text comes back as its first 5120 characters, and
        // shorter text is returned as is.
        if (text == null) return null;
        return text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void setFlag(int mask, boolean value) {
        // Sets or clears only the mask bits; for example, flags 0x2 with mask 0x10 and true gives
        // 0x12, and false then gives 0x2 again.
        flags = value ? flags | mask : flags & ~mask;
    }

    public Notification build() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setPriority(priority)
                .setDefaults(notification.defaults)
                .setCategory(category)
                .setContentIntent(contentIntent)
                .setVisibility(visibility)
                .setPublicVersion(publicVersion)
                .setAutoCancel((flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setOngoing((flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The icon and the timeout are passed only when set, so a zero icon or a non-positive
        // timeout leaves the androidx builder's defaults in place.
        if (notification.icon != 0) builder.setSmallIcon(notification.icon);
        if (timeoutAfter > 0L) builder.setTimeoutAfter(timeoutAfter);
        return builder.build();
    }
}
