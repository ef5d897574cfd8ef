package foreground;

import com.google.common.util.concurrent.ListenableFuture;

import futures.SettableResult;

/** Minimal class: WorkForegroundRunnable as its lambda (CallbackRunner default) reads it: its future and the worker. */
public final class ForegroundTask {
    public final SettableResult future;
    public final Source delegate;

    public ForegroundTask(SettableResult future, Source delegate) {
        this.future = future;
        this.delegate = delegate;
    }

    /** The worker's foreground info. */
    public interface Source {
        ListenableFuture getForegroundInfo();
    }
}
