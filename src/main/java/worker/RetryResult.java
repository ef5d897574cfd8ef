package worker;

import androidx.work.ListenableWorker;

/** ListenableWorker.Result.retry() under the name the WorkManager fragments in app.dispatch use. */
public final class RetryResult {
    public final ListenableWorker.Result result = ListenableWorker.Result.retry();
}
