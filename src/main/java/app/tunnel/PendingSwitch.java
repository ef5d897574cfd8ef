/*
 * Immutable record of a switch away from a TunnelNode that has not happened yet: the origin node,
 * a reason string, a cause string and the millisecond time it began. Equality, hashing and the
 * text form cover all four fields.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class PendingSwitch {
    public final TunnelNode origin;
    public final String reason;
    public final String cause;
    /**
     * Taken as given from the caller; equals compares it exactly.
     */
    public final long sinceMs;

    public PendingSwitch(TunnelNode origin, String reason, String cause, long sinceMs) {
        this.origin = origin;
        this.reason = reason;
        this.cause = cause;
        this.sinceMs = sinceMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingSwitch)) {
            return false;
        }
        PendingSwitch pendingSwitch = (PendingSwitch) other;
        if (!Intrinsics.areEqual(this.origin, pendingSwitch.origin)) {
            return false;
        }
        if (!this.reason.equals(pendingSwitch.reason)) {
            return false;
        }
        if (!this.cause.equals(pendingSwitch.cause)) {
            return false;
        }
        return this.sinceMs == pendingSwitch.sinceMs;
    }

    @Override
    public final int hashCode() {
        int hash = this.origin.hashCode();
        // equals accepts a null origin through a null-safe comparison, but hashCode calls
        // origin.hashCode() and so needs a non-null origin; reason and cause must be non-null for
        // both methods.
        return (((((hash * 31) + this.reason.hashCode()) * 31) + this.cause.hashCode()) * 31) + Long.hashCode(this.sinceMs);
    }

    @Override
    public final String toString() {
        // The origin field appears under the label from.
        return "PendingSwitch(from=" + this.origin + ", reason=" + this.reason + ", cause=" + this.cause + ", sinceMs=" + this.sinceMs + ")";
    }
}
