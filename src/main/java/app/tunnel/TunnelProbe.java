package app.tunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import kotlin.jvm.internal.Intrinsics;

public final class TunnelProbe implements Callable {
    /**
     * A list shared with the caller; every socket this probe opens is added to it.
     */
    public final List sockets;
    public final int socksPort;
    public final String tag;
    /**
     * Set in order to "socks", "tls" (only for TLS), "request" and "response" as the probe
     * advances.
     */
    public final AtomicReference stage;
    public final String host;
    public final String ip;
    public final int port;
    public final String user;
    public final String pass;
    public final boolean tls;
    public final String path;
    public final boolean checkViaTunnel;
    /**
     * Each connect and read timeout is recomputed from this value through TunnelHelper.msUntil
     * just before the step that uses it.
     */
    public final long timeoutMillis;

    public TunnelProbe(
            List sockets,
            int socksPort,
            String tag,
            AtomicReference stage,
            String host,
            String ip,
            int port,
            String user,
            String pass,
            boolean tls,
            String path,
            boolean checkViaTunnel,
            long timeoutMillis) {
        this.sockets = sockets;
        this.socksPort = socksPort;
        this.tag = tag;
        this.stage = stage;
        this.host = host;
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.pass = pass;
        this.tls = tls;
        this.path = path;
        this.checkViaTunnel = checkViaTunnel;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final Object call() {
        Socket socket = null;
        Socket probeSocket = null;
        try {
            socket = new Socket();
            // The socket is added to the list before connect, so it is already reachable through
            // the list while connect blocks.
            sockets.add(socket);
            socket.setTcpNoDelay(true);
            try {
                // Any failure to connect, including a timeout, is reported as socks_unreachable
                // rather than falling through to the general catch.
                socket.connect(new InetSocketAddress("127.0.0.1", socksPort), TunnelHelper.msUntil(timeoutMillis));
            } catch (Throwable t) {
                return new Outcome(tag, "socks_unreachable", false);
            }
            socket.setSoTimeout(TunnelHelper.msUntil(timeoutMillis));

            stage.set("socks");
            // A null result means the SOCKS tunnel is set up; any other value is returned as the
            // failure code.
            String socksErr = TunnelHelper.socksConnect(socket, host, ip, port, user, pass);
            if (socksErr != null) {
                return new Outcome(tag, socksErr, false);
            }

            if (tls) {
                SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // The TLS socket is layered over the open SOCKS connection with autoClose set to
                // true, so closing it also closes the underlying socket.
                probeSocket = socketFactory.createSocket(socket, host, port, true);
                sockets.add(probeSocket);
                SSLSocket sslSocket = (SSLSocket) probeSocket;
                SSLParameters params = sslSocket.getSSLParameters();
                // "HTTPS" endpoint identification makes the handshake check that the certificate
                // matches host.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(params);
                probeSocket.setSoTimeout(TunnelHelper.msUntil(timeoutMillis));
                stage.set("tls");
                sslSocket.startHandshake();
            } else {
                // Without TLS the request goes over the SOCKS socket itself, so both variables
                // refer to the same object.
                probeSocket = socket;
            }

            stage.set("request");
            TunnelHelper.writeHttpGet(probeSocket.getOutputStream(), host, path);
            // The read timeout is refreshed after the write, so reading the response gets its own
            // recomputed limit.
            probeSocket.setSoTimeout(TunnelHelper.msUntil(timeoutMillis));
            Response response = TunnelHelper.readHttpResponse(probeSocket.getInputStream());
            if (response == null) {
                return new Outcome(tag, "probe_no_response", false);
            }
            stage.set("response");

            int status = response.status;
            // Any status other than 204 fails with its number in the code, e.g. a 200 gives
            // "probe_status_200".
            if (status != 204) {
                return new Outcome(tag, "probe_status_" + status, false);
            }

            if (!response.emptyBody) {
                return new Outcome(tag, "probe_body", false);
            }

            if (checkViaTunnel) {
                // With checkViaTunnel set, a missing x-via-tunnel header or any value other than
                // "1" fails the probe.
                if (!Intrinsics.areEqual(response.headers.get("x-via-tunnel"), "1")) {
                    return new Outcome(tag, "probe_not_via_tunnel", false);
                }
            }
            return new Outcome(tag, "ok", true);
        } catch (Throwable t) {
            String errDetail;
            // SocketTimeoutException and the SSL exceptions are all IOExceptions, so they must be
            // tested before the IOException branch or they would be reported as probe_io.
            if (t instanceof SocketTimeoutException) {
                errDetail = "probe_timeout";
            } else if ((t instanceof SSLHandshakeException) || (t instanceof SSLException)) {
                errDetail = "probe_tls";
            } else if (t instanceof IOException) {
                errDetail = "probe_io";
            } else {
                // Other throwables map to their lower-cased class name, e.g. an
                // IllegalStateException gives "probe_illegalstateexception".
                String simpleName = t.getClass().getSimpleName();
                String lowerCase = simpleName.toLowerCase(Locale.ROOT);
                errDetail = "probe_" + lowerCase;
            }
            return new Outcome(tag, errDetail, false);
        } finally {
            // Each close sits in its own try, so a failing close does not skip the other. Without
            // TLS both close the same socket, and closing an already closed Socket has no effect.
            try {
                if (probeSocket != null) {
                    probeSocket.close();
                }
            } catch (Throwable ignored) {
            }
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
