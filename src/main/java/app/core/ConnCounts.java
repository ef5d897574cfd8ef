package app.core;

/** Счётчики подключений одной группы трафика. */
public final class ConnCounts {
    /**
     * buildReport resets all three to zero after every report.
     */
    public int total;
    public int direct;
    public int blocked;
}
