package tasks;

import java.util.concurrent.Executor;

/** A listener waiting on a task, with the executor it runs on; kind 0 cancel, 1 success, 2 failure. */
public final class ListenerEntry {
    public final Executor executor;
    public final Object listener;
    public final int kind;

    public ListenerEntry(Executor executor, CancelListener listener) {
        this(executor, listener, 0);
    }

    public ListenerEntry(Executor executor, Object listener, int kind) {
        this.executor = executor;
        this.listener = listener;
        this.kind = kind;
    }

    /** Called once the task is complete: runs the listener if the outcome is the one it waits for. */
    public void dispatch(final PendingTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (kind == 0 && task.canceled) {
                    ((CancelListener) listener).onCanceled();
                } else if (kind == 1 && task.isSuccessful()) {
                    ((OutcomeListener) listener).onSuccess(task.getResult());
                } else if (kind == 2 && !task.canceled && task.getException() != null) {
                    ((OutcomeListener) listener).onFailure(task.getException());
                }
            }
        });
    }
}
