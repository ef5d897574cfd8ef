/*
 * Wraps Handler.createAsync: the Handler's messages are asynchronous, so synchronization barriers
 * on the looper do not hold them.
 */
package app.frames;

import android.os.Handler;
import android.os.Looper;

/** API 28 async Handler creation (ProfileInstallerInitializer.Handler28Impl). */
public final class AsyncHandlers {
    private AsyncHandlers() {
    }

    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
