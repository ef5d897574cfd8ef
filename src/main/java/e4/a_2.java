package e4;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.List;

import kotlin.jvm.functions.Function1;

import app.tunnel.TunnelNode;

/**
 * Merged one-argument lambdas; kind picks the body. 1: network to its capabilities through the
 * captured ConnectivityManager. 4: node index to the tag of that node in the captured node list.
 */
public final class a_2 implements Function1 {
    public final int kind;
    public final Object captured;

    public a_2(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public Object invoke(Object p) {
        switch (kind) {
            case 1:
                return ((ConnectivityManager) captured).getNetworkCapabilities((Network) p);
            case 4:
                return ((TunnelNode) ((List) captured).get(((Number) p).intValue())).tag;
            default:
                throw new IllegalStateException("e4.a_2 kind " + kind);
        }
    }
}
