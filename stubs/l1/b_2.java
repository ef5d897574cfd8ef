// Stand-in for datatransport's SchedulerConfig.ConfigValue (obfuscated name): delta, max allowed delay, flags.
package l1;

import java.util.Set;

public final class b_2 {
    public final long delta;
    public final long maxAllowedDelay;
    public final Set<c_2> flags;

    public b_2(long delta, long maxAllowedDelay, Set<c_2> flags) {
        this.delta = delta;
        this.maxAllowedDelay = maxAllowedDelay;
        this.flags = flags;
    }
}
