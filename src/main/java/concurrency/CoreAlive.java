package concurrency;

/** Minimal stand-in: the coroutine dispatcher the WorkManager fragment app.work2.ConstraintsTracking takes. */
public interface CoreAlive {
}
