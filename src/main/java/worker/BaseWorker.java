package worker;

import futures.ListenableResult;

/** Minimal class: ListenableWorker as the WorkManager fragments in app.dispatch call it. */
public abstract class BaseWorker {
    public abstract ListenableResult startWork();
}
