/*
 * After the app is updated, decides whether to restart the VPN service and logs the decision. It
 * reads the wanted state, stored config, stored consent flag and always_on_self flag, picks the
 * first matching skip reason or restore, and on restore starts WelbelixVpnService with the START
 * action. Any failure is caught and logged rather than thrown out of the receiver.
 */
package ru.welbelix.app.updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import ru.welbelix.app.vpn.WelbelixVpnService;

import app.tunnel.TunnelConfig;
import app.tunnel.VpnLog;
import app.tunnel.TunnelHelper;
import app.tunnel.ServiceJournal;

import compat.Closeables;

public final class PackageReplacedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) return;
        try {
            Context appContext = context.getApplicationContext();
            ServiceJournal.initialize(appContext);

            boolean desired = TunnelHelper.readDesired(appContext);
            TunnelConfig config = TunnelHelper.readStoredConfig(appContext);
            // Consent stays null when the key was never stored, so only an explicit false blocks
            // the restore.
            Boolean consent = null;
            try {
                SharedPreferences sp =
                    appContext.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE);
                if (sp.contains("consentGranted")) consent = sp.getBoolean("consentGranted", false);
            } catch (Throwable e) {
                VpnLog.logError("store consent read", e);
            }
            Boolean alwaysOnSelf = TunnelHelper.readAlwaysOnSelf(appContext);
            // A config counts only if present and allNodesConfigured reports true.
            boolean hasConfig = config != null && config.allNodesConfigured();

            // Checks run in this order; e.g. desired and configured with always_on_self and
            // consent both null gives restore, since only explicit TRUE or FALSE values skip.
            String action;
            if (!desired) action = "skip_not_wanted";
            else if (!hasConfig) action = "skip_no_config";
            else if (Intrinsics.areEqual(alwaysOnSelf, Boolean.TRUE)) action = "skip_always_on_system";
            else if (Intrinsics.areEqual(consent, Boolean.FALSE)) action = "skip_no_consent";
            else action = "restore";

            VpnLog.log("update: приложение обновлено, desired="
                    + desired + " config=" + hasConfig
                    + " consent=" + (consent == null ? "?" : consent)
                    + " always_on_self=" + (alwaysOnSelf == null ? "?" : alwaysOnSelf)
                    + " → " + action, "info");

            if (action.equals("restore")) {
                Intent service = new Intent(appContext, WelbelixVpnService.class)
                    .setAction("ru.welbelix.app.vpn.START")
                    .putExtra("byUser", false);
                try {
                    // A start failure is logged through VpnLog; the outer catch only writes the
                    // exception class to logcat.
                    Closeables.startServiceSafely(appContext, service);
                } catch (Throwable e) {
                    VpnLog.logError("update: туннель после обновления не поднялся", e);
                }
            }
        } catch (Throwable t) {
            Log.w("WelbelixUpdate", "package replaced: " + t.getClass().getSimpleName());
        }
    }
}
