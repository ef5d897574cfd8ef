/*
 * Creates one SharedCallback on the first request and hands that same one to later callers; the
 * check and creation run under a lock on INSTANCE.
 */
package app.platform;

import android.content.Context;

import support.SharedCallback;

/** Process-wide singleton holder. */
public final class SharedHolder {
    public static final SharedHolder INSTANCE = new SharedHolder();

    public SharedCallback instance = null;

    public static SharedCallback getSharedInstance(Context context) {
        SharedHolder holder = SharedHolder.INSTANCE;
        synchronized (holder) {
            if (holder.instance == null) {
                // Keeps the application context when there is one, otherwise the given context
                // itself.
                Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                holder.instance = new SharedCallback(1, appContext);
            }
            return holder.instance;
        }
    }
}
