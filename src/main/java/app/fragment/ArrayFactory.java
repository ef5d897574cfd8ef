package app.fragment;

/** Array allocation outline: a zeroed int array of the given length. */
public final class ArrayFactory {
    private ArrayFactory() {
    }

    public static int[] createIntArray(int length) {
        return new int[length];
    }
}
