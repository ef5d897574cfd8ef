/*
 * Function1 that returns the simple class name of a WorkItem, shared through one INSTANCE.
 */
package app.work;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import controllers.WorkItem;

// Maps an item to the simple name of its class
public final class SimpleNameMapper extends Lambda implements Function1 {
    /**
     * Arity 1 matches the single argument that invoke takes.
     */
    public static final SimpleNameMapper INSTANCE = new SimpleNameMapper(1);

    public SimpleNameMapper(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object item) {
        // A non-WorkItem argument fails the cast with ClassCastException, and null throws
        // NullPointerException at getClass.
        WorkItem workItem = (WorkItem) item;
        return workItem.getClass().getSimpleName();
    }
}
