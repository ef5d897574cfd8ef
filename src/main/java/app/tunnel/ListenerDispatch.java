/*
 * Carries one of two listener actions on a Dispatcher, with the kind set by the constructor used.
 * Kind 0 pushes a status and stats snapshot once for each registered VpnController. Kind 1
 * registers a controller, runs the supplied function, and then reports the currently held status
 * with no stats.
 */
package app.tunnel;

import app.core.SupplierFunction;
import app.listeners.Dispatcher;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ListenerDispatch implements Function0 {
    public final int kind;
    public final Dispatcher group;
    public final Object payload;
    public final Object extra;

    public ListenerDispatch(Dispatcher dispatcher, TunnelStatus tunnelStatus, TunnelStats tunnelStats) {
        this.kind = 0;
        this.group = dispatcher;
        this.payload = tunnelStatus;
        this.extra = tunnelStats;
    }

    public ListenerDispatch(Dispatcher dispatcher, VpnController vpnController, SupplierFunction supplierFunction, SupplierFunction supplierFunction2) {
        this.kind = 1;
        this.group = dispatcher;
        this.payload = vpnController;
        this.extra = supplierFunction;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Dispatcher dispatcher = this.group;
                TunnelStatus tunnelStatus = (TunnelStatus) this.payload;
                TunnelStats tunnelStats = (TunnelStats) this.extra;
                // Iterate over a copy so listeners may unregister while being notified
                Iterator it = ((List) e4.l_2.W((ArrayList) dispatcher.listeners)).iterator();
                while (it.hasNext()) {
                    ((VpnController) it.next()).getClass();
                    // onStateChanged is called statically, so each listener in the loop triggers
                    // the same call; the getClass call on the entry only rejects a null listener.
                    VpnController.onStateChanged(tunnelStatus, tunnelStats);
                }
                return Unit.INSTANCE;
            default:
                Dispatcher dispatcher2 = this.group;
                VpnController vpnController = (VpnController) this.payload;
                SupplierFunction supplierFunction = (SupplierFunction) this.extra;
                ArrayList arrayList = dispatcher2.listeners;
                // The contains check keeps a controller from being registered twice, so calling
                // this repeatedly does not multiply later notifications.
                if (!arrayList.contains(vpnController)) {
                    arrayList.add(vpnController);
                }
                // The supplier runs after registration and before the initial status report.
                supplierFunction.invoke();
                VpnController.onStateChanged(TunnelStateHolder.status, null);
                return Unit.INSTANCE;
        }
    }
}
