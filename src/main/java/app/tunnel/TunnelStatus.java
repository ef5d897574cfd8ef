/*
 * Immutable snapshot of tunnel state handed to listeners: the connection stage and VPN step, code
 * and message text, plus node, attempt, timing, retry and engine fields. Equality and hashing
 * cover all fourteen fields. As a result, TunnelStateHolder.setStatus treats a change in any
 * field, including sinceMs or retryInMs, as a new status. The short constructor fills neutral
 * defaults for everything except the stage, code and message.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;
import app.hashing.HashUtil;

public final class TunnelStatus {
    /**
     * 16382 has both the 4 and 8 bits set, so the null code and message passed here become empty
     * strings, which the full constructor requires.
     */
    public static final TunnelStatus IDLE = new TunnelStatus(ConnectionStatus.DISCONNECTED, null, null, 16382);
    public final ConnectionStatus stage;
    public final VpnStage step;
    public final String code;
    public final String message;
    public final String nodeTag;
    public final String nodeVariant;
    public final String nodeLap;
    public final int attempt;
    public final long sinceMs;
    public final long retryInMs;
    public final boolean stormStopped;
    public final String engine;
    public final String nodeNet;
    public final int nodeTry;

    public TunnelStatus(ConnectionStatus stage, VpnStage step, String code, String message, String nodeTag,
            String nodeVariant, String nodeLap, int attempt, long sinceMs, long retryInMs, boolean stormStopped,
            String engine, String nodeNet, int nodeTry) {
        // step, code, message and engine must be non-null: getClass() throws NullPointerException
        // before any field is set. nodeTag, nodeVariant, nodeLap and nodeNet may be null.
        step.getClass();
        code.getClass();
        message.getClass();
        engine.getClass();
        this.stage = stage;
        this.step = step;
        this.code = code;
        this.message = message;
        this.nodeTag = nodeTag;
        this.nodeVariant = nodeVariant;
        this.nodeLap = nodeLap;
        this.attempt = attempt;
        this.sinceMs = sinceMs;
        this.retryInMs = retryInMs;
        this.stormStopped = stormStopped;
        this.engine = engine;
        this.nodeNet = nodeNet;
        this.nodeTry = nodeTry;
    }

    @Override
    public final String toString() {
        return "TunnelStatus(stage=" + this.stage + ", step=" + this.step + ", code=" + this.code + ", message="
                + this.message + ", nodeTag=" + this.nodeTag + ", nodeVariant=" + this.nodeVariant + ", nodeLap="
                + this.nodeLap + ", attempt=" + this.attempt + ", sinceMs=" + this.sinceMs + ", retryInMs="
                + this.retryInMs + ", stormStopped=" + this.stormStopped + ", engine=" + this.engine + ", nodeNet="
                + this.nodeNet + ", nodeTry=" + this.nodeTry + ')';
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the same order equals compares them, with strings and longs going
        // through HashUtil and each step multiplied by 31.
        int result = this.stage.hashCode() * 31;
        result = (this.step.hashCode() + result) * 31;
        result = HashUtil.mixString(this.code, result, 31);
        result = HashUtil.mixString(this.message, result, 31);
        result = HashUtil.mixString(this.nodeTag, result, 31);
        result = HashUtil.mixString(this.nodeVariant, result, 31);
        result = HashUtil.mixString(this.nodeLap, result, 31);
        result = (Integer.hashCode(this.attempt) + result) * 31;
        result = HashUtil.mixLong(this.sinceMs, result, 31);
        result = HashUtil.mixLong(this.retryInMs, result, 31);
        result = (Boolean.hashCode(this.stormStopped) + result) * 31;
        result = HashUtil.mixString(this.engine, result, 31);
        result = HashUtil.mixString(this.nodeNet, result, 31);
        return Integer.hashCode(this.nodeTry) + result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TunnelStatus)) {
            return false;
        }
        TunnelStatus that = (TunnelStatus) other;
        // stage and step are compared by reference. String fields go through Intrinsics.areEqual,
        // which treats two nulls as equal.
        if (this.stage != that.stage) {
            return false;
        }
        if (this.step != that.step) {
            return false;
        }
        if (!Intrinsics.areEqual(this.code, that.code)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, that.message)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nodeTag, that.nodeTag)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nodeVariant, that.nodeVariant)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nodeLap, that.nodeLap)) {
            return false;
        }
        if (this.attempt != that.attempt) {
            return false;
        }
        if (this.sinceMs != that.sinceMs) {
            return false;
        }
        if (this.retryInMs != that.retryInMs) {
            return false;
        }
        if (this.stormStopped != that.stormStopped) {
            return false;
        }
        if (!Intrinsics.areEqual(this.engine, that.engine)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nodeNet, that.nodeNet)) {
            return false;
        }
        return this.nodeTry == that.nodeTry;
    }

    // bit 4 replaces the code and bit 8 the message with ""
    public TunnelStatus(ConnectionStatus status, String code, String message, int defaults) {
        // Defaults: step NONE, empty node strings, engine and nodeNet, zero attempt, sinceMs and
        // nodeTry, retryInMs -1 and stormStopped false. Bits of defaults other than 4 and 8 have
        // no effect here.
        this(status, VpnStage.NONE, (defaults & 4) != 0 ? "" : code, (defaults & 8) != 0 ? "" : message, "", "",
                "", 0, 0, -1, false, "", "", 0);
    }
}
