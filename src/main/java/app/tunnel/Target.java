/*
 * A host and port pair with value equality, used as the key for reachability states and latencies.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Target {
    public final String host;
    public final int port;

    /**
     * Note that the port comes before the host in this constructor.
     */
    public Target(int port, String host) {
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) 
            return true;
        if (!(other instanceof Target)) 
            return false;
        Target t = (Target) other;
        if (!Intrinsics.areEqual(host, t.host)) 
            return false;
        return port == t.port;
    }

    @Override
    public final int hashCode() {
        // hashCode needs a non-null host and throws NullPointerException on a null one, even
        // though equals compares null hosts.
        return (host.hashCode() * 31) + Integer.hashCode(port);
    }

    @Override
    public final String toString() {
        return "Target(host=" + host + ", port=" + port + ")";
    }
}
