package session;

/** Minimal class: a ConstraintTracker as CallbackRunner 12 reads its current state. */
public final class ProbeSession {
    public volatile Object state;
}
