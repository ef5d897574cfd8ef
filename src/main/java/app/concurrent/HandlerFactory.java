/*
 * Returns a Handler on the given looper whose messages are asynchronous, so sync barriers don't
 * hold them.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;

/** API 28 async Handler creation. */
public final class HandlerFactory {
    private HandlerFactory() {
    }

    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
