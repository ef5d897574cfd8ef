package a3;

/** R8 throw outlines: each call throws the exception its message belongs to. */
public final class g_2 {
    private g_2() {
    }

    public static void h(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void d(String message) {
        throw new NullPointerException(message);
    }

    public static void j(String message) {
        throw new IllegalStateException(message);
    }
}
