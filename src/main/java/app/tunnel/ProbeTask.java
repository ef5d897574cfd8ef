/*
 * Runnable that probes one node and records its latency and state in a shared Reachability
 * session. It then wakes threads waiting on the session lock and, for the session's target node
 * only, turns the state into the directOk flag.
 */
package app.tunnel;

import kotlin.jvm.functions.Function2;

public final class ProbeTask implements Runnable {
    public final Function2 $fallback;
    public final Target $node;
    public final Function2 $probe;
    public final Reachability $session;
    public final Target $target;
    public final int $timeoutMs;

    public ProbeTask(Function2 probe, Target node, int timeoutMs, Reachability session, Target target, Function2 fallback) {
        this.$probe = probe;
        this.$node = node;
        this.$timeoutMs = timeoutMs;
        this.$session = session;
        this.$target = target;
        this.$fallback = fallback;
    }

    @Override
    public final void run() {
        ProbeState probeState;
        try {
            // Any failure of the probe, thrown errors included, is recorded as ProbeState.UNKNOWN
            // instead of escaping the thread.
            probeState = (ProbeState) this.$probe.invoke(this.$node, Integer.valueOf(this.$timeoutMs));
        } catch (Throwable ignored) {
            probeState = ProbeState.UNKNOWN;
        }
        Target node = this.$node;
        Reachability session = this.$session;
        // Elapsed time counts from the session start, not from this task, so a task that waited
        // 250 ms before running records at least 250.
        long elapsedMs = (System.nanoTime() - session.startNanos) / 1000000L;
        session.latencies.put(node, Long.valueOf(elapsedMs));
        session.states.put(node, probeState);
        synchronized (session.lock) {
            // Results are stored before notifyAll, so woken waiters find them in latencies and
            // states.
            session.lock.notifyAll();
        }
        // Only the target node's result sets the session's directOk flag.
        if (node.equals(this.$target)) {
            int ordinal = probeState.ordinal();
            Boolean active = null;
            // Ordinal 0 asks the fallback with a fixed 4000 ms timeout, ordinal 1 gives false and
            // ordinal 2 leaves null; a fallback that throws also leaves null.
            if (ordinal != 0) {
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        throw new a0.c_2();
                    }
                } else {
                    active = Boolean.FALSE;
                }
            } else {
                try {
                    active = (Boolean) this.$fallback.invoke(node, Integer.valueOf(4000));
                } catch (Throwable ignored) {
                }
            }
            session.directOk = active;
        }
    }
}
