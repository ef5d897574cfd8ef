package app.listeners;

import java.util.ArrayList;

/**
 * Listener registry: the executor that delivers to the listeners (a StatsFunction(5), which posts a
 * Function0 to the main thread) and the registered listeners (VpnController).
 */
public final class Dispatcher {
    public Object executor;
    public ArrayList listeners;
}
