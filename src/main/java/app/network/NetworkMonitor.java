/*
 * Reads network state from ConnectivityManager and serves it as strings and maps through
 * handleRequest, which dispatches the net.* actions. net.watch registers one NetworkEventRelay for
 * internet-capable, non-VPN wifi, cellular or ethernet networks. It keeps that relay, the
 * application context and the latest snapshot in static fields, which net.unwatch clears. While
 * the relay is registered, each of its callbacks posts a task to the main looper through
 * notifyChange. start stores the EventSink and, only when a watch is active, sends it a fresh
 * snapshot; stop just drops the sink. isUsableNetwork picks out the networks for both the uplink
 * lists and the per-network snapshot entries.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.util.ArrayUtils;
import app.util.CollectionUtils;
import app.util.KeyValuePair;
import app.util.MapBuilder;
import kotlin.collections.CollectionsKt;

import app.core.MaintenanceTask;

import app.welbelix.WelbelixUtils;

import app.service.EventSink;
import app.service.ServiceCallbacks;

import java.io.Serializable;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// network capability monitoring and watch control
public final class NetworkMonitor implements ServiceCallbacks
{
    public static final NetworkMonitor INSTANCE = new NetworkMonitor();

    /**
     * Sink stored by start and cleared by stop; stopping leaves any registered network callback in
     * place.
     */
    public static EventSink callback;
    /**
     * Application context saved by net.watch only after registration succeeds; start treats a
     * non-null value as the sign that a watch is active, and net.unwatch clears it.
     */
    public static Context appContext;
    /**
     * Latest snapshot string, written by net.watch and start but not by net.snapshot, and set to
     * null by net.unwatch.
     */
    public static String lastSnapshot;
    // the registered process-wide NetworkCallback, null when not watching
    public static NetworkEventRelay networkCallback;
    // handler that posts change notifications onto the main looper
    public static final Handler handler = new Handler(Looper.getMainLooper());

    // schedules a change notification on the main looper
    public static void notifyChange()
    {
        Runnable notify = new MaintenanceTask(2);
        // Posting instead of running inline moves the work from whatever thread the relay
        // callbacks arrive on to the main thread.
        handler.post(notify);
    }

    /**
     * Every caller in this class checks the result for null and treats a missing service as having
     * no networks.
     */
    public static ConnectivityManager getConnectivityManager(Context context)
    {
        // A null context or an unexpected service type yields null instead of throwing.
        Object systemService = context != null ? context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
    }

    /**
     * Lists one network's transports in the fixed order wifi, cell, eth, vpn joined by '+', so a
     * VPN over wifi reads "wifi+vpn"; getNetworkSummary shows an empty result as "?", while
     * net.state leaves it empty.
     */
    public static String describeTransports(NetworkCapabilities capabilities)
    {
        List transports = new ArrayList(4);
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        {
            transports.add("wifi");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
        {
            transports.add("cell");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        {
            transports.add("eth");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
        {
            transports.add("vpn");
        }
        return CollectionUtils.joinToString$default(transports, "+", null, null, null, 62);
    }

    /**
     * Same fixed order as describeTransports but without vpn; it names uplinks, which
     * isUsableNetwork has already limited to wifi, cellular or ethernet.
     */
    public static String describeBasicTransports(NetworkCapabilities capabilities)
    {
        List transports = new ArrayList(3);
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        {
            transports.add("wifi");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
        {
            transports.add("cell");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        {
            transports.add("eth");
        }
        return CollectionUtils.joinToString$default(transports, "+", null, null, null, 62);
    }

    // formats an address; ipv6 is collapsed to its /64 network prefix
    public static String formatAddress(InetAddress address)
    {
        if (address instanceof Inet6Address)
        {
            byte[] raw = ((Inet6Address) address).getAddress();
            // Always true for the 16-byte IPv6 form; only the first 8 bytes, the /64 network half,
            // are printed, so the interface identifier is dropped.
            if (raw.length >= 8)
            {
                StringBuilder prefix = new StringBuilder();
                for (int i = 0; i < 8; i += 2)
                {
                    if (prefix.length() > 0)
                    {
                        prefix.append(':');
                    }
                    // Each byte pair becomes one zero-padded four-digit group with no '::'
                    // compression, e.g. bytes 20 01 0d b8 00 00 00 01 give
                    // 2001:0db8:0000:0001::/64.
                    prefix.append(String.format(java.util.Locale.US, "%02x%02x",
                            Arrays.copyOf(new Object[] { raw[i] & 0xff, raw[i + 1] & 0xff }, 2)));
                }
                return prefix + "::/64";
            }
        }
        // IPv4 and other addresses keep their full textual form; a null host address becomes an
        // empty string.
        String hostAddress = address.getHostAddress();
        return hostAddress != null ? hostAddress : "";
    }

    // one line summing up the active transport, the usable uplinks and the validated ones
    public static String getNetworkSummary(Context context)
    {
        try
        {
            ConnectivityManager connectivityManager = getConnectivityManager(context);
            NetworkCapabilities capabilities = null;
            // The active network's capabilities feed only the transport= field and the
            // WelbelixUtils suffix; uplinks are gathered from every network.
            Network activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetwork() : null;
            if (activeNetwork != null && connectivityManager != null)
            {
                capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            }
            List<String> uplinks = new ArrayList<>(3);
            List<String> validatedUplinks = new ArrayList<>(3);
            if (connectivityManager != null)
            {
                // With wifi and cellular both usable and only wifi validated, the text could read
                // "uplinks=wifi,cell netok=wifi", in getAllNetworks order.
                for (Network network : connectivityManager.getAllNetworks())
                {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null && isUsableNetwork(networkCapabilities))
                    {
                        String transports = describeBasicTransports(networkCapabilities);
                        if (transports.length() != 0)
                        {
                            uplinks.add(transports);
                            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                            {
                                validatedUplinks.add(transports);
                            }
                        }
                    }
                }
            }
            String transport = capabilities != null ? describeTransports(capabilities) : "";
            // The describeNetwork text is appended directly with no separator, and an empty uplink
            // list prints as "-".
            return "transport=" + (transport.length() == 0 ? "?" : transport) + " uplinks="
                    + (uplinks.isEmpty() ? "-" : CollectionUtils.joinToString$default(CollectionUtils.toList(uplinks), ",", null, null, null, 62)) + " netok="
                    + (!validatedUplinks.isEmpty() ? CollectionUtils.joinToString$default(CollectionUtils.toList(validatedUplinks), ",", null, null, null, 62) : "-")
                    + WelbelixUtils.describeNetwork(context, connectivityManager, capabilities);
        }
        catch (Throwable t)
        {
            // Any failure, including one inside describeNetwork, gives this fixed all-unknown line
            // instead of an exception.
            return "transport=? uplinks=? netok=?";
        }
    }

    // one entry per usable network: id#transports#interface#addresses#gateways, entries joined by '|'
    public static String snapshotNetworks(Context context)
    {
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        if (connectivityManager == null)
        {
            // Without the connectivity service the snapshot is an empty string.
            return "";
        }
        Network[] allNetworks = connectivityManager.getAllNetworks();
        List snapshots = new ArrayList();
        for (Network network : allNetworks)
        {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            String entry = null;
            // A network without capabilities or failing isUsableNetwork adds no entry at all, not
            // an empty one.
            if (capabilities != null && isUsableNetwork(capabilities))
            {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                String addresses = null;
                // Missing link properties leave the addresses, gateways and interface fields
                // empty, keeping all five '#'-separated positions.
                if (linkProperties != null && linkProperties.getLinkAddresses() != null)
                {
                    List formattedAddresses = new ArrayList(ArrayUtils.sizeOf(linkProperties.getLinkAddresses()));
                    for (LinkAddress linkAddress : linkProperties.getLinkAddresses())
                    {
                        formattedAddresses.add(formatAddress(linkAddress.getAddress()));
                    }
                    addresses = CollectionUtils.joinToString$default(CollectionUtils.toList(formattedAddresses), ",", null, null, null, 62);
                }
                if (addresses == null)
                {
                    addresses = "";
                }
                String gateways = null;
                if (linkProperties != null && linkProperties.getRoutes() != null)
                {
                    List gatewayList = new ArrayList();
                    for (RouteInfo route : linkProperties.getRoutes())
                    {
                        InetAddress gateway = route.getGateway();
                        String formatted = gateway != null && !gateway.isAnyLocalAddress() ? formatAddress(gateway) : null;
                        if (formatted != null)
                        {
                            gatewayList.add(formatted);
                        }
                    }
                    gateways = CollectionUtils.joinToString$default(CollectionUtils.toList(gatewayList), ",", null, null, null, 62);
                }
                if (gateways == null)
                {
                    gateways = "";
                }
                String networkId = network.toString();
                String transports = describeBasicTransports(capabilities);
                String interfaceName = linkProperties != null ? linkProperties.getInterfaceName() : null;
                if (interfaceName == null)
                {
                    interfaceName = "";
                }
                List parts = CollectionsKt.listOf(new String[] { networkId, transports, interfaceName, addresses, gateways });
                entry = CollectionUtils.joinToString$default(parts, "#", null, null, null, 62);
            }
            if (entry != null)
            {
                snapshots.add(entry);
            }
        }
        // Entries are joined with '|' in the order getAllNetworks returned the networks.
        return CollectionUtils.joinToString$default(CollectionUtils.toList(snapshots), "|", null, null, null, 62);
    }

    /**
     * Accepts a network only if it is not a VPN, has INTERNET, and runs over wifi, cellular or
     * ethernet, matching the net.watch request; so a VPN over wifi is rejected.
     */
    public static boolean isUsableNetwork(NetworkCapabilities capabilities) {
        return !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * Builds the five-key result of net.metered; only the no-active-network path passes offline as
     * true.
     */
    public static Map createStateMap(boolean known, boolean metered, boolean dataSaver, String transport, boolean offline) {
        return MapBuilder.mapOf(new KeyValuePair[]{new KeyValuePair("known", Boolean.valueOf(known)), new KeyValuePair("metered", Boolean.valueOf(metered)), new KeyValuePair("dataSaver", Boolean.valueOf(dataSaver)), new KeyValuePair("transport", transport), new KeyValuePair("offline", Boolean.valueOf(offline))});
    }

    // answers the net.* requests; null for unknown actions
    public static Serializable handleRequest(Context context, String action) {
        // Matching on hashCode and then on equals means an action whose hash collides but whose
        // text differs falls to null, just like any unlisted action.
        switch (action.hashCode()) {
            case -20254402:
                if (action.equals("net.watch")) {
                    // Registration happens once; a repeated net.watch keeps the existing callback
                    // but still stores and returns a fresh snapshot.
                    if (networkCallback == null) {
                        // The application context is stored statically for start and net.unwatch,
                        // which run after this call has returned.
                        Context applicationContext = context.getApplicationContext();
                        ConnectivityManager connectivityManager = getConnectivityManager(applicationContext);
                        if (connectivityManager != null) {
                            // The request matches the filter in isUsableNetwork, so relay events
                            // concern the same networks the snapshots list.
                            NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
                            NetworkEventRelay networkCallback2 = new NetworkEventRelay();
                            connectivityManager.registerNetworkCallback(request, networkCallback2);
                            // Fields are set only after registerNetworkCallback returns, so if it
                            // throws nothing is recorded and a later net.watch tries again.
                            networkCallback = networkCallback2;
                            appContext = applicationContext;
                        }
                    }
                    // The snapshot uses the caller's context and is returned even when the service
                    // was missing and no watch was registered.
                    String snapshotNetworks = snapshotNetworks(context);
                    lastSnapshot = snapshotNetworks;
                    return snapshotNetworks;
                }
                return null;
            case 610253445:
                if (action.equals("net.unwatch")) {
                    android.net.ConnectivityManager.NetworkCallback networkCallback2 = networkCallback;
                    if (networkCallback2 != null) {
                        // State is cleared before unregistering, so even if unregistering fails
                        // the monitor counts as not watching and start stops replaying snapshots.
                        networkCallback = null;
                        ConnectivityManager connectivityManager = getConnectivityManager(appContext);
                        appContext = null;
                        lastSnapshot = null;
                        if (connectivityManager != null) {
                            try {
                                // ConnectivityManager throws IllegalArgumentException for a
                                // callback it does not hold; that case is swallowed here.
                                connectivityManager.unregisterNetworkCallback(networkCallback2);
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    }
                    // Returns true whether or not a watch was active, so repeated unwatch calls
                    // are harmless.
                    return true;
                }
                return null;
            case 1839842967:
                if (action.equals("net.metered")) {
                    try {
                        ConnectivityManager connectivityManager2 = getConnectivityManager(context);
                        Network activeNetwork2 = connectivityManager2 != null ? connectivityManager2.getActiveNetwork() : null;
                        NetworkCapabilities networkCapabilities = activeNetwork2 != null && connectivityManager2 != null ? connectivityManager2.getNetworkCapabilities(activeNetwork2) : null;
                        // With no active network the answer is known=false and offline=true, yet
                        // dataSaver is still read from the restrict-background status.
                        if (networkCapabilities == null) {
                            boolean dataSaverStatusEnabled = false;
                            try {
                                if (connectivityManager2 != null && connectivityManager2.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                                    dataSaverStatusEnabled = true;
                                }
                            } catch (Throwable th) {
                            }
                            return (Serializable) createStateMap(false, false, dataSaverStatusEnabled, "", true);
                        }
                        // Metered means lacking NOT_METERED and, from API 30 where
                        // TEMPORARILY_NOT_METERED exists, lacking that too; a cellular link with a
                        // temporary unmetered grant on API 30 reports false.
                        boolean metered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) && (Build.VERSION.SDK_INT < 30 || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED));
                        boolean dataSaverStatusEnabled = false;
                        // A failing getRestrictBackgroundStatus only loses the dataSaver flag, not
                        // the whole answer.
                        try {
                            if (connectivityManager2 != null && connectivityManager2.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                                dataSaverStatusEnabled = true;
                            }
                        } catch (Throwable th) {
                        }
                    return (Serializable) createStateMap(true, metered, dataSaverStatusEnabled, describeTransports(networkCapabilities), false);
                    } catch (Throwable th) {
                        // An unexpected failure reports known=false with offline=false, unlike the
                        // no-active-network case.
                        return (Serializable) createStateMap(false, false, false, "", false);
                    }
                }
                return null;
            case 1931321077:
                if (action.equals("net.snapshot")) {
                    // Unlike net.watch and start, this leaves lastSnapshot unchanged.
                    return snapshotNetworks(context);
                }
                return null;
            case -23400192:
                if (action.equals("net.state")) {
                    try {
                        ConnectivityManager connectivityManager3 = getConnectivityManager(context);
                        Network activeNetwork3 = connectivityManager3 != null ? connectivityManager3.getActiveNetwork() : null;
                        NetworkCapabilities networkCapabilities2 = activeNetwork3 != null && connectivityManager3 != null ? connectivityManager3.getNetworkCapabilities(activeNetwork3) : null;
                        // Uplinks are gathered exactly as in getNetworkSummary: usable networks
                        // only, with validated ones also in a second list.
                        List<String> uplinks = new ArrayList<>(3);
                        List<String> validatedUplinks = new ArrayList<>(3);
                        if (connectivityManager3 != null) {
                            for (Network network : connectivityManager3.getAllNetworks()) {
                                NetworkCapabilities networkCapabilities3 = connectivityManager3.getNetworkCapabilities(network);
                                if (networkCapabilities3 != null && isUsableNetwork(networkCapabilities3)) {
                                    String describeBasicTransports = describeBasicTransports(networkCapabilities3);
                                    if (describeBasicTransports.length() != 0) {
                                        uplinks.add(describeBasicTransports);
                                        if (networkCapabilities3.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                            validatedUplinks.add(describeBasicTransports);
                                        }
                                    }
                                }
                            }
                        }
                        boolean dataSaverStatusEnabled = false;
                        try {
                            if (connectivityManager3 != null && connectivityManager3.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                                dataSaverStatusEnabled = true;
                            }
                        } catch (Throwable th) {
                        }
                        // roaming is true only for cellular networks lacking NOT_ROAMING. The
                        // uplink lists are comma-joined and "" when empty, unlike the "-" used by
                        // getNetworkSummary.
                        Map state = MapBuilder.mapOf(new KeyValuePair[]{new KeyValuePair("known", Boolean.valueOf(networkCapabilities2 != null)), new KeyValuePair("transport", networkCapabilities2 != null ? describeTransports(networkCapabilities2) : ""), new KeyValuePair("metered", Boolean.valueOf(networkCapabilities2 != null ? !networkCapabilities2.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) && (Build.VERSION.SDK_INT < 30 || !networkCapabilities2.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED)) : false)), new KeyValuePair("dataSaver", Boolean.valueOf(dataSaverStatusEnabled)), new KeyValuePair("validated", Boolean.valueOf(networkCapabilities2 != null ? networkCapabilities2.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) : false)), new KeyValuePair("roaming", Boolean.valueOf(networkCapabilities2 != null ? networkCapabilities2.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !networkCapabilities2.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING) : false)), new KeyValuePair("uplinks", CollectionUtils.joinToString$default(CollectionUtils.toList(uplinks), ",", null, null, null, 62)), new KeyValuePair("uplinksValidated", CollectionUtils.joinToString$default(CollectionUtils.toList(validatedUplinks), ",", null, null, null, 62))});
                        // Keys from collectNetworkState are applied after the base keys and
                        // overwrite any with the same name.
                        Map details = WelbelixUtils.collectNetworkState(context, connectivityManager3, networkCapabilities2);
                        // In the LinkedHashMap, overwritten keys keep their original position and
                        // new detail keys are appended after the base keys.
                        Map merged = new LinkedHashMap(state);
                        merged.putAll(details);
                        return (Serializable) merged;
                    } catch (Throwable th2) {
                        // On any failure, including one inside collectNetworkState, only the eight
                        // base keys come back, all false or empty.
                        return (Serializable) MapBuilder.mapOf(new KeyValuePair[]{new KeyValuePair("known", Boolean.FALSE), new KeyValuePair("transport", ""), new KeyValuePair("metered", Boolean.FALSE), new KeyValuePair("dataSaver", Boolean.FALSE), new KeyValuePair("validated", Boolean.FALSE), new KeyValuePair("roaming", Boolean.FALSE), new KeyValuePair("uplinks", ""), new KeyValuePair("uplinksValidated", "")});
                    }
                }
                return null;
            default:
                return null;
        }
    }

    @Override
    public void start(EventSink callback2)
    {
        callback = callback2;
        // replay the current snapshot to the new sink while watching
        Context context = appContext;
        // appContext is non-null only between a successful net.watch and net.unwatch, so without a
        // watch no event is sent.
        if (context == null)
        {
            return;
        }
        String snapshot = snapshotNetworks(context);
        lastSnapshot = snapshot;
        callback2.onEvent(snapshot);
    }

    @Override
    public void stop()
    {
        // Only the sink is dropped; the network callback stays registered until net.unwatch.
        callback = null;
    }
}
