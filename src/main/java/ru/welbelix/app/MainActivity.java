/*
 * Hosts the Flutter UI and bridges it to platform features. configureFlutterEngine wires method
 * and event channels into static fields of VpnController, NotificationBridge, PushPlugin and
 * NetworkMonitor, plus a per-instance link channel, and onDestroy tears the same state down.
 * Answers to outside requests come back through the activity callbacks: onActivityResult answers
 * the image picker's pending result and the VPN consent sink, and onRequestPermissionsResult
 * answers the notification permission request. Those callbacks clear each pending field before
 * answering it, so the fallback answers in onDestroy cannot reach the same callback twice. Deep
 * links arrive through onCreate on a fresh launch and through onNewIntent afterwards.
 */
package ru.welbelix.app;

import app.welbelix.util.WelbelixUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import messaging.MethodChannel;

import app.listeners.Dispatcher;

import app.channel.ChannelHandler;

import app.service.EventChannel;

import engine.HeadlessEngine;

import messaging.MethodCallHandler;

import app.core.StatsFunction;

import app.vpn.flags.IdentityProvider;

import host.FlutterHostActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.Map;

import app.links.LinkBridge;

import app.network.NetworkEventRelay;
import app.network.NetworkMonitor;

import app.notify.NotificationBridge;

import app.push.PushPlugin;

import ru.welbelix.app.poll.NoticePollWorker;

import collections.MapBuilder;

import app.tunnel.ServiceJournal;
import tunnel.TunnelExecutors;
import app.tunnel.TunnelHelper;
import app.tunnel.TunnelJob;
import app.tunnel.VpnController;
import app.tunnel.VpnLog;

import tuple.Pair;

import vpn.bridge.VpnBridgeHandler;

public final class MainActivity extends FlutterHostActivity {
    /**
     * Set by configureFlutterEngine and cleared in onDestroy. While it is null, onNewIntent drops
     * incoming links instead of forwarding them.
     */
    @Nullable
    public MethodChannel linkListener;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent
    data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker reply always carries a picked flag. On success it adds the display name and
        // the file bytes, which become an empty array when readUriBytes returns null.
        if (requestCode == WelbelixUtils.RESULT_LOAD_IMAGE) {
            var uri = data != null ? data.getData() : null;
            if (resultCode == Activity.RESULT_OK && uri != null) {
                try {
                    var bytes = WelbelixUtils.readUriBytes(uri, this);
                    var map = bytes == null ? MapBuilder.mapOf(new Pair[]{new Pair("picked", true), new Pair("name", WelbelixUtils.queryDisplayName(uri, this)), new Pair("bytes", new byte[0])}) : MapBuilder.mapOf(new Pair[]{new Pair("picked", true), new Pair("name", WelbelixUtils.queryDisplayName(uri, this)), new Pair("bytes", bytes)});
                    // The pending result is cleared before success is called, so onDestroy, which
                    // also answers it, cannot reply a second time.
                    var callback = WelbelixUtils.pendingResult;
                    if (callback != null) {
                        WelbelixUtils.pendingResult = null;
                        callback.success(map);
                    }
                } catch (Throwable error) {
                    var message = error.getClass().getSimpleName();
                    var callback = WelbelixUtils.pendingResult;
                    if (callback != null) {
                        WelbelixUtils.pendingResult = null;
                        callback.error("attachment_read", message, null);
                    }
                }
            } else {
                // A cancelled pick, or an OK result without a URI, is answered with picked=false
                // rather than an error.
                var map = Collections.singletonMap("picked", false);
                var callback = WelbelixUtils.pendingResult;
                if (callback != null) {
                    WelbelixUtils.pendingResult = null;
                    callback.success(map);
                }
            }
        }
        // The consent branch is checked independently of the picker branch above, not as an else.
        var context = this.getApplicationContext();
        if (requestCode == VpnController.CONSENT_REQUEST) {
            var notice = TunnelHelper.consentSink;
            TunnelHelper.consentSink = null;
            // Elapsed time since consent was requested, or -1 when no start time was recorded; for
            // example, asked at 10000 ms and answered at 10350 ms gives 350. The start time is
            // reset right after, so a stale value cannot carry into the next request.
            var elapsed = TunnelHelper.consentAskedAtMs > 0L ? SystemClock.elapsedRealtime() - TunnelHelper.consentAskedAtMs : -1L;
            TunnelHelper.consentAskedAtMs = 0L;
            // Without a sink, no preference is written and nothing is logged, but the start time
            // has still been reset.
            if (notice != null) {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // commit writes synchronously, so the stored consent is on disk before the
                        // sink is told. BootReceiver reads the consentGranted key after a reboot.
                        context.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                                .putBoolean("consentGranted", true).putLong("consentAtMs", System.currentTimeMillis())
                                .commit();
                    } catch (Throwable error) {
                        VpnLog.logError("store consent write", error);
                    }
                    VpnLog.log("consent: granted", "info");
                    notice.onResult("granted", elapsed);
                } else {
                    // Comparing with true treats a null lockdown answer as not locked down, so it
                    // falls through to the timing checks. In the locked-down case no preference is
                    // touched.
                    var lockdown = TunnelHelper.isAlwaysOnLockdown(context);
                    if (Intrinsics.areEqual(lockdown, true)) {
                        VpnLog.log("consent: отказ системы, постоянный VPN у другого приложения", "info");
                        notice.onResult("always_on_foreign", elapsed);
                    } else if (0L <= elapsed && elapsed < 700L) {
                        VpnLog.log("consent: отказ за " + elapsed + "мс — диалог, похоже, не показывали", "info");
                        try {
                            context.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                                    .remove("consentGranted").remove("consentAtMs").commit();
                        } catch (Throwable ignored) {
                        }
                        notice.onResult("denied", elapsed);
                    } else {
                        // An ordinary refusal, for example 2000 ms after asking, records
                        // consentGranted=false together with the time.
                        try {
                            context.getApplicationContext().getSharedPreferences("welbelix.tunnel", Context.MODE_PRIVATE).edit()
                                    .putBoolean("consentGranted", false).putLong("consentAtMs", System.currentTimeMillis())
                                    .commit();
                        } catch (Throwable error) {
                            VpnLog.logError("store consent write", error);
                        }
                        VpnLog.log("consent: denied", "info");
                        notice.onResult("denied", elapsed);
                    }
                }
            }
        }
    }

    /**
     * Registers one channel per handler, named welbelix/<area>; onDestroy clears what is set here.
     * Listening on the VPN event channel adds VpnController to the status listeners.
     */
    @Override
    public final void configureFlutterEngine(HeadlessEngine engine) {
        super.configureFlutterEngine(engine);
        var messenger = engine.executor.messenger;
        var context = this.getApplicationContext();
        // The static context and activity are set first. onDestroy only clears the VPN channels
        // while VpnController.activity is still this instance.
        VpnController.appContext = context;
        VpnController.activity = this;
        VpnController.stateChannel = new MethodChannel(messenger, "welbelix/vpn");
        VpnController.stateChannel.setHandler(new VpnBridgeHandler());
        VpnController.eventChannel = new EventChannel(messenger, "welbelix/vpn/events");
        VpnController.eventChannel.setStreamHandler(VpnController.INSTANCE);
        // The platform and network channels are not kept in a field, so onDestroy does not unset
        // their handlers.
        new MethodChannel(messenger, "welbelix/platform").setHandler(new ChannelHandler(0, this));
        new EventChannel(messenger, "welbelix/network").setStreamHandler(NetworkMonitor.INSTANCE);
        NotificationBridge.mainActivity = this;
        // Notification channels are created on every engine configuration, before the notify
        // method channel is registered.
        NotificationBridge.createNotificationChannels(context);
        NotificationBridge.eventSink = new MethodChannel(messenger, "welbelix/notify");
        NotificationBridge.eventSink.setHandler(NotificationBridge.INSTANCE);
        PushPlugin.appContext = context;
        PushPlugin.registration = new MethodChannel(messenger, "welbelix/push");
        PushPlugin.registration.setHandler(PushPlugin.INSTANCE);
        this.linkListener = new MethodChannel(messenger, "welbelix/links");
        // Arguments that are not a Map are passed to LinkBridge as null. A null reply is answered
        // with notImplemented.
        this.linkListener.setHandler((MethodCallHandler) (call, result) -> {
            var reply = LinkBridge.handleCall(call.method, call.arguments instanceof Map ? (Map) call.arguments : null, this);
            if (reply != null) {
                result.success(reply);
            } else {
                result.notImplemented();
            }
        });
    }

    @Override
    public final void onCreate(@Nullable Bundle bundle) {
        // The intent is marked on every create, including a recreation, and before super.onCreate
        // runs.
        IdentityProvider.markLeanbackLaunch(this.getApplicationContext(), this.getIntent());
        // A fresh launch hands its deep link (links.initial) and notification tap on; a recreation
        // has done so already.
        if (bundle == null) {
            LinkBridge.sharedState.d = this.getIntent().getDataString();
            NotificationBridge.handleLaunchIntent(this.getIntent());
        }
        super.onCreate(bundle);
    }

    @Override
    public final void onDestroy() {
        // Teardown mirrors configureFlutterEngine and gives each pending request a final answer,
        // so Dart callers are not left waiting.
        NoticePollWorker.running = false;
        // The network callback is detached from NetworkMonitor before it is unregistered, and the
        // monitor's context and last snapshot are dropped along with it.
        NetworkEventRelay networkCallback = NetworkMonitor.networkCallback;
        if (networkCallback != null) {
            NetworkMonitor.networkCallback = null;
            ConnectivityManager manager = NetworkMonitor.getConnectivityManager(NetworkMonitor.appContext);
            NetworkMonitor.appContext = null;
            NetworkMonitor.lastSnapshot = null;
            if (manager != null) {
                try {
                    // unregisterNetworkCallback throws IllegalArgumentException for a callback
                    // that is not registered, and that case is ignored.
                    manager.unregisterNetworkCallback(networkCallback);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        NetworkMonitor.callback = null;
        // The same false value answers a pending picker as picked=false and a pending notification
        // permission request as not granted. A pending VPN consent gets aborted with an elapsed of
        // -1.
        var consent = Boolean.FALSE;
        var map = Collections.singletonMap("picked", consent);
        var callback = WelbelixUtils.pendingResult;
        if (callback != null) {
            WelbelixUtils.pendingResult = null;
            callback.success(map);
        }
        var notice = TunnelHelper.consentSink;
        if (notice != null) {
            notice.onResult("aborted", -1L);
        }

        TunnelHelper.consentSink = null;
        TunnelHelper.consentAskedAtMs = 0L;
        var nResult = NotificationBridge.pendingResult;
        if (nResult != null) {
            nResult.success(consent);
        }

        NotificationBridge.pendingResult = null;
        NotificationBridge.clicksReady = false;
        var eSink = NotificationBridge.eventSink;
        if (eSink != null) {
            eSink.setHandler(null);
        }

        NotificationBridge.eventSink = null;
        NotificationBridge.mainActivity = null;
        var controller = VpnController.INSTANCE;
        // The VPN channels are released only if no newer activity has since registered itself in
        // configureFlutterEngine. Otherwise they belong to that instance and stay.
        if (VpnController.activity == this) {
            var stateChannel = VpnController.stateChannel;
            if (stateChannel != null) {
                stateChannel.setHandler(null);
            }
            VpnController.stateChannel = null;
            var eventChannel = VpnController.eventChannel;
            if (eventChannel != null) {
                eventChannel.setStreamHandler(null);
            }
            VpnController.eventChannel = null;
            Dispatcher dispatcher = TunnelExecutors.dispatcher;
            ((StatsFunction) dispatcher.executor).invoke(new TunnelJob(0, dispatcher, controller));
            VpnController.pending = null;
            VpnController.activity = null;
            ServiceJournal.lastSeenSeq = -1L;
        }
        var rSink = PushPlugin.registration;
        if (rSink != null) {
            rSink.setHandler(null);
        }

        PushPlugin.registration = null;
        // Link state survives a recreation such as a rotation and is wiped only when the activity
        // is finishing for good.
        if (this.isFinishing()) {
            w0.e_2 links = LinkBridge.sharedState;
            links.d = null;
            links.e = null;
        }

        // The link channel belongs to this instance, so it is unset regardless of isFinishing.
        var lSink = this.linkListener;
        if (lSink != null) {
            lSink.setHandler(null);
        }

        this.linkListener = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent instead of the launch one.
        this.setIntent(intent);
        IdentityProvider.markLeanbackLaunch(
                this.getApplicationContext(),
                intent
        );
        var url = intent.getDataString();
        // Empty or missing data is not forwarded. A link is pushed to Dart as links.incoming only
        // while the link channel exists, and no reply is expected.
        if (url != null && url.length() != 0) {
            var linkSink = this.linkListener;
            if (linkSink != null) {
                var map = Collections.singletonMap("url", url);
                linkSink.invokeMethod("links.incoming", map, null);
            }
        }

        // Notification taps are handled for every new intent, whether or not it carried a link.
        NotificationBridge.handleLaunchIntent(intent);
    }

    @Override
    public final void onRequestPermissionsResult(
            int code,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // Only this request code answers the pending notification permission result; other codes
        // go only to super.
        if (code == 37122) {
            var callback = NotificationBridge.pendingResult;
            if (callback != null) {
                NotificationBridge.pendingResult = null;
                // grantResults can be empty when the request is interrupted; that counts as
                // denied.
                var granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                callback.success(granted);
            }
        }
    }
}
