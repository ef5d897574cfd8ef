/*
 * Mirrors the androidx builder's fields so callers can set them directly. build() then creates a
 * new androidx builder and copies every field across. Flags live in mNotification.flags through
 * setFlag, and build() turns the auto-cancel, ongoing and only-alert-once bits back into builder
 * calls; other flag bits are not carried over. The small icon is also read from mNotification.
 */
package compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * androidx.core NotificationCompat as UpdateHelper spells it: the Builder keeps the fields the
 * file sets and build() hands them to the androidx builder.
 */
public final class NotificationCompat {
    private NotificationCompat() {
    }

    public static final class Builder {
        /** Longest text a notification field keeps (androidx: 5 KiB). */
        private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

        private final Context context;
        private final String channelId;
        /** Carries the small icon and the flags. */
        public final Notification mNotification = new Notification();
        public CharSequence mContentTitle;
        public CharSequence mContentText;
        public PendingIntent mContentIntent;
        public int mPriority;
        public String mCategory;
        public boolean mSilent;
        public int mProgressMax;
        public int mProgress;
        public boolean mProgressIndeterminate;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        /**
         * Writes straight into mNotification.flags, which is the word build() reads, so flags must
         * be set before build() to take effect.
         */
        public void setFlag(int mask, boolean value) {
            if (value) {
                mNotification.flags |= mask;
            } else {
                mNotification.flags &= ~mask;
            }
        }

        /**
         * Null or text of at most 5120 characters is returned unchanged; a 6000-character text
         * comes back as its first 5120.
         */
        public static CharSequence limitCharSequenceLength(CharSequence text) {
            if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
                return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
            }
            return text;
        }

        public Notification build() {
            // Read once into a local so all three bit tests see the same flags word.
            int flags = mNotification.flags;
            // Unlike the icon handling in NotificationBuilder, the small icon here is passed even
            // when it is 0; setProgress takes max, current and indeterminate in that order.
            return new androidx.core.app.NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(mNotification.icon)
                    .setContentTitle(mContentTitle)
                    .setContentText(mContentText)
                    .setContentIntent(mContentIntent)
                    .setPriority(mPriority)
                    .setCategory(mCategory)
                    .setSilent(mSilent)
                    .setProgress(mProgressMax, mProgress, mProgressIndeterminate)
                    .setAutoCancel((flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    .setOngoing((flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    .setOnlyAlertOnce((flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                    .build();
        }
    }
}
