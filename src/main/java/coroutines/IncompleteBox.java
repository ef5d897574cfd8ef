package coroutines;

/**
 * Wraps an incomplete state that was stored as a coroutine's result (kotlinx's internal
 * IncompleteStateBox); state is the wrapped value.
 */
public final class IncompleteBox {
    public final Object state;

    public IncompleteBox(Object state) {
        this.state = state;
    }
}
