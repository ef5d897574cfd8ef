// Stand-in for Firebase's Preconditions.checkNotNull.
package utils;

public final class Guards {
    public static <T> T notNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
