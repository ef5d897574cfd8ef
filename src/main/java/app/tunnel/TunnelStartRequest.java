/*
 * Immutable bundle of the inputs for starting a tunnel: a TUN file descriptor, the core's JSON
 * config, a node tag, MTU, the ipv4, ipv6 and dns strings, a debug-log switch and an Android
 * Context. The constructor rejects nulls for four strings up front, and equals, hashCode and
 * toString cover all nine fields.
 */
package app.tunnel;

import android.content.Context;
import kotlin.jvm.internal.Intrinsics;

public final class TunnelStartRequest {
    public final int tunFd;
    public final String coreConfigJson;
    public final String nodeTag;
    public final int mtu;
    public final String ipv4;
    public final String ipv6;
    public final String dns;
    public final boolean coreDebugLog;
    public final Context context;

    public TunnelStartRequest(int tunFd, String coreConfigJson, String nodeTag, int mtu, String ipv4, String ipv6, String dns, boolean coreDebugLog, Context context) {
        // getClass() on a null reference throws NullPointerException, failing construction at once
        // for coreConfigJson, nodeTag, ipv4 and dns; ipv6 and context are not checked.
        coreConfigJson.getClass();
        nodeTag.getClass();
        ipv4.getClass();
        dns.getClass();
        this.tunFd = tunFd;
        this.coreConfigJson = coreConfigJson;
        this.nodeTag = nodeTag;
        this.mtu = mtu;
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
        this.dns = dns;
        this.coreDebugLog = coreDebugLog;
        this.context = context;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TunnelStartRequest)) return false;
        TunnelStartRequest that = (TunnelStartRequest) other;
        if (this.tunFd != that.tunFd) return false;
        if (!this.coreConfigJson.equals(that.coreConfigJson)) return false;
        if (!this.nodeTag.equals(that.nodeTag)) return false;
        if (this.mtu != that.mtu) return false;
        if (!this.ipv4.equals(that.ipv4)) return false;
        // ipv6 may be null, so it uses a null-safe comparison, and hashCode maps null to 0.
        if (!Intrinsics.areEqual(this.ipv6, that.ipv6)) return false;
        if (!this.dns.equals(that.dns)) return false;
        if (this.coreDebugLog != that.coreDebugLog) return false;
        // context is dereferenced here and in hashCode, so a null context throws even though the
        // constructor accepts it.
        if (!this.context.equals(that.context)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.tunFd);
        result = 31 * result + this.coreConfigJson.hashCode();
        result = 31 * result + this.nodeTag.hashCode();
        result = 31 * result + Integer.hashCode(this.mtu);
        result = 31 * result + this.ipv4.hashCode();
        result = 31 * result + (this.ipv6 == null ? 0 : this.ipv6.hashCode());
        result = 31 * result + this.dns.hashCode();
        result = 31 * result + Boolean.hashCode(this.coreDebugLog);
        result = 31 * result + this.context.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        // The whole config JSON is embedded, so the string grows with the config size.
        return "TunnelStartRequest(tunFd=" + this.tunFd + ", coreConfigJson=" + this.coreConfigJson + ", nodeTag=" + this.nodeTag + ", mtu=" + this.mtu + ", ipv4=" + this.ipv4 + ", ipv6=" + this.ipv6 + ", dns=" + this.dns + ", coreDebugLog=" + this.coreDebugLog + ", context=" + this.context + ")";
    }
}
