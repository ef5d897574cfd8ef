package p4;

/** Kotlin's Intrinsics.areEqual under its shortened name: null-safe equality. */
public final class g_2 {
    public static boolean a(Object first, Object second) {
        return kotlin.jvm.internal.Intrinsics.areEqual(first, second);
    }
}
