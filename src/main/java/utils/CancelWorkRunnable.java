/*
 * Runs the library's cancel-by-unique-name runnable against the wrapped manager's underlying
 * instance, synchronously on whichever thread calls run.
 */
package utils;

import impl.WorkManagerImpl;

/**
 * Cancels the work of one unique name (androidx CancelWorkRunnable.forName).
 */
public final class CancelWorkRunnable implements Runnable {
    private final WorkManagerImpl manager;
    private final String name;
    private final boolean allowReschedule;

    public CancelWorkRunnable(WorkManagerImpl manager, String name, boolean allowReschedule) {
        this.manager = manager;
        this.name = name;
        this.allowReschedule = allowReschedule;
    }

    @Override
    public void run() {
        // A new library runnable is built on each call, with allowReschedule passed through
        // unchanged.
        androidx.work.impl.utils.CancelWorkRunnable.forName(name, manager.real, allowReschedule).run();
    }
}
