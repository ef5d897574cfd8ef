package app.work;

import futures.SettableResult;

/** Minimal class: WorkerWrapper's result future as its cancel-propagation lambda (CallbackRunner 5) reads it. */
public final class WorkWrapper {
    public final SettableResult resultFuture = new SettableResult();
}
