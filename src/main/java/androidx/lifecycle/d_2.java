package androidx.lifecycle;

/** Lifecycle.Event constants under their shortened class name. */
public final class d_2 {
    public static final Lifecycle.Event ON_PAUSE = Lifecycle.Event.ON_PAUSE;
    public static final Lifecycle.Event ON_STOP = Lifecycle.Event.ON_STOP;

    private d_2() {
    }
}
