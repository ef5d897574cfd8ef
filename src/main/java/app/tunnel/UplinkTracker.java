package app.tunnel;

import app.core.SupplierFunction;

/**
 * active and count are changed under this object's monitor by StartTask and DisconnectTask.
 */
public final class UplinkTracker {
    public final SupplierFunction clock;
    public int rechecks;
    public boolean waiting;
    public int okTicks;
    public long waitingSince;
    public long lastOkLogAt;

    public UplinkTracker(SupplierFunction listener) {
        this.clock = listener;
        this.lastOkLogAt = -1L;
    }
}
