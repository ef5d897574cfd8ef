/*
 * Holds a single StatsSlot; volatile makes each write visible to later reads on other threads.
 */
package app.core;

public final class ValueHolder {
    public volatile data.StatsSlot value;
}
