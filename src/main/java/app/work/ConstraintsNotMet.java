/*
 * Holds the reason code a constraints-not-met report comes with, fixed once at construction.
 */
package app.work;

/** Minimal class: ConstraintsState.ConstraintsNotMet(reason). */
public final class ConstraintsNotMet extends ConstraintState {
    public final int reason;

    public ConstraintsNotMet(int reason) {
        this.reason = reason;
    }
}
