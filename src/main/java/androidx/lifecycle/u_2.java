package androidx.lifecycle;

/**
 * Minimal class: ProcessLifecycleOwner's state as its delayed pause/stop lambda (TaskRunner 2) reads it:
 * a started count, b resumed count, c pause sent, d stop sent, f registry.
 */
public final class u_2 implements LifecycleOwner {
    public int a;
    public int b;
    public boolean c = true;
    public boolean d = true;
    public final LifecycleRegistry f = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return f;
    }
}
