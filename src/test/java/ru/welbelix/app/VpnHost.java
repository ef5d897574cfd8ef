package ru.welbelix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import ru.welbelix.app.vpn.WelbelixVpnService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Script lines for what Android and the network do to the VPN ("system ..."; README, "Start"):
 * <ul>
 * <li>{@code system consent ask|given}: VpnService.prepare returns the consent intent, or null (already prepared)</li>
 * <li>{@code system lockdown on|off}: another app's always-on VPN with lockdown</li>
 * <li>{@code system tun refuse|allow}: Builder.establish returns null, or a TUN descriptor</li>
 * <li>{@code system server <port> up|down}: the node's server on 127.0.0.1 (answers the tunnel probe)</li>
 * <li>{@code system service <action> [json-extras]}: Android starts the VPN service with that action;
 * {@code system service sticky}: the system restarts it with no intent after the process died</li>
 * <li>{@code system revoke}: the user or another VPN takes the tunnel (onRevoke)</li>
 * <li>{@code system network wifi|cell [unvalidated]}: the underlying network changes (validated unless said)</li>
 * <li>{@code system notification disconnect}: the user taps the notification's action</li>
 * <li>{@code system activity destroy}: MainActivity is destroyed</li>
 * <li>{@code system clock <ms>}: the clock runs ahead that far in half-second steps (delayed work fires)</li>
 * <li>{@code system tunnel}: prints the service's, the TUN's and the core's state</li>
 * </ul>
 */
final class VpnHost {
    private VpnHost() {
    }

    static boolean command(AppHost host, String line) throws Exception {
        String[] w = line.trim().split("\\s+", 4);
        if (!w[0].equals("system") || w.length < 2) {
            return false;
        }
        Context app = host.app;
        switch (w[1]) {
            case "consent":
                ShadowVpnService.setPrepareResult("ask".equals(w[2]) ? new Intent("android.net.vpn.action.CONFIRM") : null);
                break;
            case "lockdown":
                Settings.Secure.putInt(app.getContentResolver(), "always_on_vpn_lockdown", "on".equals(w[2]) ? 1 : 0);
                break;
            case "tun":
                ShadowVpnBuilder.refuse = "refuse".equals(w[2]);
                break;
            case "server":
                if ("up".equals(w[3])) {
                    ProbeServer.start(Integer.parseInt(w[2]));
                } else {
                    ProbeServer.stop(Integer.parseInt(w[2]));
                }
                break;
            case "service": {
                String[] parts = line.trim().split("\\s+", 4);
                Intent intent = null;
                if (!"sticky".equals(parts[2])) {
                    intent = new Intent(app, WelbelixVpnService.class).setAction(parts[2]);
                    if (parts.length > 3) {
                        Map<?, ?> extras = (Map<?, ?>) AppHost.parse(parts[3]);
                        for (Map.Entry<?, ?> e : extras.entrySet()) {
                            Object v = e.getValue();
                            if (v instanceof Boolean) {
                                intent.putExtra((String) e.getKey(), (Boolean) v);
                            } else {
                                intent.putExtra((String) e.getKey(), v == null ? null : v instanceof Map ? AppHost.toJson(v).toString() : v.toString());
                            }
                        }
                    }
                }
                host.startService(WelbelixVpnService.class.getName(), intent);
                host.pump(0);
                break;
            }
            case "revoke":
                ((VpnService) host.service(WelbelixVpnService.class)).onRevoke();
                host.pump(0);
                break;
            case "network": {
                ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
                boolean wifi = "wifi".equals(w[2]);
                NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
                shadowOf(cm).setActiveNetworkInfo(info);
                NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
                shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                if (w.length < 4 || !"unvalidated".equals(w[3])) {
                    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
                shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
                for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                    callback.onAvailable(cm.getActiveNetwork());
                    callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
                }
                host.pump(0);
                break;
            }
            case "notification": {
                NotificationManager nm = app.getSystemService(NotificationManager.class);
                Notification found = null;
                for (StatusBarNotification posted : nm.getActiveNotifications()) {
                    if (posted.getId() == 1001) {
                        found = posted.getNotification();
                    }
                }
                if (found == null) {
                    found = shadowOf(host.service(WelbelixVpnService.class)).getLastForegroundNotification();
                }
                found.actions[0].actionIntent.send();
                host.pump(0);
                break;
            }
            case "activity":
                host.activity.pause().stop().destroy();
                host.activity = null;
                host.pump(0);
                break;
            case "clock": {
                long ms = Long.parseLong(w[2]);
                for (long done = 0; done < ms; done += 500) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(500, ms - done)));
                    host.pump(25);
                }
                break;
            }
            case "tunnel": {
                WelbelixVpnService service = (WelbelixVpnService) host.service(WelbelixVpnService.class);
                Map<String, Object> state = new LinkedHashMap<>();
                state.put("service", service != null);
                if (service != null) {
                    state.put("foreground", shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped());
                }
                state.put("tun", ShadowVpnBuilder.last != null && !ShadowVpnBuilder.isClosed(ShadowVpnBuilder.last));
                state.put("core", renreNo.RenreNo.getXrayState("{}").contains("\"running\":true"));
                state.put("bridge", ru.welbelix.app.core.TunNative.INSTANCE.nativeIsRunning());
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("system", state);
                host.print(out);
                break;
            }
            default:
                return false;
        }
        return true;
    }
}
