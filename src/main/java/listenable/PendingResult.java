package listenable;

/** Guava's ListenableFuture under the name the WorkManager fragments in app.dispatch use. */
public interface PendingResult extends com.google.common.util.concurrent.ListenableFuture<Object> {
}
