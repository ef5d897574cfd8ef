/*
 * Wraps a factory so its value is built at most once and then cached, and of() returns an already
 * scoped provider as is instead of wrapping it twice. get() uses double-checked locking: a
 * volatile read of value skips the lock once it is set, and only the first caller inside the lock
 * runs the factory.
 */
package app.inject;

import javax.inject.Provider;

/**
 * Lock-based scoped provider: the wrapped factory is asked once, and every later
 * get() returns the same cached value.
 */
public final class ScopedProvider implements Provider {
    /**
     * Sentinel compared by identity, so a factory that returns null still gets its null cached.
     */
    public static final Object UNINITIALIZED = new Object();
    public volatile Factory delegate;
    public volatile Object value;

    /** Already-scoped providers pass through; a raw factory is wrapped. */
    public static Provider of(Factory delegate) {
        if ((Object) delegate instanceof ScopedProvider) return delegate;
        ScopedProvider result = new ScopedProvider();
        result.value = UNINITIALIZED;
        result.delegate = delegate;
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object get() {
        Object result = value;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = value;
                if (result == UNINITIALIZED) {
                    result = delegate.get();
                    // Locks are reentrant, so the factory may call back into this get() and store
                    // a value first; a different result then means a cycle, while an identical one
                    // is accepted.
                    Object currentValue = value;
                    if (currentValue != UNINITIALIZED && currentValue != result) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning "
                                + "different results: " + currentValue + " & " + result + ". This is likely "
                                + "due to a circular dependency.");
                    }
                    value = result;
                    // The factory is released once cached; it is not read again because value is
                    // no longer the sentinel.
                    delegate = null;
                }
            }
        }
        return result;
    }
}
