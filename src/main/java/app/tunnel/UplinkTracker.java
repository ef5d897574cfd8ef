package app.tunnel;

import app.core.SupplierFunction;

/**
 * waiting and rechecks are changed under this object's monitor by StartTask and DisconnectTask.
 */
public final class UplinkTracker {
    public final SupplierFunction clock;
    public int rechecks;
    public boolean waiting;
    public int okTicks;
    public long waitingSince;
    public long lastOkLogAt;

    public UplinkTracker(SupplierFunction clock) {
        this.clock = clock;
        this.lastOkLogAt = -1L;
    }
}
