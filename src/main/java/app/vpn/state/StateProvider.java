/*
 * Computes one of several values picked by the mode given to the constructor: a Facts snapshot of
 * stored settings (0), whether the UI mode is television (1), whether a leanback launch was seen
 * (2), the low-RAM flag (3), total memory in bytes (4), the tv field of identity info (5), or, for
 * any other mode, a resend of a start command stuck as queued. Each get() call reads current state
 * afresh and caches nothing. The result type differs per mode, so callers must know which mode
 * they built.
 */
package app.vpn.state;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;

import kotlin.Unit;

import app.core.SupplierFunction;

import app.platform.CommonUtils;

import app.vpn.flags.IdentityProvider;

import app.tunnel.ActionRunnable;
import app.tunnel.ConnectionStatus;
import app.tunnel.TunnelConfig;
import app.tunnel.TunnelHelper;
import app.tunnel.TunnelStateHolder;
import app.tunnel.TunnelStatus;
import app.tunnel.VpnController;
import app.tunnel.VpnLog;

import java.util.function.Supplier;

import kotlin.jvm.internal.Intrinsics;

import ru.welbelix.app.vpn.WelbelixVpnService;

import compat.Closeables;

/**
 * Одна реализация на несколько значений: {@code mode} выбирает, что именно вычисляет {@link #get()}.
 */
public final class StateProvider implements Supplier {

    /**
     * Fixed at construction; 0 to 5 select a read, and every other value selects the resend
     * branch.
     */
    public final int mode;
    public final Context context;

    public StateProvider(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final Object get() {
        int mode = this.mode;
        boolean result = true;
        switch (mode) {
            case 0:
                Context ctx = this.context;

                // Autostart counts as on both when the key is absent and when the preference read
                // throws.
                boolean enabled = true;
                try {
                    enabled = ctx.getSharedPreferences("welbelix.autostart", Context.MODE_PRIVATE).getBoolean("bootStart", true);
                } catch (Throwable unused) {
                }
                boolean desired = TunnelHelper.readDesired(ctx);
                TunnelConfig config = TunnelHelper.readStoredConfig(ctx);
                // A missing config gives false; an existing one counts only if
                // allNodesConfigured() is true.
                boolean configValid = config != null && config.allNodesConfigured();
                Boolean alwaysOnSelf = TunnelHelper.readAlwaysOnSelf(ctx);
                // Stays null when the key was never written or the read fails, so a stored false
                // stays distinct from nothing stored; contains() is checked first because
                // getBoolean alone would return the default false.
                Boolean cachedConsent = null;
                try {
                    SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE);
                    if (prefs.contains("consentGranted")) {
                        cachedConsent = prefs.getBoolean("consentGranted", false);
                    }
                } catch (Throwable th) {
                    VpnLog.logError("store consent read", th);
                }
                return new Facts(enabled, desired, configValid, alwaysOnSelf, cachedConsent);
            case 1:
                Object systemService = this.context.getSystemService("uimode");
                // Any mode type other than UI_MODE_TYPE_TELEVISION gives false.
                return Boolean.valueOf(((UiModeManager) systemService).getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION ? false : result);
            case 2:
                Context ctx2 = this.context;
                // The in-memory flag skips the preference read; otherwise the result is true only
                // if leanbackLaunchSeen is stored as true, and a read failure counts as not seen.
                if (!IdentityProvider.leanbackLaunched) {
                    try {
                        SharedPreferences prefs2 = ctx2.getApplicationContext().getSharedPreferences("welbelix.form", Context.MODE_PRIVATE);
                        if (!prefs2.getBoolean("leanbackLaunchSeen", false)) {
                            result = false;
                        }
                    } catch (Throwable unused2) {
                        result = false;
                    }
                }
                return Boolean.valueOf(result);
            case 3:
                Object systemService2 = this.context.getSystemService("activity");
                return Boolean.valueOf(((ActivityManager) systemService2).isLowRamDevice());
            case 4:
                Object systemService3 = this.context.getSystemService("activity");
                ActivityManager activityManager = (ActivityManager) systemService3;
                // getMemoryInfo fills the passed object in place, so it has to be created before
                // the call.
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                return Long.valueOf(memoryInfo.totalMem);
            case 5:
                return CommonUtils.getIdentityInfo(this.context).tv;
            default:
                Context ctx3 = this.context;
                TunnelStatus status = TunnelStateHolder.status;
                // команда старта застряла в очереди — шлём её снова и перепроверяем через 15 с
                if (status.stage == ConnectionStatus.CONNECTING && Intrinsics.areEqual(status.code, "queued")) {
                    VpnLog.log("service: команды не видно 15 с — повторяем", "warn");
                    // The resend targets the service class explicitly and carries the START action
                    // with byUser set to false.
                    Intent intent = new Intent(ctx3, WelbelixVpnService.class);
                    intent.setAction("ru.welbelix.app.vpn.START");
                    intent.putExtra("byUser", false);
                    // A failed start is only logged; the follow-up check below is scheduled
                    // anyway.
                    try {
                        Closeables.startService(ctx3, intent);
                    } catch (Throwable th2) {
                        VpnLog.logError("service: повтор команды старта не прошёл", th2);
                    }
                    SupplierFunction supplierFunction = new SupplierFunction(11);
                    // Runs 15000 ms of uptime from now on the main handler, posted with tokenLock
                    // as its token so it can be removed by that token; uptime stops during deep
                    // sleep, so the wait can stretch.
                    VpnController.mainHandler.postAtTime(new ActionRunnable(supplierFunction, 1), VpnController.tokenLock, SystemClock.uptimeMillis() + 15000L);
                }
                // Returns Unit.INSTANCE whether or not a resend was sent.
                return Unit.INSTANCE;
        }
    }
}
