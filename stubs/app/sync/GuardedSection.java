// Stand-in for datatransport's SynchronizationGuard.CriticalSection.
package app.sync;

public interface GuardedSection {
    Object run();
}
