package app.errors;

/** The optimiser's outlined throw: warn(message) throws IllegalStateException(message). */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void warn(String message) {
        throw new IllegalStateException(message);
    }
}
