/*
 * Immutable pair of received and transmitted byte counts, with equality and hashing over both.
 */
package app.tunnel;

public final class TunnelStats {
    public final long rxBytes;
    public final long txBytes;

    @Override
    public final String toString() {
        return "TunnelStats(rxBytes=" + this.rxBytes + ", txBytes=" + this.txBytes + ')';
    }

    @Override
    public final int hashCode() {
        // For rx=1 and tx=2, Long.hashCode(1) is 1, so the result is 1*31+2 = 33.
        int result = Long.hashCode(this.rxBytes);
        return (result * 31) + Long.hashCode(this.txBytes);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TunnelStats)) {
            return false;
        }
        TunnelStats that = (TunnelStats) other;
        if (this.rxBytes != that.rxBytes) {
            return false;
        }
        return this.txBytes == that.txBytes;
    }

    public TunnelStats(long rxBytes, long txBytes) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }
}
