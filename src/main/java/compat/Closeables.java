package compat;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/** Service start outline: a service started from the background must go foreground (ContextCompat). */
public abstract class Closeables {

    public static void startService(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }

    public static void startServiceSafely(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
