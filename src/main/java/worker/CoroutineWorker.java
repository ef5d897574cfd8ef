package worker;

import futures.SettableResult;
import concurrency.AppEvents;

/** Minimal class: the CoroutineWorker state its own cancel-propagation lambda (TaskRunner 7) reads: f result, e job. */
public final class CoroutineWorker {
    public final SettableResult f = new SettableResult();
    public final AppEvents e = new AppEvents();
}
