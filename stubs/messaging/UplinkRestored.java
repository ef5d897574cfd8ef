// Stand-in for datatransport's WorkInitializer: the executor queue, the event store and the work scheduler.
package messaging;

public final class UplinkRestored {
    public Object queue;
    public Object store;
    public Object scheduler;
}
