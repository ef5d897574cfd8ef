/*
 * Pairs a continuation with the dispatcher it is to be resumed through; both are fixed at
 * construction and exposed as public final fields.
 */
package runtime;

import continuation.Resumable;
import coroutines.Dispatcher;

/** A continuation resumed through a dispatcher (kotlinx DispatchedContinuation). */
public final class DispatchedResumable implements Resumable {
    public final Dispatcher dispatcher;
    public final Resumable continuation;

    public DispatchedResumable(Dispatcher dispatcher, Resumable continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }
}
