/*
 * Process-wide holder of the current tunnel status and the time its stage last changed. It also
 * holds a dispatcher that hands each new status, together with traffic stats, to listeners.
 */
package app.tunnel;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.core.StatsFunction;
import app.listeners.Dispatcher;

import java.util.ArrayList;

public abstract class TunnelStateHolder {
    public static volatile TunnelStatus status;
    public static volatile long statusSinceMs;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final Dispatcher store;

    public static void setStatus(TunnelStatus status, TunnelStats ss) {
        if (status.equals(TunnelStateHolder.status)) return;
        // Identical statuses are dropped. statusSinceMs, on the elapsedRealtime clock, restarts
        // only when the stage differs, so a new message or attempt within one stage keeps the
        // stage start time.
        if (status.stage != TunnelStateHolder.status.stage) {
            statusSinceMs = SystemClock.elapsedRealtime();
        }
        TunnelStateHolder.status = status;
        ((StatsFunction) store.executor).invoke(new ListenerDispatch(store, status, ss));
    }

    static {
        StatsFunction executor = new StatsFunction(5);
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.executor = executor;
        dispatcher.listeners = new ArrayList<>();
        store = dispatcher;
        status = TunnelStatus.IDLE;
        statusSinceMs = SystemClock.elapsedRealtime();
    }
}
