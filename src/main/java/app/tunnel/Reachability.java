/*
 * Tracks reachability checks for a set of addresses plus an optional control target, with a
 * deadline 2.5 seconds after construction. Other threads record results in states and latencies,
 * and an address with no entry in states is still pending. awaitReachable blocks on lock until a
 * chosen target is open, every tracked target has some state, or the deadline passes. If nobody
 * notifies on lock, a waiter rechecks only when its timed wait runs out. describe reads the same
 * maps without locking and turns them into a one-line status text.
 */
package app.tunnel;

import app.parcel.ParcelException;
import collections.CollectionUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import app.hashing.HashUtil;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class Reachability {
    public volatile Boolean directOk;
    public final Set<Target> addresses;
    public final Target controlTarget;
    public final long startNanos;
    public final long deadlineNanos;

    /**
     * Outcome per target, covering both the addresses and the control target; a missing key counts
     * as still being checked.
     */
    public final ConcurrentHashMap<Target, ProbeState> states;
    /**
     * describe reads these values as milliseconds for open addresses, and a missing entry prints
     * as 0.
     */
    public final ConcurrentHashMap<Target, Long> latencies;
    /**
     * Monitor that awaitReachable waits on; a waiter wakes early only when notified on this
     * object.
     */
    public final Object lock = new Object();

    public Reachability(Set<Target> addresses, Target controlTarget) {
        this.addresses = addresses;
        this.controlTarget = controlTarget;
        this.startNanos = System.nanoTime();
        // 2_500_000_000 ns is 2.5 s; the deadline is fixed at construction, so a late call to
        // awaitReachable gets only what is left of it.
        this.deadlineNanos = startNanos + 2_500_000_000L;
        this.states = new ConcurrentHashMap<>();
        this.latencies = new ConcurrentHashMap<>();
    }

    // Waits until the given target is open, every address has a state, or the deadline passes.
    public final void awaitReachable(Target ip) {
        synchronized (lock) {
            // A null ip never satisfies this condition, so that call returns only once every
            // target is known, nothing is tracked, or time is up.
            while (!((ip != null && states.get(ip) == ProbeState.OPEN))) {
                // Rebuilt on every pass as the addresses plus the control target, when there is
                // one.
                Set<Target> pending = SetsKt.plus(addresses, controlTarget != null ? SetsKt.setOf(controlTarget) : CollectionsKt.emptyList());
                // With no addresses and no control target there is nothing to wait for.
                if (pending.isEmpty())
                    return;

                // Any recorded state ends the wait here, whether OPEN, SHUT or UNKNOWN.
                boolean allKnown = true;
                for (Target t : pending) {
                    if (!states.containsKey(t)) {
                        allKnown = false;
                        break;
                    }
                }
                if (allKnown)
                    return;

                long remaining = deadlineNanos - System.nanoTime();
                if (remaining <= 0L)
                    return;

                // The remaining time is split for wait(long, int); for example, 1,234,567,890 ns
                // gives 1234 ms and 567,890 ns, and the nanosecond part always stays below
                // 1,000,000.
                long ms = remaining / 1_000_000L;
                int ns = (int) (remaining % 1_000_000L);
                try {
                    // wait releases lock while sleeping, and the loop rechecks everything after a
                    // notify, a timeout or a spurious wakeup.
                    lock.wait(ms, ns);
                } catch (InterruptedException e) {
                    // The interruption leaves as an unchecked throw rather than ending the wait
                    // quietly.
                    throw sneakyThrow(e);
                }
            }
        }
    }

    /**
     * index maps each address to a list of names, and those names form the address's label.
     */
    public final String describe(IndexFilter index) {
        List<String> alive = new ArrayList<>();
        List<String> silent = new ArrayList<>();
        int unknownCount = 0;
        int pendingCount = 0;

        for (Target addr : addresses) {
            String label = CollectionUtils.join((List) index.invoke(addr), "/", null, null, null, 62);
            ProbeState st = states.get(addr);
            // An address with no state is counted as pending; it is not put in any list.
            if (st == null) {
                pendingCount++;
                continue;
            }
            switch (st) {
                case OPEN:
                    Long latency = latencies.get(addr);
                    long ms = latency != null ? latency.longValue() : 0L;
                    // An open entry reads as the label, a space, and the latency, e.g. "a/b 40мс".
                    alive.add(label + " " + ms + "мс");
                    break;
                case SHUT:
                    silent.add(label);
                    break;
                case UNKNOWN:
                    unknownCount++;
                    break;
                default:
                    throw new ParcelException();
                }
        }

        // Elapsed time is measured from construction, not from the start of any wait.
        long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L;
        String controlNote = "";
        // The control target is reported only in this trailing note and is never counted among the
        // addresses.
        if (controlTarget != null) {
            ProbeState cs = states.get(controlTarget);
            if (cs == null) 
                controlNote = " · контроль ещё проверяется";
            else switch (cs) {
                case OPEN:
                    controlNote = " · контроль отвечает";
                    break;
                case SHUT:
                    controlNote = " · контроль молчит";
                    break;
                case UNKNOWN:
                    controlNote = " · контроль не знаем";
                    break;
                default:
                    throw new ParcelException();
                }
        }

        // The total covers the addresses only; it excludes the control target.
        int total = addresses.size();
        int aliveCount = alive.size();
        // The parenthesised list of names appears only when at least one address falls in that
        // group.
        String aliveParens = alive.isEmpty() ? "" : HashUtil.concat(" (", CollectionUtils.join(alive, ", ", null, null, null, 62), ")");
        int silentCount = silent.size();
        String silentParens = silent.isEmpty() ? "" : HashUtil.concat(" (", CollectionUtils.join(silent, ", ", null, null, null, 62), ")");

        // The unknown and pending segments are added only when their counts are above zero; for
        // example, with 3 addresses where one is open and two are shut, neither segment appears.
        return "reach: адресов " + total + " за " + elapsedMs + "мс · " +
               "отвечают " + aliveCount + aliveParens + " · " +
               "молчат " + silentCount + silentParens + 
               (unknownCount > 0 ? HashUtil.withCount(unknownCount, " · не знаем ") : "") + 
               (pendingCount > 0 ? HashUtil.withCount(pendingCount, " · ещё проверяются ") : "") + 
               controlNote;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so the checked exception escapes unwrapped;
        // the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
