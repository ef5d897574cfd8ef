/*
 * Pairs an outbound's JSON text with an optional connection code for sharing, and compares the two
 * by value.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

/** Outbound для шаринга: JSON и код подключения. */
public final class ShareOutbound {
    /** JSON outbound. */
    public final String json;
    /** Код подключения или null. */
    public final String code;

    public ShareOutbound(String json, String code) {
        this.json = json;
        this.code = code;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShareOutbound)) return false;
        ShareOutbound that = (ShareOutbound) o;
        // Either field may be null; Intrinsics.areEqual treats two nulls as equal.
        return Intrinsics.areEqual(json, that.json) && Intrinsics.areEqual(code, that.code);
    }

    @Override public int hashCode() {
        // A null field adds 0, so a null json with code c hashes to c.hashCode().
        return 31 * (json == null ? 0 : json.hashCode()) + (code == null ? 0 : code.hashCode());
    }

    @Override public String toString() {
        return "ShareOutbound(json=" + json + ", code=" + code + ")";
    }
}
