/*
 * Dispatches a small set of supervisor actions by kind, run as jobs posted by other classes. The
 * actions are: logging whether another VPN is active, network verification, connecting after the
 * network returns or on an uplink recheck, health and stall checks, handling a revoked VPN, and
 * creating a probe wake lock. For example, NetworkChangeTask posts kind 1 for verification and
 * kind 2 for the network_back connect.
 */
package app.tunnel;

import android.os.PowerManager;
import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TunnelCommand implements Function0 {
    public final int kind;
    public final TunnelSupervisor owner;

    public TunnelCommand(TunnelSupervisor tunnelSupervisor, int kind) {
        this.kind = kind;
        this.owner = tunnelSupervisor;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                TunnelSupervisor tunnelSupervisor = this.owner;
                VpnLog.log("revoke cause: чужой VPN активен=" + TunnelHelper.hasVpnExceptSelf(tunnelSupervisor.appContext()), "info");
                return Unit.INSTANCE;
            case 1:
                this.owner.networkVerify();
                return Unit.INSTANCE;
            case 2:
                this.owner.startConnect("network_back");
                return Unit.INSTANCE;
            case 3:
                TunnelSupervisor tunnelSupervisor2 = this.owner;
                // A periodic health check runs only while running, CONNECTED and with an engine
                // present, and only once at least 30000 ms have passed since lastHealthAt. The
                // pending health job is cancelled first so the check is not run twice.
                if (tunnelSupervisor2.running && tunnelSupervisor2.state == ConnectionStatus.CONNECTED && tunnelSupervisor2.engine != null && SystemClock.elapsedRealtime() - tunnelSupervisor2.lastHealthAt >= 30000) {
                    tunnelSupervisor2.cancelScheduled(TunnelSupervisor.healthToken);
                    tunnelSupervisor2.healthCheck();
                }
                return Unit.INSTANCE;
            case 4:
                this.owner.healthCheck();
                return Unit.INSTANCE;
            case 5:
                this.owner.startConnect("uplink_recheck");
                return Unit.INSTANCE;
            case 6:
                this.owner.stallCheck();
                return Unit.INSTANCE;
            case 7:
                this.owner.networkVerify();
                return Unit.INSTANCE;
            case 8:
                this.owner.stallCheck();
                return Unit.INSTANCE;
            case 9:
                TunnelSupervisor tunnelSupervisor3 = this.owner;
                // Running, desired and consent are cleared and pending jobs are cancelled before
                // fail, so no queued connect, health or reconnect job runs after the
                // revocation.
                tunnelSupervisor3.running = false;
                TunnelHelper.storeDesired(tunnelSupervisor3.appContext(), false);
                TunnelHelper.storeConsent(tunnelSupervisor3.appContext(), false);
                tunnelSupervisor3.cancelScheduled(TunnelSupervisor.connectToken);
                tunnelSupervisor3.cancelScheduled(TunnelSupervisor.healthToken);
                tunnelSupervisor3.cancelScheduled(TunnelSupervisor.reconnectToken);
                // fail is called here with its last argument true, whereas ReconnectTask passes
                // false for a missing config.
                tunnelSupervisor3.fail("vpn_revoked", "VPN отключён: его забрало другое приложение или его выключили в настройках", true);
                Object stallToken = TunnelSupervisor.stallToken;
                tunnelSupervisor3.cancelScheduled(stallToken);
                // Kind 0 is posted 300 ms later under the stall token, replacing any pending stall
                // check, and logs whether another VPN is active.
                tunnelSupervisor3.postDelayed(stallToken, 300L, new TunnelCommand(tunnelSupervisor3, 0));
                return Unit.INSTANCE;
            default:
                TunnelSupervisor tunnelSupervisor4 = this.owner;
                PowerManager.WakeLock wakeLock = null;
                try {
                    Object systemService = tunnelSupervisor4.appContext().getSystemService("power");
                    systemService.getClass();
                    PowerManager powerManager = (PowerManager) systemService;
                    // The lock is partial and not reference counted, so a single release frees it.
                    // It is returned without being acquired, and null is returned when the power
                    // service or the lock cannot be obtained.
                    PowerManager.WakeLock newWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example.vpn:probe");
                    newWakeLock.setReferenceCounted(false);
                    wakeLock = newWakeLock;
                } catch (Throwable error) {
                    VpnLog.logError("wakelock: не получили", error);
                }
                return wakeLock;
        }
    }
}
