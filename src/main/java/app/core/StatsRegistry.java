/*
 * Shared TrafficMonitor for kind-0 StatsFunction, built with an elapsedRealtime supplier.
 */
package app.core;

public abstract class StatsRegistry {
    public static final TrafficMonitor stats = new TrafficMonitor(new SupplierFunction(1));
}
