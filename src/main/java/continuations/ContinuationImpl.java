package continuations;

import kotlin.coroutines.CoroutineContext;

/** Minimal stand-in: a continuation carrying its context, as app.work.CombinedFlow reads it. */
public abstract class ContinuationImpl implements kotlin.coroutines.Continuation<Object> {
    public CoroutineContext context;

    @Override
    public CoroutineContext getContext() {
        return context;
    }
}
