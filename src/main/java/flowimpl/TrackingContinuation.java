package flowimpl;

/** Minimal stand-in: the tracking block (tracker, spec, listener) the constraint fragment launches. */
public final class TrackingContinuation {
    public final Object tracker, spec, listener, completion;

    public TrackingContinuation(Object tracker, Object spec, Object listener, Object completion) {
        this.tracker = tracker;
        this.spec = spec;
        this.listener = listener;
        this.completion = completion;
    }
}
