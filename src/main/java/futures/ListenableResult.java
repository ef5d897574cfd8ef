package futures;

/** Minimal class under the name the unreached WorkManager fragment in app.dispatch uses (ListenableFuture of a worker's result). */
public interface ListenableResult extends listenable.PendingResult {
}
