package androidx.lifecycle;

/** Minimal stand-in: the array factory (kind, flows) of the WorkManager combine fragment app.work.CombinedFlow. */
public final class z_2 {
    public final int kind;
    public final Object[] flows;

    public z_2(int kind, Object[] flows) {
        this.kind = kind;
        this.flows = flows;
    }
}
