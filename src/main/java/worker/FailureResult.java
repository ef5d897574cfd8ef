package worker;

import androidx.work.ListenableWorker;

/** ListenableWorker.Result.failure(data) under the name the WorkManager fragments in app.dispatch use. */
public final class FailureResult {
    public final ListenableWorker.Result result;

    public FailureResult(OutputData output) {
        this.result = ListenableWorker.Result.failure(output.data);
    }
}
