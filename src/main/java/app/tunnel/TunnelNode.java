/*
 * Describes one tunnel node: a tag, three text attributes named variant, lap and net, and the
 * node's core configuration JSON. Two nodes are equal only when all five fields match.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;
import app.hashing.HashUtil;

public final class TunnelNode {
    public final String tag;
    public final String variant;
    public final String lap;
    public final String net;
    public final String coreConfigJson;

    public TunnelNode(String tag, String variant, String lap, String net, String coreConfigJson) {
        this.tag = tag;
        this.variant = variant;
        this.lap = lap;
        this.net = net;
        this.coreConfigJson = coreConfigJson;
    }

    public final String getTag() {
        return tag;
    }

    /**
     * Appends only the non-empty attributes, each with a leading space; for example, variant "a",
     * an empty lap and net "tcp" give " variant=a net=tcp", and three empty attributes give "".
     * All three attributes must be non-null, because isEmpty is called on each.
     */
    public final String describeDetails() {
        StringBuilder b = new StringBuilder();
        if (!variant.isEmpty()) {
            b.append(" variant=").append(variant);
        }
        if (!lap.isEmpty()) {
            b.append(" lap=").append(lap);
        }
        if (!net.isEmpty()) {
            b.append(" net=").append(net);
        }
        return b.toString();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) 
            return true;
        if (!(other instanceof TunnelNode)) 
            return false;
        TunnelNode node = (TunnelNode) other;
        if (!Intrinsics.areEqual(tag, node.tag)) 
            return false;
        if (!Intrinsics.areEqual(variant, node.variant)) 
            return false;
        if (!Intrinsics.areEqual(lap, node.lap)) 
            return false;
        if (!Intrinsics.areEqual(net, node.net)) 
            return false;
        return Intrinsics.areEqual(coreConfigJson, node.coreConfigJson);
    }

    @Override
    public final int hashCode() {
        // tag and coreConfigJson must be non-null here. The three attributes are folded in through
        // HashUtil.hashStep, and the config's hash is added last without a further multiply.
        int hash = tag.hashCode() * 31;
        hash = HashUtil.hashStep(variant, hash, 31);
        hash = HashUtil.hashStep(lap, hash, 31);
        hash = HashUtil.hashStep(net, hash, 31);
        return coreConfigJson.hashCode() + hash;
    }

    @Override
    public final String toString() {
        // The output includes the full configuration JSON after the other four fields.
        return HashUtil.finish(new StringBuilder("TunnelNode(tag=").append(tag).append(", variant=").append(variant).append(", lap=").append(lap).append(", net=").append(net).append(", coreConfigJson="), coreConfigJson, ")");
    }
}
