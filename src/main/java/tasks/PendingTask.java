package tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Play services' task and its completion source in one: completed once with a result, an exception
 * or a cancel; listeners run when it completes (at once if it already has). task is the task
 * itself, as a completion source hands it out.
 */
public class PendingTask {
    public final PendingTask task = this;
    public final List listeners = new ArrayList();
    public boolean complete;
    public boolean canceled;
    public Object result;
    public Exception exception;

    public void setResult(Object value) {
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
        }
        flushIfComplete();
    }

    /** The completion source's setResult. */
    public void complete(Object value) {
        setResult(value);
    }

    public void setException(Exception e) {
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            exception = e;
        }
        flushIfComplete();
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && !canceled && exception == null;
    }

    public synchronized Object getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public PendingTask addSuccessListener(Executor executor, Object listener) {
        synchronized (this) {
            listeners.add(new ListenerEntry(executor, listener, 1));
        }
        flushIfComplete();
        return this;
    }

    public PendingTask addFailureListener(Executor executor, Object listener) {
        synchronized (this) {
            listeners.add(new ListenerEntry(executor, listener, 2));
        }
        flushIfComplete();
        return this;
    }

    /** Runs and drops every waiting listener once the task is complete. */
    public void flushIfComplete() {
        List ready;
        synchronized (this) {
            if (!complete || listeners.isEmpty()) {
                return;
            }
            ready = new ArrayList(listeners);
            listeners.clear();
        }
        for (Object entry : ready) {
            ((ListenerEntry) entry).dispatch(this);
        }
    }
}
