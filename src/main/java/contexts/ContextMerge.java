package contexts;

/** Minimal stand-in for CoroutineContext.plus as the constraint fragment calls it. */
public final class ContextMerge {
    private ContextMerge() {
    }

    public static Object merge(Object context, Object element) {
        return new Object[]{context, element};
    }
}
