package app.tunnel;

/**
 * Two flags fixed at construction; the class holds no other state.
 */
public final class FlagPair {
    public final boolean enabled;
    public final boolean active;

    public FlagPair(boolean enabled, boolean active) {
        this.enabled = enabled;
        this.active = active;
    }
}
