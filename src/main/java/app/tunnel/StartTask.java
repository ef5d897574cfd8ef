/*
 * Applies a start command on the supervisor, after checking that its id matches the generation
 * counter; a stale command is only logged. It records a pending switch failure when a node switch
 * is involved, and stores the config without its switch id both in memory and in preferences. It
 * then clears the stored stop state, resets diagnostics for a user start, and cancels pending
 * jobs. Finally it resets the node position and starts a connect tagged user or restore.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StartTask implements Function0 {
    public final TunnelSupervisor owner;
    public final TunnelConfig config;
    public final boolean byUser;
    public final int commandId;

    public StartTask(TunnelSupervisor tunnelSupervisor, TunnelConfig tunnelConfig, boolean byUser, int commandId) {
        this.owner = tunnelSupervisor;
        this.config = tunnelConfig;
        this.byUser = byUser;
        this.commandId = commandId;
    }

    @Override
    public final Object invoke() {
        String mode;
        TunnelSupervisor tunnelSupervisor = this.owner;
        TunnelConfig tunnelConfig = this.config;
        boolean byUser = this.byUser;
        int commandId = this.commandId;
        if (commandId != tunnelSupervisor.generation.get()) {
            VpnLog.log("start: команда #" + commandId + " устарела (сейчас #" + tunnelSupervisor.generation.get() + ") — пропускаем", "info");
        } else {
            PendingSwitch pendingSwitch = tunnelSupervisor.pendingFailure;
            // An already pending switch keeps its origin node, cause and start time; only its
            // recorded switch id is replaced, and only when the new config names one.
            if (pendingSwitch != null) {
                if (tunnelConfig.switchId.length() > 0) {
                    String switchId = tunnelConfig.switchId;
                    // Unrecognized switch ids are recorded as "unknown"
                    String recordedId = !LogFields.failureReasons.contains(switchId) ? "unknown" : switchId;
                    tunnelSupervisor.pendingFailure = new PendingSwitch(pendingSwitch.origin, recordedId, pendingSwitch.cause, pendingSwitch.sinceMs);
                }
            } else {
                TunnelNode tunnelNode2 = tunnelSupervisor.currentNode;
                // Without a pending switch, one is opened only when a node is current and the
                // state is CONNECTED, recording that node, an empty cause and the current elapsed
                // time.
                if (tunnelNode2 != null && tunnelSupervisor.state == ConnectionStatus.CONNECTED) {
                    String switchId = tunnelConfig.switchId;
                    String recordedId = !LogFields.failureReasons.contains(switchId) ? "unknown" : switchId;
                    tunnelSupervisor.pendingFailure = new PendingSwitch(tunnelNode2, recordedId, "", SystemClock.elapsedRealtime());
                }
            }
            TunnelConfig storedConfig = tunnelConfig;
            // The switch id applies to this start only, so the copy kept in memory and written to
            // preferences has it removed; ReconnectTask reads that stored copy when it has no
            // config in memory.
            if (tunnelConfig.switchId.length() != 0) {
                storedConfig = TunnelConfig.withoutSwitch(tunnelConfig);
            }
            tunnelSupervisor.config = storedConfig;
            tunnelSupervisor.running = true;
            TunnelHelper.storeDesired(tunnelSupervisor.appContext(), true);
            Context context = tunnelSupervisor.appContext();
            try {
                // commit writes synchronously, so the config is stored before the connect begins;
                // a write failure is only logged and the start continues.
                context.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit().putString("config", storedConfig.toJson().toString()).commit();
            } catch (Throwable error) {
                VpnLog.logError("store config write", error);
            }
            Context context1 = tunnelSupervisor.appContext();
            try {
                // The stored stop code and message are cleared, the last stop is marked as not
                // clean, and the current launch sequence is saved with them.
                SharedPreferences.Editor editor = context1.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit().putString("stopCode", "").putString("stopMessage", "").putBoolean("stopClean", false);
                editor.putInt("stopLaunchSeq", ServiceJournal.launchSeq).commit();
            } catch (Throwable error) {
                VpnLog.logError("store running write", error);
            }
            // Only a user start resets the auto-cycle, backoff and network-change counters and the
            // shared probe diagnostics on TunnelHelper; a restore keeps them.
            if (byUser) {
                tunnelSupervisor.autoCycles = 0;
                tunnelSupervisor.backoffIndex = 0;
                tunnelSupervisor.netChanges = 0;
                tunnelSupervisor.storming = false;
                TunnelHelper.coreAlive = null;
                TunnelHelper.tunnelOk = null;
                TunnelHelper.probeCode = "";
                TunnelHelper.probeVerdict = "";
                TunnelHelper.coreCode = "";
                TunnelHelper.coreHttpStatus = 0;
                TunnelHelper.nodeTag = "";
                TunnelHelper.nodeNet = "";
                TunnelHelper.triedNodes = 0;
                TunnelHelper.totalNodes = 0;
                TunnelHelper.cycles = 0;
                TunnelHelper.directOk = null;
                TunnelHelper.directOkAtMs = 0L;
            }
            tunnelSupervisor.cancelScheduled(TunnelSupervisor.connectToken);
            tunnelSupervisor.cancelScheduled(TunnelSupervisor.healthToken);
            tunnelSupervisor.cancelScheduled(TunnelSupervisor.reconnectToken);
            // Every start, whether user or restore, begins again from the first node with zero
            // attempts.
            tunnelSupervisor.nodeIndex = 0;
            tunnelSupervisor.attemptCount = 0;
            tunnelSupervisor.nodeAttempts = 0;
            UplinkTracker uplink = tunnelSupervisor.uplink;
            synchronized (uplink) {
                uplink.waiting = false;
                uplink.rechecks = 0;
            }
            VpnLog.log("start: byUser=" + byUser + " " + tunnelConfig, "info");
            SessionTracker.startSeries(tunnelSupervisor.appContext(), byUser ? "user" : "restore");
            if (byUser) {
                mode = "user";
            } else {
                mode = "restore";
            }
            tunnelSupervisor.startConnect(mode);
        }
        return Unit.INSTANCE;
    }
}
