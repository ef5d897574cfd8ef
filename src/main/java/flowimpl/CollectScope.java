package flowimpl;

/** Minimal stand-in: the scope (context, caller's continuation) app.work.CombinedFlow collects in. */
public final class CollectScope {
    public final Object context, continuation;

    public CollectScope(Object context, Object continuation) {
        this.context = context;
        this.continuation = continuation;
    }
}
