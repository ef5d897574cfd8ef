/*
 * Immutable pair of a short verdict word and its explanation, compared by value; the one-argument
 * constructor sets detail to an empty string.
 */
package app.vpn.state;

import kotlin.jvm.internal.Intrinsics;

/**
 * Вердикт строкой: {@code word} — короткое слово, {@code detail} — пояснение.
 */
public final class Verdict {
    public final String word;
    public final String detail;

    public Verdict(String word) {
        this(word, "");
    }

    public Verdict(String word, String detail) {
        this.word = word;
        this.detail = detail;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Verdict)) return false;
        Verdict that = (Verdict) other;
        return Intrinsics.areEqual(this.word, that.word) && Intrinsics.areEqual(this.detail, that.detail);
    }

    @Override public int hashCode() {
        // Both fields are dereferenced, so word and detail must be non-null for hashCode to work.
        int result = word.hashCode();
        result = result * 31 + detail.hashCode();
        return result;
    }

    @Override public String toString() {
        return "Verdict(word=" + word + ", detail=" + detail + ')';
    }
}
