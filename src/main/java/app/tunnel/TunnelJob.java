/*
 * Runs one of three supervisor-side jobs chosen by kind: removing a controller from a dispatcher's
 * listener list, shutting the supervisor down, or adopting a fresh node list into the running
 * config. Shutdown cancels five scheduled tokens, tears the tunnel down and ends the session
 * series, and in a finally block releases the latch and quits the worker. Adoption keeps the
 * engine when the tunnel is connected and only remaps nodeIndex to the active node's position in
 * the new list. Otherwise it stores the new config and resets nodeIndex to zero.
 */
package app.tunnel;

import android.content.Context;

import app.listeners.Dispatcher;
import app.hashing.HashUtil;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class TunnelJob implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    public TunnelJob(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Dispatcher dispatcher = (Dispatcher) this.first;
                VpnController vpnController = (VpnController) this.second;
                // remove drops the first equal entry. Since ListenerDispatch never adds a
                // controller twice, this fully unregisters it; removing an absent controller
                // changes nothing.
                dispatcher.listeners.remove(vpnController);
                return Unit.INSTANCE;
            case 1:
                TunnelSupervisor tunnelSupervisor = (TunnelSupervisor) this.first;
                CountDownLatch countDownLatch = (CountDownLatch) this.second;
                try {
                    tunnelSupervisor.cancelScheduled(TunnelSupervisor.connectToken);
                    tunnelSupervisor.cancelScheduled(TunnelSupervisor.healthToken);
                    tunnelSupervisor.cancelScheduled(TunnelSupervisor.reconnectToken);
                    tunnelSupervisor.cancelScheduled(TunnelSupervisor.networkToken);
                    tunnelSupervisor.cancelScheduled(TunnelSupervisor.stallToken);
                    tunnelSupervisor.teardown("shutdown");
                    SessionTracker.endSeries(tunnelSupervisor.appContext(), "stopped", "shutdown");
                    return Unit.INSTANCE;
                } finally {
                    countDownLatch.countDown();
                    tunnelSupervisor.worker.quitSafely();
                }
            default:
                TunnelSupervisor tunnelSupervisor2 = (TunnelSupervisor) this.first;
                TunnelConfig tunnelConfig = (TunnelConfig) this.second;
                // Adoption is ignored entirely when the supervisor is not running or holds no
                // config.
                if (tunnelSupervisor2.running) {
                    TunnelConfig tunnelConfig2 = tunnelSupervisor2.config;
                    if (tunnelConfig2 != null) {
                        TunnelConfig withoutSwitch = TunnelConfig.withoutSwitch(tunnelConfig);
                        TunnelNode tunnelNode = tunnelSupervisor2.currentNode;
                        if (tunnelSupervisor2.state == ConnectionStatus.CONNECTED && tunnelSupervisor2.engine != null && tunnelNode != null) {
                            // When the old and new node lists are equal, only a log line is
                            // written and config and nodeIndex stay as they are.
                            if (!Intrinsics.areEqual(tunnelConfig.nodes, tunnelConfig2.nodes)) {
                                List nodes = tunnelConfig.nodes;
                                String variant = tunnelNode.variant;
                                String tag = tunnelNode.tag;
                                Iterator it = nodes.iterator();
                                int position = 0;
                                while (true) {
                                    if (it.hasNext()) {
                                        TunnelNode tunnelNode2 = (TunnelNode) it.next();
                                        // The first pass looks for a node matching the active
                                        // node's tag, variant and lap. Example: active node A, v,
                                        // lap 2 in the new list [B v 1, A v 1, A v 2] gives
                                        // position 2.
                                        if (Intrinsics.areEqual(tunnelNode2.tag, tag) && Intrinsics.areEqual(tunnelNode2.variant, variant) && Intrinsics.areEqual(tunnelNode2.lap, tunnelNode.lap)) {
                                            break;
                                        } else {
                                            position++;
                                        }
                                    } else {
                                        position = -1;
                                        break;
                                    }
                                }
                                // No exact match: fall back to the first node with the same tag and variant
                                if (position < 0) {
                                    Iterator it2 = nodes.iterator();
                                    position = 0;
                                    while (true) {
                                        if (it2.hasNext()) {
                                            TunnelNode tunnelNode3 = (TunnelNode) it2.next();
                                            if (Intrinsics.areEqual(tunnelNode3.tag, tag) && Intrinsics.areEqual(tunnelNode3.variant, variant)) {
                                                break;
                                            } else {
                                                position++;
                                            }
                                        } else {
                                            position = -1;
                                            break;
                                        }
                                    }
                                }
                                tunnelSupervisor2.config = withoutSwitch;
                                // With lap 3 in the example above, the first pass fails and the
                                // fallback returns position 1 for the first A v entry. If there is
                                // no A v entry at all, nodeIndex becomes -1.
                                tunnelSupervisor2.nodeIndex = position >= 0 ? position : -1;
                                Context context = tunnelSupervisor2.appContext();
                                try {
                                    // The adopted config is persisted without its switch id, so a
                                    // reconnect that reads preferences gets the new list; a write
                                    // failure is only logged.
                                    context.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit().putString("config", withoutSwitch.toJson().toString()).commit();
                                } catch (Throwable error) {
                                    VpnLog.logError("store config write", error);
                                }
                                int size = tunnelConfig.nodes.size();
                                String entryTag = tunnelNode.tag;
                                String describeDetails = tunnelNode.describeDetails();
                                String placement;
                                if (position >= 0) {
                                    // position + 1 makes the logged place one-based, so index 2 is
                                    // logged as place 3.
                                    placement = HashUtil.format(position + 1, "в новом круге ", "-й");
                                } else {
                                    placement = "в новом круге отсутствует — следующий переход с начала круга";
                                }
                                VpnLog.log("adopt: свежие узлы приняты без перезапуска ядра — узлов " + size + ", активный вход " + entryTag + describeDetails + " " + placement, "info");
                                return Unit.INSTANCE;
                            }
                            VpnLog.log("adopt: узлы те же (" + tunnelConfig.nodes.size() + ") — ничего не меняем", "info");
                            return Unit.INSTANCE;
                        }
                        // When the state is not CONNECTED, there is no engine or no node is
                        // current, the new config replaces the old one and nodeIndex restarts at
                        // 0, since there is no active node to keep a place for.
                        tunnelSupervisor2.config = withoutSwitch;
                        tunnelSupervisor2.nodeIndex = 0;
                        Context context2 = tunnelSupervisor2.appContext();
                        try {
                            context2.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit().putString("config", withoutSwitch.toJson().toString()).commit();
                        } catch (Throwable error) {
                            VpnLog.logError("store config write", error);
                        }
                        VpnLog.log("adopt: туннель не подтверждён (" + tunnelSupervisor2.state.label() + ") — свежие узлы (" + tunnelConfig.nodes.size() + ") возьмёт следующий круг", "info");
                        return Unit.INSTANCE;
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
