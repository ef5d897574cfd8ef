package futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * androidx.work's SettableFuture as UpdateHelper waits on it: get(timeout) gives the value, a
 * failure of the computation comes back as its own unchecked cause (or wrapped when checked).
 */
public final class SettableFuture<V> {
    public final androidx.work.impl.utils.futures.SettableFuture<V> real =
            androidx.work.impl.utils.futures.SettableFuture.create();

    public boolean set(V value) {
        return real.set(value);
    }

    public boolean setException(Throwable error) {
        return real.setException(error);
    }

    public V get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        try {
            return real.get(timeout, unit);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        }
    }
}
