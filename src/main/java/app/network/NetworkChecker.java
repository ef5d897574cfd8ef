/*
 * Tests whether the device's cellular network reaches domestic and foreign hosts, and reports the
 * outcome as a map with the keys checked, skip, transport and rounds. checkNetwork keeps non-VPN,
 * internet-capable Wi-Fi, cellular or Ethernet networks. It stops early with a skip reason when
 * there is no manager, no such network, a validated Wi-Fi or Ethernet network, or no cellular one.
 * Otherwise it runs up to three probe rounds on the first cellular network within one shared
 * six-second deadline. Each round runs three ProbeTask jobs on a fresh pool, then closes the
 * Closeables collected in a shared list.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.thread.NamedThreadFactory;

import d4.c_2;
import e4.l_2;
import e4.x_2;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public abstract class NetworkChecker {

    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    public static final Handler mainHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Builds the early-exit result: checked false, the reason in skip, an empty transport and no
     * rounds, so it has the same four keys as the full result.
     */
    public static Map<String, Object> errorResult(String str) {
        return x_2.Z(new c_2[] {
                new c_2("checked", false),
                new c_2("skip", str),
                new c_2("transport", ""),
                new c_2("rounds", CollectionsKt.emptyList())});
    }

    /**
     * Blocks the calling thread for up to about six seconds. An interruption while waiting for
     * probes is rethrown after that round's sockets are closed and its pool is stopped.
     */
    public static Map<String, Object> checkNetwork(Context context) throws InterruptedException {
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager
                ? (ConnectivityManager) systemService
                : null;
        // Covers both a missing service and an object that is not a ConnectivityManager.
        if (connectivityManager == null) {
            return errorResult("no_manager");
        }
        List<c_2> candidateNetworks;
        try {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            // This getClass() throws on a null array, and the catch below turns that into
            // "no_manager".
            allNetworks.getClass();
            candidateNetworks = new ArrayList<>();
            for (Network network : allNetworks) {
                NetworkCapabilities networkCapabilities =
                        connectivityManager.getNetworkCapabilities(network);
                c_2 candidate;
                // Keep internet-capable Wi-Fi, cellular or Ethernet networks, skipping VPNs
                if (networkCapabilities == null) {
                    candidate = null;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    candidate = null;
                } else {
                    // The transports match the names added to transportNames below.
                    boolean internetOk = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    boolean transportOk = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    candidate = internetOk && transportOk
                            ? new c_2(network, networkCapabilities)
                            : null;
                }
                if (candidate != null) {
                    candidateNetworks.add(candidate);
                }
            }
        } catch (Throwable th) {
            // Any failure while listing networks is reported with the same reason as a missing
            // manager.
            return errorResult("no_manager");
        }
        if (candidateNetworks.isEmpty()) {
            return errorResult("no_network");
        }
        // A validated Wi-Fi or Ethernet network means the mobile check is skipped
        boolean hasValidatedWifi = false;
        if (!candidateNetworks.isEmpty()) {
            Iterator<c_2> iterator =
                    candidateNetworks.iterator();
            while (iterator.hasNext()) {
                NetworkCapabilities caps = (NetworkCapabilities) iterator.next().c;
                // A network counts only when it has a Wi-Fi or Ethernet transport and is also
                // VALIDATED; an unvalidated Wi-Fi network still allows the mobile check.
                if (!(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                        || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) continue;
                hasValidatedWifi = true;
                break;
            }
        }
        if (hasValidatedWifi) {
            return errorResult("wifi");
        }
        // Only the first cellular candidate, in the order getAllNetworks returned, is probed; any
        // other cellular networks are ignored.
        c_2 mobile = null;
        Iterator<c_2> iterator = candidateNetworks.iterator();
        while (iterator.hasNext()) {
            c_2 candidate = iterator.next();
            if (((NetworkCapabilities) candidate.c).hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                mobile = candidate;
                break;
            }
        }
        c_2 selected = mobile;
        if (selected == null) {
            return errorResult("no_mobile");
        }
        Network network = (Network) selected.b;
        NetworkCapabilities caps = (NetworkCapabilities) selected.c;
        // One deadline bounds every round, every wait for a probe and every pause. For example, if
        // the first round ends at 5.8 s, only 200 ms remain, so no pause is taken and no further
        // round runs.
        long deadline = SystemClock.elapsedRealtime() + 6_000;
        List<Map<String, Boolean>> rounds = new ArrayList<>(3);
        // At most three rounds run, and a round starts only while time remains before the
        // deadline.
        for (int i = 0; i < 3 && SystemClock.elapsedRealtime() < deadline; i++) {
            network.getClass();
            // The list is shared with all three probes, so it is synchronized and iterated under
            // its own lock when it is closed.
            List<Closeable> sockets = Collections.synchronizedList(new ArrayList<>());
            // A new three-thread pool per round lets the three probes run at once; the pool is
            // shut down at the end of every round, including on failure.
            ExecutorService pool = Executors.newFixedThreadPool(3, new NamedThreadFactory(2));
            ExecutorCompletionService completion =
                    new ExecutorCompletionService(pool);
            boolean yaOk = false;
            boolean mailOk = false;
            boolean foreignOk = false;
            try {
                sockets.getClass();
                // Two domestic hosts and one foreign host, probed over the mobile network
                completion.submit(new ProbeTask(deadline, "ya.ru", network, sockets));
                completion.submit(new ProbeTask(deadline, "mail.ru", network, sockets));
                completion.submit(new ProbeTask(deadline, "www.google.com", network, sockets));
                int awaited = 3;
                // Results are taken in completion order, and each wait lasts no longer than the
                // remaining time. A null poll means time ran out, and any probe not yet collected
                // keeps its false flag.
                while (awaited > 0) {
                    long remaining = deadline - SystemClock.elapsedRealtime();
                    if (remaining <= 0) break;
                    Future future = completion.poll(remaining, TimeUnit.MILLISECONDS);
                    if (future == null) break;
                    awaited--;
                    c_2 probe;
                    try {
                        // A probe that threw is counted as collected but leaves its flag false.
                        probe = (c_2) future.get();
                    } catch (Throwable ignored) {
                        continue;
                    }
                    String host = (String) probe.b;
                    boolean ok = (Boolean) probe.c;
                    // Any host other than the two domestic names sets foreignOk.
                    if (Intrinsics.areEqual(host, "ya.ru")) yaOk = ok;
                    else if (Intrinsics.areEqual(host, "mail.ru")) mailOk = ok;
                    else foreignOk = ok;
                }
            } catch (Throwable interrupted) {
                // Before rethrowing, the sockets are closed and the pool threads are interrupted,
                // so nothing from this round stays open after the call.
                sockets.getClass();
                synchronized (sockets) {
                    Iterator<Closeable> iterator2 = sockets.iterator();
                    while (iterator2.hasNext()) {
                        try {
                            iterator2.next().close();
                        } catch (Throwable ignored) {}
                    }
                    sockets.clear();
                }
                pool.shutdownNow();
                throw interrupted;
            }
            // Home counts as reachable only when both domestic hosts succeed.
            boolean russianOk = yaOk && mailOk;
            // Every collected Closeable is closed and close errors are ignored; shutdownNow then
            // interrupts any pool thread still running.
            synchronized (sockets) {
                Iterator<Closeable> iterator2 = sockets.iterator();
                while (iterator2.hasNext()) {
                    try {
                        iterator2.next().close();
                    } catch (Throwable ignored) {}
                }
                sockets.clear();
            }
            pool.shutdownNow();
            rounds.add(x_2.Z(new c_2[] {
                    new c_2("home", russianOk),
                    new c_2("foreign", foreignOk)}));
            // A round only repeats after a foreign failure, so success on the foreign host stops
            // further rounds.
            if (foreignOk) break;
            // No pause is taken after the third round.
            if (i + 1 >= 3) continue;
            long delay = deadline - SystemClock.elapsedRealtime();
            // Pauses 400 ms only if more than that remains. Otherwise, or if the sleep is
            // interrupted, no further round runs; an interrupt stays set for the caller.
            if (delay > 400) {
                try {
                    Thread.sleep(400L);
                    continue;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            break;
        }
        // Rounds can be empty only when the deadline passed before the first round, which yields
        // checked false with the skip reason "no_time".
        boolean checked = !rounds.isEmpty();
        c_2 checkedPair = new c_2("checked", checked);
        String skipReason = rounds.isEmpty() ? "no_time" : "";
        c_2 skipPair = new c_2("skip", skipReason);
        // Names are added in the fixed order wifi, cell, eth; the selected network always has a
        // cellular transport, so "cell" is always present.
        List<String> transportNames = new ArrayList<>(3);
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transportNames.add("wifi");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transportNames.add("cell");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transportNames.add("eth");
        c_2 transportPair = new c_2(
                "transport",
                l_2.R(transportNames, "+", null, null, null, 62));
        return x_2.Z(new c_2[] {
                checkedPair,
                skipPair,
                transportPair,
                new c_2("rounds", rounds)});
    }
}
