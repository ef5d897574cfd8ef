package data;

/**
 * Box for the final traffic stats that stop stores, so a stored null ("no stats") differs from
 * "nothing stored". kind is the id of the merged holder class (9 for the stats slot).
 */
public final class StatsSlot {
    public final int kind;
    public final Object stats;

    public StatsSlot(int kind, Object stats) {
        this.kind = kind;
        this.stats = stats;
    }
}
