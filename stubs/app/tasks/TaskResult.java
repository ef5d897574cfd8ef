// Stand-in for Play services' Task: completes once with a result or an exception; listeners run on the completing thread (at once if already complete).
package app.tasks;

import java.util.ArrayList;
import java.util.List;

public class TaskResult {
    private final List<Object> waiting = new ArrayList<>();
    private boolean complete;
    public volatile boolean canceled;
    private Object result;
    private Exception exception;

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    public synchronized boolean isSuccessful() {
        return complete && !canceled && exception == null;
    }

    public synchronized Object getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (canceled) {
            throw new java.util.concurrent.CancellationException("Task is already canceled.");
        }
        if (exception != null) {
            // Play services throws RuntimeExecutionException here, while this stub wraps the
            // exception in a plain RuntimeException.
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public TaskResult addOnCompleteListener(CompletionListener listener) {
        return listen(listener);
    }

    public TaskResult addOnSuccessListener(SuccessListener listener) {
        return listen(listener);
    }

    public TaskResult addOnFailureListener(FailureListener listener) {
        return listen(listener);
    }

    /**
     * Listeners run on the thread that completes the task, or at once on the caller's thread if it
     * is already complete. Play services instead posts listeners added without an executor to the
     * main thread.
     */
    private TaskResult listen(Object listener) {
        synchronized (this) {
            if (!complete) {
                waiting.add(listener);
                return this;
            }
        }
        notify(listener);
        return this;
    }

    public void setResult(Object value) {
        if (!trySetResult(value)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void setException(Exception e) {
        if (!finish(null, e, false)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetResult(Object value) {
        return finish(value, null, false);
    }

    public boolean trySetException(Exception e) {
        return finish(null, e, false);
    }

    public boolean cancel() {
        return finish(null, null, true);
    }

    private boolean finish(Object value, Exception e, boolean cancel) {
        List<Object> listeners;
        synchronized (this) {
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
            exception = e;
            canceled = cancel;
            listeners = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Object listener : listeners) {
            notify(listener);
        }
        onComplete();
        return true;
    }

    /** Called once the task completed and its listeners ran. */
    protected void onComplete() {
    }

    private void notify(Object listener) {
        if (listener instanceof CompletionListener) {
            ((CompletionListener) listener).dispose(this);
        } else if (isSuccessful()) {
            if (listener instanceof SuccessListener) {
                ((SuccessListener) listener).onEvent(result);
            }
        } else if (!canceled && listener instanceof FailureListener) {
            ((FailureListener) listener).onFailure(exception);
        }
    }
}
