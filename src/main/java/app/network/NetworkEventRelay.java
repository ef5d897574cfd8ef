/*
 * Relays Android connectivity callbacks into NetworkMonitor. Each of the four overridden events
 * (available, capabilities changed, link properties changed, lost) calls
 * NetworkMonitor.notifyChange and passes on nothing from its arguments, so receivers learn only
 * that something changed and must query the networks again.
 */
package app.network;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

// forwards every connectivity change of the watched networks to NetworkMonitor
public final class NetworkEventRelay extends ConnectivityManager.NetworkCallback
{
    @Override
    public final void onAvailable(Network network)
    {
        NetworkMonitor.notifyChange();
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities)
    {
        NetworkMonitor.notifyChange();
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
    {
        NetworkMonitor.notifyChange();
    }

    @Override
    public final void onLost(Network network)
    {
        NetworkMonitor.notifyChange();
    }
}
