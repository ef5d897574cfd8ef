/*
 * Holds two values as an immutable pair with value equality, so it can serve as a map key or
 * become a Kotlin Pair through toKotlin; equality, hashing and text all read only b and c.
 */
package d4;

/** Kotlin's Pair under its shortened name: b is first, c is second. */
public class c_2 implements java.io.Serializable {
    public final Object b;
    public final Object c;

    public c_2(Object first, Object second) {
        this.b = first;
        this.c = second;
    }

    public Object getFirst() { return b; }

    public Object getSecond() { return c; }

    public kotlin.Pair<Object, Object> toKotlin() { return new kotlin.Pair<>(b, c); }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof c_2)) return false;
        c_2 o = (c_2) other;
        return kotlin.jvm.internal.Intrinsics.areEqual(b, o.b) && kotlin.jvm.internal.Intrinsics.areEqual(c, o.c);
    }

    /**
     * The hash is first * 31 + second, with a null component counting 0; hashes 1 and 2 give 33.
     */
    @Override
    public int hashCode() { return (b == null ? 0 : b.hashCode()) * 31 + (c == null ? 0 : c.hashCode()); }

    @Override
    public String toString() { return "(" + b + ", " + c + ")"; }
}
