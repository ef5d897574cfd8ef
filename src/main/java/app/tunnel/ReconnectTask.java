/*
 * Handles a reconnect request on the supervisor. Requests whose command id no longer matches the
 * supervisor's generation counter are dropped. Otherwise it takes the config from memory or from
 * preferences, resets the retry counters, cancels pending jobs, stops any running engine and
 * starts a new connect. If no config can be found, the supervisor is failed with no_config
 * instead.
 */
package app.tunnel;

import android.content.Context;

import app.core.XrayController;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReconnectTask implements Function0 {
    public final TunnelSupervisor owner;
    public final String reason;
    public final int commandId;

    public ReconnectTask(TunnelSupervisor tunnelSupervisor, String reason, int commandId) {
        this.owner = tunnelSupervisor;
        this.reason = reason;
        this.commandId = commandId;
    }

    @Override
    public final Object invoke() {
        TunnelSupervisor tunnelSupervisor = this.owner;
        String reason = this.reason;
        int commandId = this.commandId;
        // Only the request whose id equals the current generation proceeds; any other request only
        // logs and returns.
        if (commandId != tunnelSupervisor.generation.get()) {
            VpnLog.log("reconnect: команда #" + commandId + " устарела (сейчас #" + tunnelSupervisor.generation.get() + ") — пропускаем", "info");
        } else {
            TunnelConfig tunnelConfig = tunnelSupervisor.config;
            if (tunnelConfig == null) {
                // Fall back to the config persisted by the last start
                Context context = tunnelSupervisor.appContext();
                String stored;
                try {
                    stored = context.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).getString("config", null);
                } catch (Throwable error) {
                    VpnLog.logError("store config read", error);
                    stored = null;
                }
                // Null or empty stored text skips parsing and leads to the no_config failure
                // below.
                if (stored != null && stored.length() != 0) {
                    tunnelConfig = TunnelHelper.parseConfigSafe(stored);
                } else {
                    tunnelConfig = null;
                }
            }
            if (tunnelConfig == null) {
                tunnelSupervisor.fail("no_config", "Настройки подключения не найдены", false);
            } else {
                // The recovered config is kept on the supervisor, so a later reconnect does not
                // need to read preferences again.
                tunnelSupervisor.config = tunnelConfig;
                // Unlike StartTask, nodeIndex, attemptCount and netChanges are not reset here, so
                // the next cycle keeps the current node position.
                tunnelSupervisor.running = true;
                tunnelSupervisor.autoCycles = 0;
                tunnelSupervisor.backoffIndex = 0;
                tunnelSupervisor.storming = false;
                tunnelSupervisor.nodeAttempts = 0;
                tunnelSupervisor.cancelScheduled(TunnelSupervisor.connectToken);
                tunnelSupervisor.cancelScheduled(TunnelSupervisor.healthToken);
                tunnelSupervisor.cancelScheduled(TunnelSupervisor.reconnectToken);
                VpnLog.log("reconnect requested: ".concat(reason), "info");
                SessionTracker.startSeries(tunnelSupervisor.appContext(), "reconnect");
                XrayController engine = tunnelSupervisor.engine;
                if (engine != null) {
                    // The old engine is stopped and the field cleared before startConnect, so the
                    // new attempt does not find the previous engine still attached.
                    TunnelSupervisor.stopEngine(engine, reason);
                }
                tunnelSupervisor.engine = null;
                tunnelSupervisor.startConnect(reason);
            }
        }
        return Unit.INSTANCE;
    }
}
