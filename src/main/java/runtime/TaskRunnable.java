package runtime;

import java.util.concurrent.Callable;

import tasks.PendingTask;

/** Runs callable and completes task with its value or exception (Play Tasks.call); kind is the merged-class tag. */
public final class TaskRunnable implements Runnable {
    public final PendingTask task;
    public final Callable callable;
    public final int kind;
    public final boolean flag;

    public TaskRunnable(PendingTask task, Callable callable, int kind, boolean flag) {
        this.task = task;
        this.callable = callable;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void run() {
        try {
            task.setResult(callable.call());
        } catch (Exception e) {
            task.setException(e);
        } catch (Throwable th) {
            task.setException(new RuntimeException(th));
        }
    }
}
