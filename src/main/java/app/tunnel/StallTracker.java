package app.tunnel;

/**
 * Traffic samples of the stall check ({uptime ms, rx total, tx total}) and the bytes sent and
 * received over the last window. The class does no locking itself.
 */
public final class StallTracker {
    public final e4.i_2 samples = new e4.i_2();
    public long sentBytes;
    public long receivedBytes;
}
