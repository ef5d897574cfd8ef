/*
 * Settles only once: the first set wins and later calls return false. cancel and setFuture both go
 * through set, so a Cancellation or a delegated future's outcome competes the same way. Listeners
 * queued before the value arrives run when fire drains them; those added afterwards run at once.
 */
package futures;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Minimal class under the name the unreached WorkManager fragment in app.dispatch uses (SettableFuture):
 * holds the first value set (a Cancellation once cancelled) and runs its listeners once it has one.
 */
public final class SettableResult {
    public volatile Object value;
    private final ArrayList<Object[]> listeners = new ArrayList<>();

    public boolean set(Object result) {
        synchronized (this) {
            // The check and the write share this lock with addListener, so a listener is either
            // queued before the value lands or sees the value and runs directly.
            if (value != null) {
                return false;
            }
            value = result;
        }
        fire();
        return true;
    }

    public boolean setFuture(ListenableFuture future) {
        future.addListener(() -> {
            // A failed future's exception becomes the stored value itself.
            try {
                set(future.get());
            } catch (Exception e) {
                set(e);
            }
        }, Runnable::run);
        return true;
    }

    public boolean cancel(boolean mayInterrupt) {
        return set(new Cancellation(mayInterrupt));
    }

    public void addListener(Runnable listener, Executor executor) {
        synchronized (this) {
            if (value == null) {
                listeners.add(new Object[]{listener, executor});
                return;
            }
        }
        executor.execute(listener);
    }

    private void fire() {
        ArrayList<Object[]> pending;
        synchronized (this) {
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Object[] entry : pending) {
            ((Executor) entry[1]).execute((Runnable) entry[0]);
        }
    }
}
