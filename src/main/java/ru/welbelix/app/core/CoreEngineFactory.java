package ru.welbelix.app.core;

import android.content.Context;

import app.core.BridgeCall;
import app.core.MaintenanceTask;
import app.tunnel.VpnLog;
import org.json.JSONObject;

/**
 * Marks that the core engine (the Go core behind renreNo and the tun bridge) is part of this build:
 * TunnelHelper instantiates it by reflection to decide whether XrayController can run.
 */
public final class CoreEngineFactory {
    public CoreEngineFactory() {
    }

    /**
     * Ends the engine's session after the tunnel is torn down: a core or bridge still running at
     * this point is an orphan, and is shut down (bridge, core, DNS reset).
     */
    public static void endSession(Context context) {
        JSONObject state = BridgeCall.call("getXrayState", null, false).data;
        boolean coreRunning = state != null && state.optBoolean("running", false);
        boolean bridgeRunning = false;
        TunNative tun = TunNative.INSTANCE;
        if (tun.isLoaded()) {
            try {
                bridgeRunning = tun.nativeIsRunning();
            } catch (Throwable th) {
                VpnLog.logError("tun bridge: опрос состояния сорвался", th);
            }
        }
        if (coreRunning || bridgeRunning) {
            VpnLog.log("core: сессия закрыта, а ядро или мост ещё работают — гасим", "info");
            new MaintenanceTask(0).run();
        }
    }
}
