/*
 * Runnable whose kind, fixed at construction, selects one of three jobs. Kind 0 tears down a
 * leftover core in three steps. Any kind other than 0 or 1 republishes the network snapshot
 * through NetworkMonitor's shared static fields when the snapshot changes.
 */
package app.core;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import renreNo.RenreNo;

import app.network.NetworkMonitor;
import app.tunnel.VpnLog;

/**
 * kind 0 shuts down an orphaned core, 1 only reads a static field, and any other value checks the
 * network snapshot.
 */
public final class MaintenanceTask implements Runnable {
    public final int kind;

    public MaintenanceTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind != 0) {
            if (this.kind == 1) {
                // Только чтение статического поля.
                int ignored = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
            }
            Context context = NetworkMonitor.appContext;
            // Without an application context, nothing is compared or stored.
            if (context != null) {
                String snapshot = NetworkMonitor.snapshotNetworks(context);
                if (!snapshot.equals(NetworkMonitor.lastSnapshot)) {
                    // lastSnapshot is updated before the callback runs, and even when no callback
                    // is set, so the same snapshot is never reported twice in a row.
                    NetworkMonitor.lastSnapshot = snapshot;
                    app.service.EventSink callback = NetworkMonitor.callback;
                    if (callback != null) {
                        callback.a(snapshot);
                    }
                    return;
                }
                return;
            }
            return;
        }
        // Each shutdown step has its own try/catch, so a failure to stop the tunnel bridge is
        // logged and the core stop and DNS reset still run.
        try {
            TunBridge.stopTunnel("orphan", null);
        } catch (Throwable e) {
            VpnLog.logError("core: мост осиротевшего ядра не погас", e);
        }
        try {
            BridgeCall.stopXray();
        } catch (Throwable e2) {
            VpnLog.logError("core: осиротевшее ядро не погасло", e2);
        }
        try {
            RenreNo.resetDNS();
        } catch (Throwable e3) {
            VpnLog.logError("core: resetDNS отказал", e3);
        }
    }
}
