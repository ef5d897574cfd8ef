package coroutines;

/**
 * Marker states of a job (kotlinx's internal JobSupport symbols).
 */
public final class Symbols {
    /** The job completed its own body and waits for its children. */
    public static final Object WAITING_CHILDREN = new Object();

    private Symbols() {
    }
}
