/*
 * Looks up the WorkInfos of one unique work name on the calling thread and completes future with
 * them, each converted to this program's WorkInfo type.
 */
package tasks;

import java.util.ArrayList;
import java.util.List;

import androidx.work.impl.utils.StatusRunnable;
import futures.SettableFuture;
import impl.WorkManagerImpl;
import work.WorkInfo;

/**
 * Reads the WorkInfos of one unique work name (androidx StatusRunnable.forUniqueWork); run it on
 * WorkManager's task thread, the list arrives in future.
 */
public final class FetchWorkInfo implements Runnable {
    private final WorkManagerImpl manager;
    private final String name;
    public final SettableFuture<List<WorkInfo>> future = new SettableFuture<>();

    public FetchWorkInfo(WorkManagerImpl manager, String name) {
        this.manager = manager;
        this.name = name;
    }

    @Override
    public void run() {
        try {
            StatusRunnable<List<androidx.work.WorkInfo>> status = StatusRunnable.forUniqueWork(manager.real, name);
            // getFuture().get() below waits on the library runnable's future, so that runnable is
            // run here first, on the same thread.
            status.run();
            List<WorkInfo> works = new ArrayList<>();
            for (androidx.work.WorkInfo info : status.getFuture().get()) works.add(new WorkInfo(info));
            future.set(works);
        } catch (Throwable t) {
            // Any failure, in the lookup or the conversion, completes future exceptionally, so a
            // caller waiting on it is not left blocked.
            future.setException(t);
        }
    }
}
