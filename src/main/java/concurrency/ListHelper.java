package concurrency;

/** Minimal stand-in for the coroutine scope / launch helpers the constraint fragment calls. */
public final class ListHelper {
    private ListHelper() {
    }

    public static Object scopeOf(Object context) {
        return context;
    }

    public static Object launch(Object scope, Object block) {
        return block;
    }
}
