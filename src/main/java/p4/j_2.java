package p4;

/** Kotlin's Ref.BooleanRef under its shortened name; b is the element. */
public final class j_2 {
    public boolean b;
}
