package tunnel;

import app.listeners.Dispatcher;
import app.tunnel.TunnelStateHolder;

/** The tunnel listener registry as MainActivity names it: the one TunnelStateHolder keeps. */
public final class TunnelExecutors {
    public static final Dispatcher dispatcher = TunnelStateHolder.store;

    private TunnelExecutors() {
    }
}
