package app.tunnel;

import kotlin.jvm.functions.Function0;

/** Checks a supervisor against the generation captured at creation. */
public final class StateCheck implements Function0 {
    public final int variant;
    public final TunnelSupervisor supervisor;
    public final int generation;

    public StateCheck(final TunnelSupervisor supervisor, final int generation, final int variant) {
        super();
        this.variant = variant;
        this.supervisor = supervisor;
        this.generation = generation;
    }

    @Override
    public final Object invoke() {
        // Variants 1 and 2 both call cycleSuperseded. Variant 3 reads the supervisor fields
        // directly. Any other value falls back to healthSuperseded, like variant 0.
        boolean result;
        switch (variant) {
            case 0:
                result = TunnelSupervisor.healthSuperseded(supervisor, generation);
                break;
            case 1:
                result = TunnelSupervisor.cycleSuperseded(supervisor, generation);
                break;
            case 2:
                result = TunnelSupervisor.cycleSuperseded(supervisor, generation);
                break;
            case 3:
                // stale when the supervisor stopped or moved to another generation
                return !supervisor.running || supervisor.generation.get() != generation;
            default:
                result = TunnelSupervisor.healthSuperseded(supervisor, generation);
                break;
        }
        return result;
    }
}
