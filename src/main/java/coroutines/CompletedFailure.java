package coroutines;

/**
 * A coroutine's state when it completed with an exception (kotlinx's internal
 * CompletedExceptionally).
 */
public class CompletedFailure {
    public final Throwable cause;
    public final boolean handled;

    public CompletedFailure(Throwable cause, boolean handled) {
        this.cause = cause;
        this.handled = handled;
    }
}
