/*
 * Immutable result for a 206 response that can be appended at the resume offset. It also carries
 * the total size when one is known. Equality and hashing use both fields, and a null total is
 * compared by value.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class AppendResult {
    public final long offset;
    /**
     * Null only when the Content-Range total and the caller's known size are both missing and
     * Content-Length is negative.
     */
    public final Long total;

    public AppendResult(long offset, Long total) {
        this.offset = offset;
        this.total = total;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof AppendResult)) {
            return false;
        } else {
            AppendResult result = (AppendResult)other;
            if (this.offset != result.offset) {
                return false;
            } else {
                return Intrinsics.areEqual(this.total, result.total);
            }
        }
    }

    public int hashCode() {
        int hash = Long.hashCode(this.offset) * 31;
        Long total = this.total;
        return hash + (total != null ? total.hashCode() : 0);
    }

    public String toString() {
        return "Append(offset=" + this.offset + ", total=" + this.total + ')';
    }
}
