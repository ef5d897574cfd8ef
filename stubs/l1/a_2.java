// Stand-in for datatransport's SchedulerConfig (obfuscated name): a clock and a config value per priority.
package l1;

import java.util.Map;

public final class a_2 {
    public final o1.a_2 clock;
    public final Map<c1.d_2, b_2> values;

    public a_2(o1.a_2 clock, Map<c1.d_2, b_2> values) {
        this.clock = clock;
        this.values = values;
    }
}
