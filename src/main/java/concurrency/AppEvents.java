package concurrency;

/** Minimal stand-in: the job handle app.work.ConstraintsTracking returns; cancel() marks it cancelled. */
public class AppEvents {
    public volatile boolean cancelled;

    public void cancel(Object cause) {
        cancelled = true;
    }
}
