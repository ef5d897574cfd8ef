package app.hashing;

/**
 * The optimiser's outlined helpers for hash steps and string building, under the names the
 * files call them by. A hash step adds a field's hash and multiplies by the factor, the way a
 * Kotlin data class folds its fields: {@code (h + hash(field)) * factor}.
 */
public final class HashUtil {
    private HashUtil() {
    }

    public static int combineString(String value, int hash, int factor) {
        return (hash + (value == null ? 0 : value.hashCode())) * factor;
    }

    public static int mixString(String value, int hash, int factor) {
        return combineString(value, hash, factor);
    }

    public static int hashStep(String value, int hash, int factor) {
        return combineString(value, hash, factor);
    }

    public static int combineLong(long value, int hash, int factor) {
        return (hash + Long.hashCode(value)) * factor;
    }

    public static int mixLong(long value, int hash, int factor) {
        return combineLong(value, hash, factor);
    }

    /** prefix + value + suffix, e.g. (404, "Fail(http=", ")") gives "Fail(http=404)". */
    public static String wrapInt(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String format(int value, String prefix, String suffix) {
        return wrapInt(value, prefix, suffix);
    }

    /** prefix + value, e.g. (7, "code_") gives "code_7". */
    public static String prefixed(int value, String prefix) {
        return prefix + value;
    }

    public static String withCount(int value, String prefix) {
        return prefix + value;
    }

    public static String concat(int value, String prefix) {
        return prefix + value;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String join(String a, String b, String c) {
        return a + b + c;
    }

    public static String finish(StringBuilder builder, String value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
