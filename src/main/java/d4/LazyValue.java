package d4;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * Kotlin's synchronized lazy value (also spelled d4.f_2): the initializer runs once, on the first
 * get() or a(). A java.util.function.Supplier initializer is handed on as a Function0.
 */
public final class LazyValue {
    private final Lazy lazy;

    public LazyValue(Function0 initializer) {
        this.lazy = LazyKt.lazy(initializer);
    }

    public LazyValue(java.util.function.Supplier initializer) {
        this((Function0) initializer::get);
    }

    public Object get() {
        return lazy.getValue();
    }

    public Object a() {
        return get();
    }
}
