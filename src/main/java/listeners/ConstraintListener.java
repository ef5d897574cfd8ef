package listeners;

import flow.ReadResult;

/** Minimal class: a ConstraintTracker listener as CallbackRunner 12 reads it (its controller and its channel). */
public final class ConstraintListener {
    public final ConstraintCheck check;
    public final ReadResult channel;

    public ConstraintListener(ConstraintCheck check, ReadResult channel) {
        this.check = check;
        this.channel = channel;
    }
}
