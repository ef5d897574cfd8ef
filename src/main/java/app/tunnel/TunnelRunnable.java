/*
 * Wraps a Function0 as a Runnable; when run, each kind passes the callback to the owner's
 * supervise method, so the kind value does not change what happens.
 */
package app.tunnel;

import kotlin.jvm.functions.Function0;

public final class TunnelRunnable implements Runnable {
    public final int kind;
    public final Function0 callback;
    public final TunnelSupervisor owner;

    public TunnelRunnable(TunnelSupervisor tunnelSupervisor, Function0 callback, int kind) {
        this.kind = kind;
        this.owner = tunnelSupervisor;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.supervise(this.callback);
                return;
            default:
                this.owner.supervise(this.callback);
                return;
        }
    }
}
