// Stand-in for Firebase Messaging's WithinAppServiceConnection.BindRequest: the intent, its completion and the timeout handle.
package messaging;

import android.content.Intent;

import app.tasks.TaskResult;

import java.util.concurrent.Future;

public final class TunnelState {
    /** Stand-in for the scheduled timeout: cancel(anything) cancels it without interrupting. */
    public static final class Timeout {
        public volatile Future<?> future;

        public boolean cancel(Object ignored) {
            Future<?> f = future;
            return f != null && f.cancel(false);
        }
    }

    public final Intent intent;
    public final TaskResult completion = new TaskResult();
    public final Timeout handler = new Timeout();

    public TunnelState(Intent intent) {
        this.intent = intent;
    }
}
