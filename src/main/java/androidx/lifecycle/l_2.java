package androidx.lifecycle;

/** LifecycleRegistry under its shortened name; d(event) = handleLifecycleEvent. */
public class l_2 extends LifecycleRegistry {
    public l_2(LifecycleOwner owner) {
        super(owner);
    }

    public final void d(Lifecycle.Event event) {
        handleLifecycleEvent(event);
    }
}
