package app.download;

import app.hashing.HashUtil;
import kotlin.jvm.internal.Intrinsics;

public final class ContentRange {
    public ContentRange(long first, long last, Long total) {
        this.first = first;
        this.last = last;
        this.total = total;
    }

    public final long first;
    public final long last;
    /**
     * Null when the header gave "*" as the total.
     */
    public final Long total;

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ContentRange)) {
            return false;
        } else {
            ContentRange range = (ContentRange)other;
            if (this.first != range.first) {
                return false;
            } else if (this.last != range.last) {
                return false;
            } else {
                return Intrinsics.areEqual(this.total, range.total);
            }
        }
    }

    public int hashCode() {
        int result = Long.hashCode(this.first) * 31;
        int combined = HashUtil.combineLong(this.last, result, 31);
        Long total = this.total;
        return combined + (total != null ? total.hashCode() : 0);
    }

    public String toString() {
        return "ContentRange(first=" + this.first + ", last=" + this.last + ", total=" + this.total + ')';
    }
}
