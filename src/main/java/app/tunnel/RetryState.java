package app.tunnel;

import app.core.SupplierFunction;

/**
 * active and count are changed under this object's monitor by StartTask and DisconnectTask.
 */
public final class RetryState {
    public final SupplierFunction listener;
    public int count;
    public boolean active;
    public int retries;
    public long since;
    public long lastTime;

    public RetryState(SupplierFunction listener) {
        this.listener = listener;
        this.lastTime = -1L;
    }
}
