// Stand-in for one obfuscated library name the optimiser gave several classes (datatransport WorkScheduler / HttpRequest, fragment FragmentManager / AnimationInfo): the union of the members the files use.
package androidx.lifecycle;

public class d0 {
    public Object e;
    public Object f;
    public Object g;
    public final int kind;
    public final boolean flag;

    public d0() {
        this(0, false);
    }

    public d0(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    /** FragmentManager.dispatchConfigurationChanged(recursive): no fragments here. */
    public void c(boolean recursive) {
    }

    /** FragmentManager.dispatchLowMemory(recursive): no fragments here. */
    public void d(boolean recursive) {
    }

    /** WorkScheduler.schedule(transportContext, attempt, force): nothing is scheduled here. */
    public void o(Object transportContext, int attemptNumber, boolean force) {
    }
}
