/*
 * Reacts to boot broadcasts. onReceive logs the stored autostart and consent state for both boot
 * actions, and after a full BOOT_COMPLETED it calls startTunnelOnBoot. That method turns device
 * and tunnel facts into a Verdict, starts WelbelixVpnService when the verdict is started, and logs
 * one boot_start line.
 */
package ru.welbelix.app.autostart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import app.parcel.ParcelException;

import app.platform.CommonUtils;

import app.vpn.state.Facts;
import app.vpn.state.PermissionState;
import app.vpn.state.StateProvider;
import app.vpn.state.Verdict;

import app.tunnel.ServiceJournal;
import app.tunnel.TunnelHelper;
import app.tunnel.VpnLog;

import app.hashing.HashUtil;

import kotlin.jvm.internal.Intrinsics;

import ru.welbelix.app.vpn.WelbelixVpnService;

import compat.Closeables;

public final class BootReceiver extends BroadcastReceiver {
    /**
     * Checks run in a fixed order and the first match decides. A non-TV device stops at not_tv
     * before the state provider is read. Then come disabled, not desired, invalid config,
     * always-on for this app and revoked cached consent, and only after those the VPN permission.
     */
    public final void startTunnelOnBoot(Context context) {
        var answer = CommonUtils.getIdentityInfo(context);
        var isTelevision = answer.tv;
        var provider = new StateProvider(context, 0);
        Verdict verdict;
        if (!isTelevision) {
            verdict = new Verdict("not_tv");
        } else {
            var facts = (Facts) provider.get();
            if (!facts.enabled) {
                verdict = new Verdict("off");
            } else if (!facts.desired) {
                verdict = new Verdict("was_down");
            } else if (!facts.configValid) {
                verdict = new Verdict("failed", "no_config");
            } else if (Intrinsics.areEqual(facts.alwaysOnSelf, Boolean.TRUE)) {
                verdict = new Verdict("always_on");
            } else if (Intrinsics.areEqual(facts.cachedConsent, Boolean.FALSE)) {
                verdict = new Verdict("no_consent", "revoked");
            } else {
                PermissionState state;
                // Anything other than an explicit false, including null, is treated as a foreign
                // VPN, and prepare is not called.
                if (!Intrinsics.areEqual(TunnelHelper.hasVpnExceptSelf(context), Boolean.FALSE)) {
                    state = PermissionState.FOREIGN_VPN;
                } else {
                    try {
                        // VpnService.prepare returns null once this app holds VPN permission;
                        // otherwise it returns the consent intent, which a receiver cannot show,
                        // so that case becomes no_consent.
                        state = VpnService.prepare(context) == null ? PermissionState.GRANTED : PermissionState.DIALOG_NEEDED;
                    } catch (Throwable e) {
                        VpnLog.logError("boot: prepare() упал", e);
                        state = PermissionState.ERROR;
                    }
                }
                // The branches follow PermissionState's declaration order by ordinal, so
                // reordering that enum would change which verdict each state gets.
                int ordinal = state.ordinal();
                if (ordinal == 0) {
                    verdict = new Verdict("started");
                } else if (ordinal == 1) {
                    verdict = new Verdict("no_consent", "dialog_needed");
                } else if (ordinal == 2) {
                    verdict = new Verdict("no_consent", "foreign_vpn");
                } else if (ordinal == 3) {
                    verdict = new Verdict("failed", "prepare_failed");
                } else {
                    throw new ParcelException();
                }
            }
        }
        var detail = verdict.detail;
        var word = verdict.word;
        String part;
        if (Intrinsics.areEqual(word, "started")) {
            // The service is started with byUser=false. If starting it throws, part becomes failed
            // while word stays started.
            var intent = new Intent(context, WelbelixVpnService.class);
            intent.setAction("ru.welbelix.app.vpn.START");
            intent.putExtra("byUser", false);
            try {
                Closeables.startService(context, intent);
                part = word;
            } catch (Throwable e) {
                VpnLog.logError("boot: туннель после загрузки не поднялся", e);
                part = "failed";
            }
        } else {
            part = word;
        }

        // Only a refused start yields the start_refused detail; the line then reads
        // boot_start=failed (start_refused) form= followed by answer.from.
        if (Intrinsics.areEqual(part, "failed") && Intrinsics.areEqual(word, "started")) {
            detail = " (start_refused)";
        } else if (detail.length() > 0) {
            detail = HashUtil.join(" (", detail, ")");
        } else {
            detail = "";
        }

        var line = "boot_start=" + part + detail + " form=" + answer.from;
        // Failed results log at warn and everything else at info, and the same line also goes to
        // logcat.
        VpnLog.log(line, Intrinsics.areEqual(part, "failed") ? "warn" : "info");
        Log.i("WelbelixBoot", line);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        var action = intent.getAction();
        if (action != null) {
            if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.LOCKED_BOOT_COMPLETED")) {
                var autostartRequested = false;
                String line;
                try {
                    // The autostart flag is read only for the log line; it does not decide whether
                    // startTunnelOnBoot runs.
                    autostartRequested = context.getSharedPreferences("welbelix.autostart", Context.MODE_PRIVATE).getBoolean("requested", false);
                    Boolean consent = null;
                    try {
                        SharedPreferences sharedPreferences = context.getApplicationContext()
                                .getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE);
                        // An absent key leaves consent null, so the log tells a never-decided
                        // consent apart from false.
                        if (sharedPreferences.contains("consentGranted")) {
                            consent = sharedPreferences.getBoolean("consentGranted", false);
                        }
                    } catch (Throwable e) {
                        VpnLog.logError("store consent read", e);
                    }
                    line = "boot: телефон перезагрузился, autostart=" + autostartRequested + " consent=" + consent;
                    ServiceJournal.initialize(context.getApplicationContext());
                    VpnLog.log(line, "info");
                    Log.i("WelbelixBoot", line);
                    // LOCKED_BOOT_COMPLETED only logs, and the start attempt waits for
                    // BOOT_COMPLETED.
                    if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                        this.startTunnelOnBoot(context.getApplicationContext());
                    }
                } catch (Throwable e) {
                    String errorName = e.getClass().getSimpleName();
                    Log.w("WelbelixBoot", "boot: " + errorName);
                }
            }
        }
    }
}
