package ru.welbelix.app;

import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The host's name service and routes for a Network (Robolectric's Network.getAllByName calls a libcore method the
 * JVM lacks): a name listed in ROUTES resolves to this machine, and a connection through the network's socket
 * factory to that name (the app probes port 443) goes to the listed local port. Address literals and localhost
 * resolve as usual; any other name does not resolve. So the fixed probe hosts the app names reach only this
 * machine.
 */
@Implements(Network.class)
public class HostNetworkShadow extends ShadowNetwork {
    /** name -> local port serving it. */
    public static final Map<String, Integer> ROUTES = new ConcurrentHashMap<>();

    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        if (host != null && ROUTES.containsKey(host)) {
            return new InetAddress[] {InetAddress.getByAddress(host, new byte[] {127, 0, 0, 1})};
        }
        // an address literal or this machine's name needs no name service; nothing else resolves here
        if (host != null && (host.equals("localhost") || host.matches("[0-9.]+|.*:.*"))) {
            return InetAddress.getAllByName(host);
        }
        throw new UnknownHostException(host);
    }

    @Implementation
    @Override
    protected SocketFactory getSocketFactory() {
        SocketFactory factory = super.getSocketFactory();
        if (!factory.getClass().getName().startsWith("android.net.Network$")) {
            return factory; // a factory a test set with setSocketFactory
        }
        return new SocketFactory() {
            @Override
            public Socket createSocket() {
                Socket socket = new RoutedSocket();
                bindSocket(socket);
                return socket;
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return createSocket(getAllByName(host)[0], port);
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
                return createSocket(host, port);
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                Socket socket = new RoutedSocket();
                socket.connect(new InetSocketAddress(host, port));
                return socket;
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                return createSocket(address, port);
            }
        };
    }

    private static final class RoutedSocket extends Socket {
        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            if (endpoint instanceof InetSocketAddress) {
                InetSocketAddress target = (InetSocketAddress) endpoint;
                InetAddress address = target.getAddress();
                Integer port = address == null ? null : ROUTES.get(target.getHostString());
                if (port != null && address.isLoopbackAddress()) {
                    endpoint = new InetSocketAddress(address, port);
                }
            }
            super.connect(endpoint, timeout);
        }
    }
}
