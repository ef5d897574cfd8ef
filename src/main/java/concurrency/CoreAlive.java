package concurrency;

/** Minimal stand-in: the coroutine dispatcher the WorkManager fragment app.work.ConstraintsTracking takes. */
public interface CoreAlive {
}
