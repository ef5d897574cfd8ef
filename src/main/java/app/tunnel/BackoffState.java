package app.tunnel;

/**
 * Holds a lock object and two time fields. The class does no locking itself.
 */
public final class BackoffState {
    public final e4.i_2 lock = new e4.i_2();
    public long elapsed;
    public long started;
}
