/*
 * Holds one immutable reply: an ok flag together with a JSON data payload or an error string.
 * Equality and hashing cover all three fields.
 */
package app.core;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

/** Ответ: ok + data либо error. */
public final class Answer {
    public final boolean ok;
    public final JSONObject data;
    public final String error;

    /**
     * Arguments come in the order error, data, ok, which differs from the field order.
     */
    public Answer(String error, JSONObject data, boolean ok) {
        this.ok = ok;
        this.data = data;
        this.error = error;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Answer)) return false;
        Answer o = (Answer) other;
        // data is compared through Intrinsics.areEqual, so two null payloads count as equal.
        return ok == o.ok && Intrinsics.areEqual(data, o.data) && error.equals(o.error);
    }

    @Override
    public int hashCode() { return ((Boolean.hashCode(ok) * 31 + (data == null ? 0 : data.hashCode())) * 31) + error.hashCode(); }

    @Override
    public String toString() { return "Answer(ok=" + ok + ", data=" + data + ", error=" + error + ")"; }
}
