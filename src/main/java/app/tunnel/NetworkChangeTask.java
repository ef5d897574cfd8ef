/*
 * Reacts to a network availability change, but only while the supervisor is running. It logs the
 * change with the current stage and a network summary. When connected, it schedules a delayed
 * network verification; when connecting and the network is available, it schedules a quick connect
 * attempt.
 */
package app.tunnel;

import android.os.SystemClock;

import app.network.NetworkMonitor;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NetworkChangeTask implements Function0 {
    public final TunnelSupervisor owner;
    public final boolean available;
    public final String reason;

    public NetworkChangeTask(TunnelSupervisor tunnelSupervisor, boolean available, String reason) {
        this.owner = tunnelSupervisor;
        this.available = available;
        this.reason = reason;
    }

    @Override
    public final Object invoke() {
        int delayIndex;
        TunnelSupervisor tunnelSupervisor = this.owner;
        boolean available = this.available;
        String reason = this.reason;
        if (tunnelSupervisor.running) {
            String label = tunnelSupervisor.state.label();
            String reasonPart = "";
            // An empty reason adds nothing, so the log line has no doubled space.
            if (reason.length() != 0) {
                reasonPart = reason.concat(" ");
            }
            VpnLog.log("net_change available=" + (available ? 1 : 0) + " stage=" + label + " " + reasonPart + NetworkMonitor.getNetworkSummary(tunnelSupervisor.appContext()), "info");
            ConnectionStatus state = tunnelSupervisor.state;
            if (state == ConnectionStatus.CONNECTED) {
                long connectedSince = tunnelSupervisor.connectedSince;
                // The delay sequence starts over once the connection has lasted a minute
                if (connectedSince > 0 && SystemClock.elapsedRealtime() - connectedSince >= 60000) {
                    tunnelSupervisor.netChanges = 0;
                }
                int netChanges = tunnelSupervisor.netChanges;
                int[] iArr = TunnelSupervisor.PROBE_DELAYS_S;
                // Repeated changes step through PROBE_DELAYS_S and stay on its last entry once it
                // runs out. For example, with a three-entry array the fourth and later changes all
                // reuse index 2. netChanges is incremented either way.
                if (netChanges < iArr.length) {
                    delayIndex = netChanges;
                } else {
                    delayIndex = iArr.length - 1;
                }
                tunnelSupervisor.netChanges = netChanges + 1;
                long delayMs = iArr[delayIndex] * 1000L;
                Object networkToken = TunnelSupervisor.networkToken;
                // Cancelling before posting leaves only one pending verification, and its verify
                // counters start from zero.
                tunnelSupervisor.cancelScheduled(networkToken);
                tunnelSupervisor.netVerifyCount = 0;
                tunnelSupervisor.netFailSince = 0L;
                tunnelSupervisor.postDelayed(networkToken, delayMs, new TunnelCommand(tunnelSupervisor, 1));
            } else if (available && state == ConnectionStatus.CONNECTING && !tunnelSupervisor.storming) {
                Object connectToken = TunnelSupervisor.connectToken;
                tunnelSupervisor.cancelScheduled(connectToken);
                tunnelSupervisor.postDelayed(connectToken, 300L, new TunnelCommand(tunnelSupervisor, 2));
            }
        }
        return Unit.INSTANCE;
    }
}
