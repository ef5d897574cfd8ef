/*
 * Function0 whose kind, fixed at construction, selects the value that invoke returns. Most kinds
 * only read a clock, a Build field or TunnelStateHolder.status. Kind 10 writes
 * ServiceJournal.lastSeenSeq, and the fallback kind may replace the tunnel status.
 */
package app.core;

import android.os.Build;
import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.tunnel.ConnectionStatus;
import app.tunnel.ServiceJournal;
import app.tunnel.TunnelStateHolder;
import app.tunnel.TunnelStatus;
import app.tunnel.VpnLog;
import kotlin.jvm.internal.Intrinsics;

/**
 * kind picks the value. 0, 1 and 9 give elapsedRealtime, 2 to 7 give Build fields, 8 gives the
 * current status, 10 stores a journal mark, and anything else runs the service start check.
 */
public final class SupplierFunction implements Function0 {
    public final int kind;

    public SupplierFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        // Kinds 0, 1 and 9 return the same value; elapsedRealtime counts milliseconds since boot,
        // including sleep, which makes it fit for timing intervals.
        if (i == 0) {
            return Long.valueOf(SystemClock.elapsedRealtime());
        }
        if (i == 1) {
            return Long.valueOf(SystemClock.elapsedRealtime());
        }
        if (i == 2) {
            return Build.SUPPORTED_ABIS;
        }
        if (i == 3) {
            return Build.BRAND;
        }
        if (i == 4) {
            return Build.DEVICE;
        }
        if (i == 5) {
            return Build.PRODUCT;
        }
        if (i == 6) {
            return Build.DISPLAY;
        }
        if (i == 7) {
            return Build.VERSION.INCREMENTAL;
        }
        if (i == 8) {
            return TunnelStateHolder.status;
        }
        if (i != 9) {
            if (i != 10) {
                final TunnelStatus status = TunnelStateHolder.status;
                // Acts only while the status is still CONNECTING with code queued; in that case it
                // logs and switches to an ERROR status with code service_no_start, and otherwise
                // it leaves the status unchanged.
                if (status.stage == ConnectionStatus.CONNECTING && Intrinsics.areEqual(status.code, "queued")) {
                    VpnLog.log("service: команда до службы не дошла и со второго раза", "error");
                    TunnelStateHolder.setStatus(new TunnelStatus(ConnectionStatus.ERROR, "service_no_start", "Служба подключения не отвечает", 16370), null);
                }
                return Unit.INSTANCE;
            }
            // Stores the current entryCounter value as lastSeenSeq.
            ServiceJournal.lastSeenSeq = ServiceJournal.entryCounter.get();
            return Unit.INSTANCE;
        }
        return Long.valueOf(SystemClock.elapsedRealtime());
    }
}
