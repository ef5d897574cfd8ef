package app.work;

/** Minimal type: androidx.work ConstraintsState as CallbackRunner 12 sends it. */
public abstract class ConstraintState {
}
