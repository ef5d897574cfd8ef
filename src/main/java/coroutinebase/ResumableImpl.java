package coroutinebase;

import continuation.ContextElements;
import continuation.Resumable;

/** A compiled suspend function's continuation (ContinuationImpl): its context and cached interception. */
public class ResumableImpl implements Resumable {
    public ContextElements context;
    public Resumable intercepted;
}
