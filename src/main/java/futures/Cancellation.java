package futures;

/** Minimal class under the name the unreached WorkManager fragment in app.dispatch uses (AbstractFuture.Cancellation): a cancelled result's value. */
public final class Cancellation {
    public final boolean wasInterrupted;

    public Cancellation(boolean wasInterrupted) {
        this.wasInterrupted = wasInterrupted;
    }
}
