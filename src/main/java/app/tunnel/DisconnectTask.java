/*
 * Runs one deferred tunnel action against a TunnelSupervisor, chosen by kind. Kinds 0 and 1 start
 * a connect attempt with the stored reason, and any other kind performs a full disconnect. The
 * disconnect first clears the running flag, the persisted desired state and the pending connect,
 * health and reconnect jobs, then resets the uplink wait. It then publishes DISCONNECTING, tears
 * the tunnel down, publishes DISCONNECTED, records the stop and ends the session series, and
 * finally posts a callback to the service's main handler.
 */
package app.tunnel;

import app.dispatch.CallbackRunner;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import ru.welbelix.app.vpn.WelbelixVpnService;

public final class DisconnectTask implements Function0 {
    public final int kind;
    public final TunnelSupervisor owner;
    public final String reason;

    public DisconnectTask(TunnelSupervisor tunnelSupervisor, String reason, int kind) {
        this.kind = kind;
        this.owner = tunnelSupervisor;
        this.reason = reason;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.owner.startConnect(this.reason);
                return Unit.INSTANCE;
            case 1:
                this.owner.startConnect(this.reason);
                return Unit.INSTANCE;
            default:
                TunnelSupervisor tunnelSupervisor = this.owner;
                String reason = this.reason;
                // The three tokens are cancelled before teardown so that connect, health or
                // reconnect jobs already queued do not run after the tunnel is gone.
                tunnelSupervisor.running = false;
                TunnelHelper.storeDesired(tunnelSupervisor.appContext(), false);
                tunnelSupervisor.cancelScheduled(TunnelSupervisor.connectToken);
                tunnelSupervisor.cancelScheduled(TunnelSupervisor.healthToken);
                tunnelSupervisor.cancelScheduled(TunnelSupervisor.reconnectToken);
                UplinkTracker uplink = tunnelSupervisor.uplink;
                synchronized (uplink) {
                    uplink.waiting = false;
                    uplink.rechecks = 0;
                }
                TunnelSupervisor.publishState(tunnelSupervisor, ConnectionStatus.DISCONNECTING, null, "disconnect", reason, null, 0L, 242);
                tunnelSupervisor.teardown("disconnect");
                TunnelSupervisor.publishState(tunnelSupervisor, ConnectionStatus.DISCONNECTED, null, "disconnect", reason, null, 0L, 242);
                TunnelHelper.storeStopState(tunnelSupervisor.appContext(), "disconnect", reason);
                SessionTracker.endSeries(tunnelSupervisor.appContext(), "stopped", "disconnect");
                WelbelixVpnService service = tunnelSupervisor.service;
                service.mainHandler.post(new CallbackRunner(13, "disconnect", service));
                return Unit.INSTANCE;
        }
    }
}
