package p4;

/** Kotlin's Ref.ObjectRef under its shortened name; b is the element. */
public final class l_2 {
    public Object b;
}
