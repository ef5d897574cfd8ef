package app.work;

/** Minimal class: ConstraintsState.ConstraintsMet (one shared instance). */
public final class ConstraintsMet extends ConstraintState {
    public static final ConstraintsMet instance = new ConstraintsMet();

    private ConstraintsMet() {
    }
}
