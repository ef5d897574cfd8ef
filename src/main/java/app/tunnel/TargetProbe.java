/*
 * Two reachability checks, a plain TCP connect and a TLS handshake, exposed as one two-argument
 * Kotlin function reference whose kind selects which runs. Each takes a Target and a budget in
 * milliseconds, spends part of it on DNS lookup, hands only the remainder to the socket work, and
 * closes its sockets in a finally block.
 */
package app.tunnel;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kotlin.jvm.functions.Function2;

public final class TargetProbe extends kotlin.jvm.internal.FunctionReferenceImpl implements Function2 {
    /**
     * 0 selects connectTcp; any other value selects probeTls.
     */
    public final int kind;

    public TargetProbe(int arity, Object instance, Class owner, String name, String signature, int flags, int variant,
            int kind) {
        super(arity, instance, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // The budget arrives boxed, so any Number works; a non-Target first argument
                // throws ClassCastException.
                return connectTcp((Target) obj, ((Number) obj2).intValue());
            default:
                return probeTls((Target) obj, ((Number) obj2).intValue());
        }
    }


    // Plain TCP connect to node host:port within the time budget.
    private static ProbeState connectTcp(Target node, int timeoutMs) {
        long start = System.nanoTime();
        InetAddress address;
        try {
            address = InetAddress.getByName(node.host);
        } catch (Throwable th) {
            return ProbeState.UNKNOWN;
        }
        // what is left of the budget after DNS
        int connectTimeout = timeoutMs - (int) ((System.nanoTime() - start) / 1_000_000L);
        // Socket.connect treats a timeout of 0 as no limit, so a spent budget must stop here.
        if (connectTimeout <= 0) return ProbeState.UNKNOWN;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, node.port), connectTimeout);
            return ProbeState.OPEN;
        } catch (SocketTimeoutException | ConnectException | NoRouteToHostException e) {
            return ProbeState.SHUT; // timed out, refused or unreachable
        } catch (Throwable th) {
            // Any other failure yields UNKNOWN, not SHUT.
            return ProbeState.UNKNOWN;
        } finally {
            try { socket.close(); } catch (Throwable ig) {}
        }
    }

    // TLS handshake with SNI = node.host; null when the host does not resolve.
    private static Boolean probeTls(Target node, int timeoutMs) {
        String sni = node.host;
        long start = System.nanoTime();
        InetAddress address;
        try {
            address = InetAddress.getByName(sni);
        } catch (Throwable th) {
            return null;
        }
        Socket raw = new Socket();
        SSLSocket tls = null;
        try {
            int ct = timeoutMs - (int) ((System.nanoTime() - start) / 1_000_000);
            // Unlike connectTcp, a spent budget after DNS reports false here, not an unknown
            // state.
            if (ct <= 0) return false;
            raw.connect(new InetSocketAddress(address, node.port), ct);
            int remMs = timeoutMs - (int) ((System.nanoTime() - start) / 1_000_000L);
            // setSoTimeout(0) would mean no limit, so at least 1 ms is kept for the handshake
            // reads.
            raw.setSoTimeout(Math.max(1, remMs));
            // With autoClose true, closing the TLS socket also closes raw.
            tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(raw, sni, node.port,
                    /* autoClose */ true);
            SSLParameters sp = tls.getSSLParameters();
            sp.setEndpointIdentificationAlgorithm("HTTPS");   // certificate must match the SNI host
            tls.setSSLParameters(sp);
            tls.startHandshake(); // throws SSLException/SocketTimeoutException on failure
            return true;
        } catch (Throwable handshakeFail) {
            // Connect failures land here too, so false does not tell a refused port from a failed
            // handshake.
            return false;
        } finally {
            try { if (tls != null) tls.close(); } catch (Throwable ig) {}
            try { raw.close(); } catch (Throwable ig) {}
        }
    }
}
