package b3;

/** R8 outlines for string concatenation and hashCode steps. */
public final class d_2 {
    private d_2() {
    }

    /** prefix + value + suffix. */
    public static String i(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    /** a + b + c. */
    public static String k(String a, String b, String c) {
        return a + b + c;
    }

    /** One hashCode step: (hash + value.hashCode()) * multiplier; null hashes as 0. */
    public static int g(Object value, int hash, int multiplier) {
        return (hash + (value != null ? value.hashCode() : 0)) * multiplier;
    }

    /** One hashCode step for an int field: (hash + value) * multiplier. */
    public static int g(int value, int hash, int multiplier) {
        return (hash + value) * multiplier;
    }
}
