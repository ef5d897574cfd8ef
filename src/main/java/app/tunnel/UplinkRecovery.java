/*
 * Immutable pair of a waited time in milliseconds and a recheck count.
 */
package app.tunnel;

public final class UplinkRecovery {
    public final long waitedMs;
    public final int rechecks;

    public UplinkRecovery(long waitedMs, int rechecks) {
        this.rechecks = rechecks;
        this.waitedMs = waitedMs;
    }
}
