package checks;

/** The optimiser's outlined throw: fail(message) throws IllegalArgumentException(message). */
public final class Preconditions {
    private Preconditions() {
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
