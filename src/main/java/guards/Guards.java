package guards;

/** Play services Preconditions as the fragments call them. */
public final class Guards {
    private Guards() {
    }

    public static Object checkNotNull(Object value, Object message) {
        if (value == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return value;
    }

    /** Play's check that the caller is not its API handler thread; there is none here. */
    public static void checkThread() {
    }
}
