/*
 * Gives a ResultFuture compare-and-set of its value under the future's own monitor, and a complete
 * that wakes every thread waiting on that monitor. nullValue is a sentinel object distinct from
 * null.
 */
package concurrent;

import executors.ResultFuture;

/** Minimal class: AbstractResolvableFuture internals as CallbackRunner 10 uses them (NULL, ATOMIC_HELPER.casValue, complete). */
public final class FutureCore {
    public static final Object nullValue = new Object();
    public static final Helper helper = new Helper();

    private FutureCore() {
    }

    public static void complete(ResultFuture future) {
        synchronized (future) {
            future.notifyAll();
        }
    }

    public static final class Helper {
        public boolean casValue(ResultFuture future, Object expect, Object update) {
            synchronized (future) {
                // Compares by identity, so the update lands only if value is still the exact
                // expected object; false means another writer changed it first.
                if (future.value != expect) {
                    return false;
                }
                future.value = update;
                return true;
            }
        }
    }
}
