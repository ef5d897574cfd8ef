package jobs;

/** Minimal class: the task executor's dispatcher as the unreached WorkManager fragment in app.dispatch passes it on. */
public final class CoreAlive implements concurrency.CoreAlive {
}
