package worker;

import androidx.work.ListenableWorker;

/** ListenableWorker.Result.failure(data) under the name the WorkManager fragments in app.dispatch use. */
public final class ProcessStats {
    public final ListenableWorker.Result result;

    public ProcessStats(OutputData output) {
        this.result = ListenableWorker.Result.failure(output.data);
    }
}
