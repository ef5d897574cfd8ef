/*
 * Connectivity callback that asks the VPN service to refresh its underlying network when a network
 * becomes available, changes capabilities or is lost.
 */
package app.tunnel;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import app.dispatch.CallbackRunner;
import ru.welbelix.app.vpn.WelbelixVpnService;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final WelbelixVpnService service;
    public final ConnectivityManager connectivity;

    @Override
    public final void onAvailable(Network network) {
        // getClass() here only forces a NullPointerException if the platform passes a null
        // network.
        network.getClass();
        WelbelixVpnService.updateUnderlyingNetwork(service, connectivity);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        network.getClass();
        capabilities.getClass();
        WelbelixVpnService.updateUnderlyingNetwork(service, connectivity);
    }

    @Override
    public final void onLost(Network network) {
        network.getClass();
        final WelbelixVpnService service = this.service;
        final ConnectivityManager connectivity = this.connectivity;
        WelbelixVpnService.updateUnderlyingNetwork(service, connectivity);
        // Besides the immediate refresh, a loss posts a CallbackRunner due 1500 ms later on the
        // uptime clock. It is tagged with stateLock as its token, so removing callbacks for that
        // token cancels it.
        service.mainHandler.postAtTime(new CallbackRunner(14, service, connectivity), service.stateLock, SystemClock.uptimeMillis() + 1500);
    }

    public NetworkChangeCallback(WelbelixVpnService service, ConnectivityManager connectivity) {
        super();
        this.service = service;
        this.connectivity = connectivity;
    }
}
