package app.tunnel;

/**
 * A "health ok" line to log: the ok checks since the last such line, and whether it follows failures.
 */
public final class HealthOkNote {
    public final int ticks;
    public final boolean afterFailures;

    public HealthOkNote(int ticks, boolean afterFailures) {
        this.ticks = ticks;
        this.afterFailures = afterFailures;
    }
}
