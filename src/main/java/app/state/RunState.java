package app.state;

/** Outcome of the tun bridge start: FailureResult or the IdleResult singleton (started). */
public abstract class RunState {
}
