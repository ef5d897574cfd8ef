package impl;

import java.util.List;

import androidx.work.ExistingWorkPolicy;
import androidx.work.Operation;
import androidx.work.WorkRequest;

/**
 * Unique work as UpdateHelper enqueues it; policy is ExistingWorkPolicy's ordinal + 1
 * (1 = REPLACE, 2 = KEEP). The continuation has no parents.
 */
public final class WorkContinuationImpl {
    private final androidx.work.impl.WorkContinuationImpl real;

    public WorkContinuationImpl(WorkManagerImpl manager, String name, int policy,
                                List<? extends WorkRequest> work, int parents) {
        this.real = new androidx.work.impl.WorkContinuationImpl(manager.real, name,
                ExistingWorkPolicy.values()[policy - 1], work);
    }

    public Operation enqueue() {
        return real.enqueue();
    }
}
