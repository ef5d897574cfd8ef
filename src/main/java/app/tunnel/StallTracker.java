package app.tunnel;

/**
 * Holds a lock object and two time fields. The class does no locking itself.
 */
public final class StallTracker {
    public final e4.i_2 samples = new e4.i_2();
    public long sentBytes;
    public long receivedBytes;
}
