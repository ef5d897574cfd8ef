/*
 * Wraps the process's WorkManager and its task executor. getInstance builds a new wrapper on each
 * call, but every wrapper points at the same library instance.
 */
package impl;

import android.content.Context;

import java.util.concurrent.Executor;

/**
 * androidx.work.impl.WorkManagerImpl as UpdateHelper spells it: the app's WorkManager and its
 * task executor (mBackgroundExecutor being the serial one).
 */
public final class WorkManagerImpl {
    public final androidx.work.impl.WorkManagerImpl real;
    public final TaskExecutor mWorkTaskExecutor;

    private WorkManagerImpl(androidx.work.impl.WorkManagerImpl real) {
        this.real = real;
        this.mWorkTaskExecutor = new TaskExecutor(real.getWorkTaskExecutor());
    }

    public static WorkManagerImpl getInstance(Context context) {
        return new WorkManagerImpl(androidx.work.impl.WorkManagerImpl.getInstance(context));
    }

    public static final class TaskExecutor {
        private final androidx.work.impl.utils.taskexecutor.TaskExecutor real;
        public final Executor mBackgroundExecutor;

        TaskExecutor(androidx.work.impl.utils.taskexecutor.TaskExecutor real) {
            this.real = real;
            // Tasks given to mBackgroundExecutor run one at a time in submission order;
            // executeOnTaskThread uses the library's task thread instead.
            this.mBackgroundExecutor = real.getSerialTaskExecutor();
        }

        public void executeOnTaskThread(Runnable runnable) {
            real.executeOnTaskThread(runnable);
        }
    }
}
