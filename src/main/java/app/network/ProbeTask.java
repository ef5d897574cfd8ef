/*
 * Tries a TCP connection to port 443 of one host over a given Network and returns a KeyValuePair
 * of the host and whether it connected. The timeout is the time left before an absolute
 * elapsedRealtime deadline, capped at 1200 ms, and any failure yields false instead of an
 * exception. A socket created here is added to the caller's openSockets list before connecting and
 * is closed when call finishes.
 */
package app.network;

import android.net.Network;
import android.os.SystemClock;

import app.util.KeyValuePair;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;

// tcp probe of a single host on port 443 through the given network; yields host and whether it connected
public final class ProbeTask implements Callable
{
    /**
     * Absolute deadline in SystemClock.elapsedRealtime milliseconds, not a duration.
     */
    public final long deadlineMillis;
    public final String host;
    public final Network network;
    public final List openSockets;

    public ProbeTask(long deadlineMillis, String host, Network network, List openSockets)
    {
        this.deadlineMillis = deadlineMillis;
        this.host = host;
        this.network = network;
        this.openSockets = openSockets;
    }

    @Override
    public final Object call()
    {
        Socket socket = null;
        String host = this.host;
        Network network = this.network;
        List openSockets = this.openSockets;
        KeyValuePair pair;
        try
        {
            long elapsed = SystemClock.elapsedRealtime();
            // Deadline 5000 at time 4500 gives 500 ms; at time 1000 the 4000 ms left is capped to
            // 1200; at or past 5000 the probe fails without resolving the host.
            long timeout = this.deadlineMillis - elapsed;
            if (timeout > 1200)
            {
                timeout = 1200;
            }
            Boolean connected;
            if (timeout <= 0)
            {
                connected = false;
            }
            else
            {
                // Name resolution goes through the given network, and only the first returned
                // address is tried.
                InetAddress[] allByName = network.getAllByName(host);
                InetAddress address = allByName.length == 0 ? null : allByName[0];
                if (address == null)
                {
                    connected = false;
                }
                else
                {
                    socket = network.getSocketFactory().createSocket();
                    // The socket joins the shared list before the blocking connect and is never
                    // removed from it here, only closed.
                    openSockets.add(socket);
                    socket.setTcpNoDelay(true);
                    socket.connect(new InetSocketAddress(address, 443), (int) timeout);
                    connected = socket.isConnected();
                }
            }
            pair = new KeyValuePair(host, connected);
        }
        catch (Throwable t)
        {
            pair = new KeyValuePair(host, false);
        }
        finally
        {
            // Closing runs on every path, timeouts included, and close errors are ignored so the
            // computed pair is still returned.
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (Throwable t)
                {
                }
            }
        }
        return pair;
    }
}
